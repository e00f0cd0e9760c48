/*
 * Edits one appointment through a form whose day, start and end spinners stand for quarter hours
 * after midnight of the active event's days, in the event's time zone. onViewCreated builds the
 * day list and the quarter titles, then draft() supplies the working ScheduleItem. The activity,
 * cast as MyScheduleAddController, holds that item, so the values typed before opening the invitee
 * picker are still there when the form is shown again. readForm writes the fields back into the
 * same item, and save checks it, stores and syncs it with its invitee rows, tells listeners and
 * finishes. The days field must be filled before showDraft or readForm run, since both index into
 * it.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.InviteeListUpdateTask;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleAddController;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleSyncHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.date.DateUtility;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The form of an appointment of the user (MyScheduleAddController): name, day of the event, start
 * and end (quarter hours, event time zone), place and invitees. A new one starts at the
 * "startDateTime" argument; "schedule_item" is edited. Save stores it (with its invitee rows),
 * sends it to the hub and closes the screen (RESULT_OK); without a name, or with an end not after
 * the start, the user is told and nothing is stored. The draft is kept in the controller while the
 * invitee picker is shown.
 */
public class MyScheduleAddFragment extends Fragment
{
    /**
     * Quarter hours in a day (24 × 4) and the size of both time spinners, so index i means i × 15
     * minutes after the selected day's midnight.
     */
    private static final int QUARTERS = 96;
    /**
     * Length of a new appointment in quarters: 2 gives 30 minutes, so a start of 10:00 gets an end
     * of 10:30.
     */
    private static final int DEFAULT_LENGTH = 2;

    private EditText name;
    private EditText location;
    private Spinner day;
    private Spinner start;
    private Spinner end;
    /**
     * Midnight of each event day in the event zone, in the same order as the day spinner's titles;
     * dayIndex and quarterDate both index into it.
     */
    private List<Calendar> days;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the save and cancel actions do not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.view_my_schedule_add, container, false);
        name = (EditText) view.findViewById(R.id.add_appointment_name);
        location = (EditText) view.findViewById(R.id.add_appointment_location);
        day = (Spinner) view.findViewById(R.id.add_appointment_day);
        start = (Spinner) view.findViewById(R.id.add_appointment_start);
        end = (Spinner) view.findViewById(R.id.add_appointment_end);
        view.findViewById(R.id.add_appointment_add_invitees).setOnClickListener(v ->
        {
            // Writes the form into the draft before leaving, so draft() gives back these values
            // when the form is shown again.
            controller().setCurrentScheduleitem(readForm());
            controller().showAddInvitationFragment();
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(isEditing() ? com.pelnenix.bearing.R.string.edit_appointment : com.pelnenix.bearing.R.string.add_appointment);
        TimeZone zone = zone();
        days = eventDays(zone);
        List<String> dayTitles = new ArrayList<String>();
        for (Calendar calendar : days)
        {
            dayTitles.add(DateUtility.localDateStringForDateAndFormat(calendar.getTime(), DateUtility.DATE_FORMAT_MEDIUM_WITH_DAY, zone));
        }
        List<String> quarters = new ArrayList<String>();
        Calendar time = Calendar.getInstance(zone);
        // Titles start at the first day's midnight and step by 15 minutes, so index 38 reads as
        // 9:30.
        time.setTime(days.get(0).getTime());
        for (int i = 0; i < QUARTERS; i++)
        {
            quarters.add(DateUtility.formatTimeOnly(time.getTime(), zone));
            time.add(Calendar.MINUTE, 15);
        }
        day.setAdapter(spinnerAdapter(dayTitles));
        start.setAdapter(spinnerAdapter(quarters));
        end.setAdapter(spinnerAdapter(quarters));
        // The selections are made only after the adapters are set, because setSelection picks from
        // the adapter's items.
        showDraft(draft());
        showInvitees(view);
    }

    private ArrayAdapter<String> spinnerAdapter(List<String> titles)
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private MyScheduleAddController controller()
    {
        // Throws ClassCastException if the hosting activity does not implement
        // MyScheduleAddController.
        return (MyScheduleAddController) getActivity();
    }

    private boolean isEditing()
    {
        // Only the "schedule_item" argument decides editing; a null arguments bundle means a new
        // appointment.
        return getArguments() != null && getArguments().getParcelable("schedule_item") != null;
    }

    private TimeZone zone()
    {
        Event event = ActiveEventHelper.getActiveEvent(this);
        // Falls back to the device zone when there is no active event. The spinners, showDraft and
        // readForm all use this one zone, so what is shown and what is written agree.
        return event != null ? event.timeZone() : TimeZone.getDefault();
    }

    /**
     * The appointment being edited: the controller's draft, else the edited item, else a new one
     * starting at "startDateTime" (now when missing) for DEFAULT_LENGTH quarters.
     */
    private ScheduleItem draft()
    {
        ScheduleItem item = controller().getCurrentScheduleItem();
        // Only the first call builds the draft. Later calls, including those after a return from
        // the invitee picker, get the controller's item, so the arguments are read only once.
        if (item == null)
        {
            item = isEditing() ? (ScheduleItem) getArguments().getParcelable("schedule_item") : new ScheduleItem();
            if (!isEditing())
            {
                // Without a "startDateTime" long, the start is now. For example, 10:07 is later
                // shown as quarter 40 (10:00), because quarterIndex rounds down.
                Date begin = new Date(getArguments() != null ? getArguments().getLong("startDateTime", System.currentTimeMillis()) : System.currentTimeMillis());
                item.setDate("start_datetime", begin, zone());
                // End = start + 2 × 15 × 60000 ms = 1,800,000 ms, that is 30 minutes later.
                item.setDate("end_datetime", new Date(begin.getTime() + DEFAULT_LENGTH * 15 * 60000L), zone());
            }
            controller().setCurrentScheduleitem(item);
        }
        return item;
    }

    private void showDraft(ScheduleItem item)
    {
        name.setText(item.getString("name"));
        location.setText(item.getString("location"));
        Date begin = item.getDate("start_datetime", zone());
        Date finish = item.getDate("end_datetime", zone());
        // A date outside the event's days selects the first day (see dayIndex).
        day.setSelection(dayIndex(begin));
        start.setSelection(quarterIndex(begin));
        end.setSelection(quarterIndex(finish));
    }

    private int dayIndex(Date date)
    {
        Calendar calendar = Calendar.getInstance(zone());
        // A null date is matched against today.
        calendar.setTime(date != null ? date : new Date());
        for (int i = 0; i < days.size(); i++)
        {
            if (DateUtility.isSameDay(days.get(i), calendar))
            {
                return i;
            }
        }
        // When no event day matches, the first day is used, so the next readForm moves the
        // appointment onto it.
        return 0;
    }

    private int quarterIndex(Date date)
    {
        if (date == null)
        {
            return 0;
        }
        Calendar calendar = Calendar.getInstance(zone());
        calendar.setTime(date);
        // Rounds down to the quarter: 14:50 gives 14 × 4 + 50 / 15 = 56 + 3 = 59. The min keeps
        // the index within 0..95.
        return Math.min(QUARTERS - 1, calendar.get(Calendar.HOUR_OF_DAY) * 4 + calendar.get(Calendar.MINUTE) / 15);
    }

    /**
     * The event's days (midnight, event zone); today alone when the event has no dates.
     */
    private List<Calendar> eventDays(TimeZone zone)
    {
        List<Calendar> list = new ArrayList<Calendar>();
        Event event = ActiveEventHelper.getActiveEvent(this);
        Calendar first = event != null && event.getStartDate() != null ? event.getStartCalendar() : Calendar.getInstance(zone);
        Calendar last = event != null && event.getEndDate() != null ? event.getEndCalendar() : first;
        Calendar current = Calendar.getInstance(zone);
        current.setTime(first.getTime());
        // Only the first day is cut to midnight; last keeps its time. A day is added while its
        // midnight is not after last, so 2 June 09:00 to 4 June 17:00 gives 2, 3 and 4 June.
        current.set(Calendar.HOUR_OF_DAY, 0);
        current.set(Calendar.MINUTE, 0);
        current.set(Calendar.SECOND, 0);
        current.set(Calendar.MILLISECOND, 0);
        // The do-while adds at least one day, even when last is before first.
        do
        {
            list.add((Calendar) current.clone());
            current.add(Calendar.DAY_OF_MONTH, 1);
        }
        while (!current.after(last));
        return list;
    }

    /**
     * The draft with the form's values.
     */
    private ScheduleItem readForm()
    {
        ScheduleItem item = draft();
        item.setName(name.getText().toString().trim());
        item.setLocation(location.getText().toString().trim());
        // Start and end both come from quarterDate on the selected day, so the end always lies on
        // the same day as the start.
        item.setDate("start_datetime", quarterDate(start.getSelectedItemPosition()), zone());
        item.setDate("end_datetime", quarterDate(end.getSelectedItemPosition()), zone());
        return item;
    }

    private Date quarterDate(int quarter)
    {
        // max(0, …) turns INVALID_POSITION (-1), meaning no selection, into the first day.
        Calendar calendar = (Calendar) days.get(Math.max(0, day.getSelectedItemPosition())).clone();
        // Quarter 38 adds 570 minutes, which gives 9:30 on that day.
        calendar.add(Calendar.MINUTE, quarter * 15);
        return calendar.getTime();
    }

    private void showInvitees(View view)
    {
        LinearLayout invitees = (LinearLayout) view.findViewById(R.id.add_appointment_invitees);
        // Clears earlier rows before the task adds the current ones, so invitees are not listed
        // twice when the view is rebuilt.
        invitees.removeAllViews();
        new InviteeListUpdateTask(LayoutInflater.from(getActivity()), draft(), invitees, getActivity(), controller().getInvitations())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.action_invitations, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_save:
                save();
                return true;
            case R.id.action_cancel:
                // Cancel finishes without storing anything and without setting a result.
                getActivity().finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Checks the form, then stores the appointment and its invitees and sends them to the hub.
     */
    void save()
    {
        // The form is read first, so the draft holds the typed values even when a check below
        // fails.
        ScheduleItem item = readForm();
        // The name was trimmed in readForm, so a name of blanks alone also counts as missing.
        if (TextUtils.isEmpty(item.getString("name")))
        {
            name.setError(getString(com.pelnenix.bearing.R.string.appointment_name_missing));
            return;
        }
        // Spinner indices are compared, so the end must be at least one quarter after the start.
        // Start 40 (10:00) with end 40 is refused.
        if (end.getSelectedItemPosition() <= start.getSelectedItemPosition())
        {
            Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.appointment_end_before_start, Toast.LENGTH_SHORT).show();
            return;
        }
        // Marks the item as the user's own. InvitationsModel lists only items whose is_editable is
        // unset or false, so this item does not show there as an invitation.
        item.setValue("is_editable", true);
        item.setValue("organizer", User.getInstance().displayName());
        boolean isNew = !isEditing();
        if (isNew)
        {
            // Only a new item is stored here. An edited one goes to
            // MyScheduleHandler.updateScheduleItem below.
            item.saveWithStatus(ScheduleItem.Status.added);
        }
        saveInvitees(item);
        if (isNew)
        {
            MyScheduleSyncHelper.getInstance().addToSchedule(item);
        }
        else
        {
            new MyScheduleHandler().updateScheduleItem(item);
        }
        AnalyticsEngine.logAppointment(item);
        Event event = ActiveEventHelper.getActiveEvent(this);
        if (event != null)
        {
            // Tells observers of the event's my-schedule list URI that its data changed, so the
            // list reloads.
            getActivity().getContentResolver().notifyChange(EventContentProvider.buildListUri(event, "my-schedule").build(), null);
        }
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.pelnenix.schedule.updated"));
        // The caller gets RESULT_OK only on this path; the checks above return without a result.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * Invitee rows (state pending) for the newly invited, and none any more for those taken off.
     */
    private void saveInvitees(ScheduleItem item)
    {
        // Collects the idents still invited; the second loop deletes the rows whose ident is not
        // in this set.
        Set<String> idents = new HashSet<String>();
        for (Map.Entry<String, JSONObject> invitation : controller().getInvitations().entrySet())
        {
            JSONObject person = invitation.getValue();
            String ident = person.optString("ident", null);
            // An invitation without an ident gets no row and is not added to the set.
            if (ident == null)
            {
                continue;
            }
            idents.add(ident);
            // An existing row is left as it is, so saving again neither duplicates it nor resets
            // its state.
            if (ScheduleItemInvitee.findFirstByIdentAndScheduleItem(ident, item.getOid()) == null)
            {
                ScheduleItemInvitee invitee = new ScheduleItemInvitee();
                invitee.setOid(java.util.UUID.randomUUID().toString());
                invitee.setValue("schedule_item_oid", item.getOid());
                invitee.setValue("ident", ident);
                // Prefers ordered_display_name and falls back to display_name.
                invitee.setValue("display_name", person.optString("ordered_display_name", person.optString("display_name")));
                invitee.saveWithState(ScheduleItemInvitee.State.PENDING);
            }
        }
        // With an empty invitation map, every invitee row of the item is deleted.
        for (ScheduleItemInvitee invitee : SyncObject.findByCriteria(ScheduleItemInvitee.class, "schedule_item_oid = ?", new String[]{item.getOid()}, null))
        {
            if (!idents.contains(invitee.getString("ident")))
            {
                invitee.delete();
            }
        }
    }
}
