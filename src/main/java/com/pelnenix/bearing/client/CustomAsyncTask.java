package com.pelnenix.bearing.client;

import android.app.Activity;
import android.os.AsyncTask;

/**
 * An AsyncTask bound to the activity that started it. When that activity goes away (state saved,
 * destroyed) the task loses it and gets onActivityDetached; when ApplicationDelegate.attach gives
 * it the activity again (restarted, or recreated after a configuration change) it gets
 * onActivityAttached. Subclasses overriding onPostExecute or onCancelled call super.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
    private final ApplicationDelegate application;

    private Activity activity;

    /**
     * The activity the task was taken from while it only stopped; null after a configuration
     * change, when the recreated activity takes the task.
     */
    Activity detachedFrom;

    public CustomAsyncTask(Activity activity)
    {
        this.activity = activity;
        this.application = (ApplicationDelegate) activity.getApplication();
        application.addTask(activity, this);
    }

    /**
     * The current activity, or null while detached.
     */
    public Activity getActivity()
    {
        return activity;
    }

    void setActivity(Activity activity)
    {
        this.activity = activity;
        if (activity == null)
        {
            onActivityDetached();
        }
        else
        {
            onActivityAttached();
        }
    }

    protected void onActivityAttached()
    {
    }

    protected void onActivityDetached()
    {
    }

    @Override
    protected void onPostExecute(Result result)
    {
        application.removeTask(this);
    }

    @Override
    protected void onCancelled()
    {
        application.removeTask(this);
    }
}
