/*
 * Shows a list dialog for choosing when a reminder should fire for one remindable event, or for
 * turning it off, and applies the choice on a background thread. The remindable comes from
 * setRemindable before the dialog is first shown, and is written to and read back from the
 * instance state across recreation. The title shows the reminder's current offset, or the first
 * option when no reminder exists. After a click, a failure shows a toast on the activity's UI
 * thread, and a success reports back to the target fragment through onActivityResult.
 */
package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

import java.util.concurrent.Executor;

@Instrumented
public class SessionDetailReminderDialogFrag extends DialogFragment implements TraceFieldInterface {

    IRemindable remindable;

    public static final boolean DEBUG = DebugConstants.DEBUG_REMINDERS;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        final String[] reminder_options = getResources().getStringArray(R.array.my_schedule_event_reminder_intervals);
        // After recreation setRemindable is not called again, so the field must be restored from
        // the bundle written by onSaveInstanceState or it would be null here.
        if (savedInstanceState != null){
            remindable = savedInstanceState.getParcelable("REMINDABLE");
        }

        Reminder reminder = Reminder.reminderForRemindable(remindable);

        StringBuilder title = new StringBuilder();
        title.append(this.getText(com.pelnenix.bearing.R.string.my_schedule_event_reminder_dialog_title));
        title.append(" - ");

        if(reminder != null){
            // The offset comes from the reminder's start and fire dates: a result of 60 appends
            // the hour string, while a result of 15 appends "15" followed by the minutes string.
            int offSetInMinutes = DateUtility.differenceInMinutes(reminder.getStartDatetime(), reminder.getFireDate());

            if(offSetInMinutes == 60){
                title.append(this.getString(com.pelnenix.bearing.R.string.my_schedule_event_reminder_dialog_hour));
            }
            else{
                title.append(offSetInMinutes).append(this.getString(com.pelnenix.bearing.R.string.my_schedule_event_reminder_dialog_minutes));
            }
        }else{
            // Without a reminder the title ends with the first option of the same interval array
            // shown as the list items.
            title.append(this.getResources().getStringArray(R.array.my_schedule_event_reminder_intervals)[0]);
        }

        // The anonymous listener and task need this fragment to call getActivity and dismiss on
        // it.
        final SessionDetailReminderDialogFrag frag = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title.toString())
                .setItems(reminder_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The target fragment and request code are read here on the UI thread,
                        // before the task starts, and are captured for use from the background
                        // thread.
                        final Fragment target = getTargetFragment();
                        final int requestCode = getTargetRequestCode();

                        AsyncTask<Integer, Void, Void> reminderTask = new AsyncTask<Integer, Void, Void>(){
                            @Override
                            protected Void doInBackground(Integer... pos){
                                boolean success = true;
                                // Position 3 turns the reminder off; any other position is passed
                                // as the interval index to remindersForRemindables for this one
                                // event.
                                if(pos[0] == 3){
                                    //Disable the reminder
                                    success = Reminder.disableReminderIfItExists(remindable);

                                    if (DEBUG){
                                        Log.d("SessionDetailReminder", "My Schedule Reminder Disable Status - " + Boolean.toString(success));
                                    }
                                }
                                else{
                                    success = Reminder.remindersForRemindables(new IRemindable[] {remindable}, IRemindable.REMINDABLE_TYPE_EVENT, pos[0]);
                                    if (DEBUG){
                                        Log.d("SessionDetailReminder", "My Schedule Reminder Creation Status for position " + pos[0] + "-" + Boolean.toString(success));
                                    }

                                }

                                if(!success){
                                    if (DEBUG){
                                        Log.d("SessionDetailReminder", "Presenting Reminder Failure on UI Thread");
                                    }

                                    // The activity can be null if the fragment has detached while
                                    // the task ran, and then no toast is shown.
                                    final Activity activityWeakRef = frag.getActivity();

                                    if(activityWeakRef!= null){
                                        // A Toast has to be shown from the UI thread, so it is
                                        // posted there instead of being made in doInBackground.
                                        activityWeakRef.runOnUiThread(new Runnable(){

                                            @Override
                                            public void run() {
                                                showFailureToastInContext(activityWeakRef);
                                            }
                                        });
                                    }
                                }
                                else if (target != null && target.getActivity() != null) {
                                    // Tells the target whether a reminder is now set.
                                    final Intent result = new Intent().putExtra("CREATED_OR_UPDATED", pos[0] != 3);
                                    // The result goes back on the target's UI thread with
                                    // RESULT_OK and the request code the target set. It is skipped
                                    // when there is no target or the target has no activity.
                                    target.getActivity().runOnUiThread(new Runnable(){

                                        @Override
                                        public void run() {
                                            target.onActivityResult(requestCode, Activity.RESULT_OK, result);
                                        }
                                    });
                                }

                                return null;
                            }
                        };
                        // The task runs on the shared thread pool, and the clicked position is its
                        // only parameter.
                        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
                        Integer[] positions = {which};
                        if (!(reminderTask instanceof AsyncTask)) {
                            reminderTask.executeOnExecutor(executor, positions);
                        } else {
                            AsyncTaskInstrumentation.executeOnExecutor(reminderTask, executor, positions);
                        }
                    }
                })
                .setNegativeButton(com.pelnenix.bearing.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // No reminder so don't do anything just cancel the dialog.
                        frag.dismiss();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * This must be called before the dialog is first shown, because onCreateDialog reads the field
     * to build the title and the click handler uses it.
     */
    public void setRemindable(IRemindable remindable){
        this.remindable = remindable;
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Saving the remindable here is what lets onCreateDialog restore it after a configuration
        // change.
        outState.putParcelable("REMINDABLE", remindable);
    }

    /**
     * A null context is ignored, so callers may pass an activity that may already be gone.
     */
    static void showFailureToastInContext(Context context){
        if (context != null)
        {
            Toast.makeText(context, com.pelnenix.bearing.R.string.my_schedule_event_reminder_fail_toast_text, Toast.LENGTH_SHORT).show();
        }
    }

    // Trace hook required by the instrumentation interface.
    @Override
    public void _nr_setTrace(Trace trace) {
    }

    @Override
    public void onStart(){
        super.onStart();
        // Reports the start to the ApplicationStateMonitor singleton, and onStop reports the
        // matching stop.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop(){
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
