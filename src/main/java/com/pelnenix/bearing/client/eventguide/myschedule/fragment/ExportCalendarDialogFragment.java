/*
 * The export button writes the text from buildCalendar to a file in app storage, shares it through
 * a FileProvider uri and asks an app that views text/calendar to open it. A failed write or no
 * matching app ends with a toast instead.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Asks whether to export My Schedule, then hands the user's schedule items, as an iCalendar file,
 * to a calendar app.
 */
public class ExportCalendarDialogFragment extends DialogFragment
{
    private static final String TAG = ExportCalendarDialogFragment.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.export_calendar_title)
                .setMessage(R.string.export_calendar_message)
                .setPositiveButton(R.string.export_calendar_export, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // getActivity is read when the button is tapped, so the export uses the
                        // activity the dialog is attached to then.
                        export(getActivity());
                    }
                })
                .setNegativeButton(com.pelnenix.bearing.R.string.cancel, null)
                .create();
    }

    private static void export(Context context)
    {
        // A null result from saveDataToFile is treated as a failed write.
        File file = FilesystemUtil.saveDataToFile(buildCalendar().getBytes(Charset.forName("UTF-8")),
                new File(context.getFilesDir(), "exports/my_schedule.ics").getAbsolutePath());
        if (file == null)
        {
            Toast.makeText(context, R.string.export_calendar_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws; the read grant lets the other app open a file private to this one.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/calendar")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            CCLogger.warn(TAG, "export", "no calendar app");
            Toast.makeText(context, R.string.export_calendar_no_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One VEVENT per schedule item not removed, times in UTC.
     */
    static String buildCalendar()
    {
        // Locale.US keeps the digits ASCII on any device; with the UTC zone, a 09:00 start read in
        // a UTC+2 event zone is written with the time 070000Z.
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        TimeZone eventZone = Event.getSelectedEventTimeZone();
        // iCalendar lines end in CRLF, so every line here is appended with one.
        StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//pelnenix//guide//EN\r\n");
        for (ScheduleItem item : new MyScheduleHandler().getMySchedule(null))
        {
            Date start = item.getDate("start_datetime", eventZone);
            Date end = item.getDate("end_datetime", eventZone);
            // Items with no start are skipped; one with no end gets DTEND equal to DTSTART.
            if (start == null)
            {
                continue;
            }
            // The item's oid serves as UID, and DTSTAMP is the moment of export.
            ics.append("BEGIN:VEVENT\r\nUID:").append(item.getOid())
                    .append("\r\nDTSTAMP:").append(utc.format(new Date()))
                    .append("\r\nDTSTART:").append(utc.format(start))
                    .append("\r\nDTEND:").append(utc.format(end != null ? end : start))
                    .append("\r\nSUMMARY:").append(escape(item.getString("name")));
            // A null name still gives an empty SUMMARY through escape.
            if (item.getString("location") != null)
            {
                ics.append("\r\nLOCATION:").append(escape(item.getString("location")));
            }
            ics.append("\r\nEND:VEVENT\r\n");
        }
        return ics.append("END:VCALENDAR\r\n").toString();
    }

    private static String escape(String text)
    {
        // Backslashes are doubled first so the escapes added after them are not doubled again;
        // "Hall A, Room 2; B" becomes "Hall A\, Room 2\; B".
        return text == null ? "" : text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
    }
}
