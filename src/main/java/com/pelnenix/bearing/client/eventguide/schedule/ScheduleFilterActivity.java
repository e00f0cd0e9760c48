/*
 * Runs a two-step schedule filter. A category fragment is shown first, and then the item fragment
 * for the chosen category replaces it. The chosen filter is handed back to the caller as the
 * activity result. The active event is kept in a field through the IActiveEventContext methods and
 * is saved in the instance state.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.DebugConstants;

public class ScheduleFilterActivity extends BaseToolbarActivity implements ActiveEventHelper.IActiveEventContext {

    private static final String TAG = ScheduleFilterActivity.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    private Event event;

    private Fragment categoryFragment;
    private Fragment itemFragment;

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_schedule_filter_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes in this activity as the IActiveEventContext whose setter and getter hold the
        // event field, together with the saved state and the launching intent.
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);
        // On recreation the fragment manager brings back the shown fragments itself, so they are
        // only built here on first creation. categoryFragment therefore stays null after
        // recreation.
        if(savedInstanceState == null) {
            categoryFragment = new ScheduleFilterCategoryFragment();
            Bundle b = new Bundle();
            // Both extras are copied under the same keys into the category fragment's arguments.
            b.putParcelable("filter_event", getIntent().getParcelableExtra("filter_event"));
            b.putParcelable("scheduleFilterObject", getIntent().getParcelableExtra("scheduleFilterObject"));
            categoryFragment.setArguments(b);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, categoryFragment)
                    .commit();
        }
    }

    /**
     * This launches when a user selects a category on the
     * filter activity.
     * @param scheduleFilterObj filter object to pass into ScheduleFilterItemFragment
     */
    public void launchFilterItemFragment(ScheduleFilterObject scheduleFilterObj) {
        // The item fragment is reused across selections. Its existing argument bundle receives the
        // new filter object, replacing the one from any earlier category.
        Fragment frag = createItemFragment();
        frag.getArguments().putParcelable("scheduleFilterObject", scheduleFilterObj);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, itemFragment);
        // Adding to the back stack lets Back return from the item list to the category list.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }


    /**
     * Created lazily with an empty argument bundle, so callers can always put values into
     * getArguments without a null check.
     */
    private Fragment createItemFragment() {
        if(itemFragment == null) {
            itemFragment = new ScheduleFilterItemFragment();
            itemFragment.setArguments(new Bundle());
        }

        return itemFragment;
    }

    public void applySelectedFilter(ScheduleFilterObject selectedFilterItem) {
        Intent backData = new Intent();
        // The caller reads the chosen filter from the "scheduleFilterObject" extra of a RESULT_OK
        // result.
        backData.putExtra("scheduleFilterObject", selectedFilterItem);
        setResult(RESULT_OK, backData);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the active event so initActiveEvent can restore it from savedInstanceState on
        // recreation.
        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    @Override
    public Event getActiveEvent() {
        return event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }

}
