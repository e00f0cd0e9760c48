package com.pelnenix.bearing.client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.pelnenix.bearing.R;
import com.pelnenix.util.Environment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's Application. It holds the application context from attachBaseContext on, so static
 * code can reach resources before any activity exists, counts started activities for
 * isForegrounded, and hands running CustomAsyncTasks from a destroyed activity to its successor.
 */
public class ApplicationDelegate extends Application
{
    private static Context context;

    private static int startedActivities;

    /**
     * Running tasks by the class name of the activity that started them.
     */
    private final Map<String, List<CustomAsyncTask<?, ?, ?>>> activityTasks = new HashMap<String, List<CustomAsyncTask<?, ?, ?>>>();

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        context = this;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
            }

            @Override
            public void onActivityStarted(Activity activity)
            {
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity)
            {
            }

            @Override
            public void onActivityPaused(Activity activity)
            {
            }

            @Override
            public void onActivityStopped(Activity activity)
            {
                startedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState)
            {
            }

            @Override
            public void onActivityDestroyed(Activity activity)
            {
                if (activity.isChangingConfigurations())
                {
                    releaseDetached(activity);
                }
            }
        });
    }

    public static Context getContext()
    {
        return context;
    }

    /**
     * A device whose smallest width is at least 600dp gets the tablet layouts.
     */
    public static boolean isTablet()
    {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isForegrounded()
    {
        return startedActivities > 0;
    }

    /**
     * The back end environment named by R.string.cc_environment.
     */
    public static Environment getEnvironment()
    {
        return Environment.fromName(context.getString(R.string.cc_environment));
    }

    /**
     * Gives this activity the tasks it started before it was stopped, and the tasks of an
     * instance of its class that was destroyed for a configuration change (recreation).
     */
    public synchronized void attach(Activity activity)
    {
        List<CustomAsyncTask<?, ?, ?>> tasks = activityTasks.get(activity.getClass().getName());
        if (tasks != null)
        {
            for (CustomAsyncTask<?, ?, ?> task : new ArrayList<CustomAsyncTask<?, ?, ?>>(tasks))
            {
                if (task.getActivity() == null && (task.detachedFrom == null || task.detachedFrom == activity))
                {
                    task.setActivity(activity);
                }
            }
        }
    }

    /**
     * Takes this activity away from the tasks it started; they get onActivityDetached.
     */
    public synchronized void detach(Activity activity)
    {
        List<CustomAsyncTask<?, ?, ?>> tasks = activityTasks.get(activity.getClass().getName());
        if (tasks != null)
        {
            for (CustomAsyncTask<?, ?, ?> task : new ArrayList<CustomAsyncTask<?, ?, ?>>(tasks))
            {
                if (task.getActivity() == activity)
                {
                    task.detachedFrom = activity.isChangingConfigurations() ? null : activity;
                    task.setActivity(null);
                }
            }
        }
    }

    /**
     * Lets the instance that recreates this activity take the tasks detached from it at stop.
     */
    private synchronized void releaseDetached(Activity activity)
    {
        List<CustomAsyncTask<?, ?, ?>> tasks = activityTasks.get(activity.getClass().getName());
        if (tasks != null)
        {
            for (CustomAsyncTask<?, ?, ?> task : tasks)
            {
                if (task.detachedFrom == activity)
                {
                    task.detachedFrom = null;
                }
            }
        }
    }

    synchronized void addTask(Activity activity, CustomAsyncTask<?, ?, ?> task)
    {
        String key = activity.getClass().getName();
        List<CustomAsyncTask<?, ?, ?>> tasks = activityTasks.get(key);
        if (tasks == null)
        {
            tasks = new ArrayList<CustomAsyncTask<?, ?, ?>>();
            activityTasks.put(key, tasks);
        }
        tasks.add(task);
    }

    synchronized void removeTask(CustomAsyncTask<?, ?, ?> task)
    {
        for (List<CustomAsyncTask<?, ?, ?>> tasks : activityTasks.values())
        {
            tasks.remove(task);
        }
    }
}
