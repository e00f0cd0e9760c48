/*
 * Activity that runs the add-schedule-item flow by switching one container between the add form
 * fragment and the add-invitees fragment. On creation, a background task copies the intent's
 * schedule item invitees into the shared invitations map, and only then is the add fragment shown
 * without animation. Showing the invitees fragment hides the up button, and a back press from it
 * returns to the add form. Invitations picked there are merged into the map. Both fragments are
 * created once and reused, and each receives the intent extras as arguments.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.AddInviteesFragment;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.MyScheduleAddFragment;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.Map;

import org.json.JSONObject;

public class MyScheduleAddController extends MyScheduleBaseController {

	private final static String TAG = MyScheduleAddController.class.getSimpleName();
	public static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    private MyScheduleAddFragment addFragment;
    private AddInviteesFragment inviteesFragment;
    /**
     * Records which fragment was last shown, so onBackPressed can decide between returning to the
     * add form and leaving the activity.
     */
    private Fragment currentFragment;
    /**
     * Only stored and returned here; it holds whatever was last passed to setCurrentScheduleitem.
     */
    private ScheduleItem currentScheduleItem;

	   @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // load the invitees in the background, then show the add fragment
	    AsyncTask<Void, Void, Void> task = new CustomAsyncTask<Void, Void, Void>(this) {
	    @Override
	    protected Void doInBackground(Void ... params) {
        	initInviteesList();
	      return null;
	    }
	    @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        // The -1 animation ids are never applied because transition is false.
	        showMyScheduleAddFragment(false, -1, -1);
	      }
	    };
	    if (!(task instanceof AsyncTask))
	        task.execute();
	    else
			AsyncTaskInstrumentation.execute(task);
	  }
	 @Override
	 public void onBackPressed(){
  	if (currentFragment instanceof AddInviteesFragment) {
  		showMyScheduleAddFragment();
  	}
  	else {
  		super.onBackPressed();
  	}
	 }
		public void showMyScheduleAddFragment() {
	    	showMyScheduleAddFragment(true, R.anim.enter_from_left, R.anim.exit_to_right);
	    }
	    /**
	     * The in and out animation resources are applied only when transition is true; the up
	     * button is shown with the add form and hidden with the invitees fragment.
	     */
	    private void showMyScheduleAddFragment(boolean transition, int in, int out) {

	        if (addFragment == null) {
	            addFragment = new MyScheduleAddFragment();
	        }
	        showFragment(addFragment, transition, in, out);
	       this.showUpButton();
	    }
	    public void showAddInvitationFragment() {
	        if (inviteesFragment == null) {
	        	inviteesFragment = new AddInviteesFragment();
	        }
	        showFragment(inviteesFragment, true, R.anim.enter_from_right, R.anim.exit_to_left);
	       this.hideUpButton();
	    }
	    private void showFragment(Fragment fragment, boolean transition, int in, int out) {

	        // Skipped while the activity is finishing, so currentFragment is left unchanged in
	        // that case.
	        if (!this.isFinishing()) {
	        	this.currentFragment = fragment;
	        	FragmentManager fm = getSupportFragmentManager();
	            FragmentTransaction ft = fm.beginTransaction();
	            // Every shown fragment gets the same intent extras, which carry the schedule_item
	            // parcelable read by initInviteesList.
	            fragment.setArguments(getIntent().getExtras());
	            if (transition) {
	                ft.setCustomAnimations(in, out);
	            }
	            ft.replace(R.id.container, fragment);
	            // Commits even after state was saved, so the switch may not survive a restore; the
	            // background task's callback can arrive at such a time.
	            ft.commitAllowingStateLoss();
	        }
	    }  
		  public void onInvitationsAdded(Map<String,JSONObject> invitations) {
		  	// Entries with an existing key replace the old value, so adding the same invitee again
		  	// does not duplicate the entry.
		  	this.invitations.putAll(invitations);
		  	showMyScheduleAddFragment();
		  }
		  public void setCurrentScheduleitem(ScheduleItem item) {
		  	this.currentScheduleItem = item;
		  }
		  public ScheduleItem getCurrentScheduleItem() {
		  	return this.currentScheduleItem;
		  }

}
