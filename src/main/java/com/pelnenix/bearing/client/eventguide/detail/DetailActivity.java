/*
 * Shows one DetailFragment in R.id.container, built from the extras of the intent that reached the
 * activity. On first creation it is opened without a back-stack entry. A later intent whose data
 * differs opens a new fragment on the back stack, so Back returns to the previous one.
 * openFragment creates the fragment on the thread pool and commits the replacement on the main
 * thread.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.widget.GuideActivity;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.concurrent.Executor;

public class DetailActivity extends GuideActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the previous fragment, so a new one is built
        // only on first creation.
        if (savedInstanceState == null) {
            openFragment(getIntent(), false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // String.valueOf turns null data into the text "null", so two intents without data count
        // as equal and nothing is opened.
        if (!String.valueOf(intent.getData()).equals(String.valueOf(getIntent().getData()))) {
            openFragment(intent, true);
        }
    }

    private void openFragment(final Intent intent, final boolean shouldAddToBackStack) {
        if (intent != null) {
            AsyncTask<Void, Void, Fragment> task = new AsyncTask<Void, Void, Fragment>() {
                @Override
                protected Fragment doInBackground(Void... params) {
                    Fragment fragment = new DetailFragment();
                    fragment.setArguments(intent.getExtras());
                    return fragment;
                }

                @Override
                protected void onPostExecute(Fragment fragment) {
                    if (fragment != null) {
                        // replace removes whatever fragment holds the container, and the tag lets
                        // the new one be found later as "detail_fragment_tag".
                        FragmentTransaction transaction = DetailActivity.this.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "detail_fragment_tag");
                        if (shouldAddToBackStack) {
                            transaction.addToBackStack(fragment.getClass().toString());
                        }
                        transaction.commit();
                    }
                }
            };
            Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
            // Executed through New Relic instrumentation
            AsyncTaskInstrumentation.executeOnExecutor(task, executor, new Void[0]);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 2937, an empty container after the result means there is nothing left
        // to show, so the activity closes.
        if (requestCode == 2937 && getSupportFragmentManager() != null && getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            finish();
        }
    }
}
