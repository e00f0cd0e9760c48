/*
 * Shows one schedule item's detail screen. After the base controller is created, initInviteesList
 * runs on a background task, and only when that task finishes is a DetailFragment for the item
 * from the intent extras placed in the container view. So the invitee list is set up before the
 * detail view appears.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.detail.DetailFragment;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

public class MyScheduleItemController extends MyScheduleBaseController implements InvitationListContainer {
    private static final String TAG = MyScheduleItemController.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;


    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showUpButton();

        // initialize the invitees in the background, then show the detail fragment
        CustomAsyncTask<Void, Void, Void> asyncInitilizeInvitees = new CustomAsyncTask<Void, Void, Void>(this) {

            // Runs off the main thread, so the invitee setup does not block the screen while it
            // loads.
            @Override
            protected Void doInBackground(Void... arg0) {
                // initialize the invitees
                initInviteesList();

                return null;
            }


            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // The detail screen is only added here, after the invitee setup is done.
                showDetailFragment();
            }

        };

        // execute the asynctask
        if(!(asyncInitilizeInvitees instanceof AsyncTask)) {
            asyncInitilizeInvitees.execute();
        }
        else {
          AsyncTaskInstrumentation.execute(asyncInitilizeInvitees);
        }

    }


    /**
     * The activity may finish before the background task completes; the check below skips the
     * fragment work in that case. The intent extras must hold a "schedule_item" parcelable, or
     * reading its oid fails.
     */
    private void showDetailFragment() {
        // don't show the fragment if the activity is finishing
        if(!isFinishing()){
            // get the parceled schedule item
            ScheduleItem item = (ScheduleItem)getIntent().getExtras().getParcelable("schedule_item");

            // Begin a new FragmentTransaction to add the Fragment
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            Bundle argsToFragment = new Bundle();
            // The "schedule_items" table name plus the item's own oid make the fragment load the
            // schedule item record, not its backing activity.
            argsToFragment.putString("tableName", "schedule_items");
            argsToFragment.putString("oid", item.getOid());
            DetailFragment detailFragment = new DetailFragment();
            detailFragment.setArguments(argsToFragment);

            fragmentTransaction.replace(R.id.container,detailFragment);

            // State may already be saved when the task completes; a plain commit would then throw
            // IllegalStateException.
            fragmentTransaction.commitAllowingStateLoss();

        }
    }
}
