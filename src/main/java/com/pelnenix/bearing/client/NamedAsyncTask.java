package com.pelnenix.bearing.client;

import android.os.AsyncTask;

/**
 * An AsyncTask whose worker thread carries the task's class name while doNamedInBackground runs,
 * so thread dumps and logs show which task is working.
 */
public abstract class NamedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
    protected abstract Result doNamedInBackground(Params... params);

    @Override
    protected final Result doInBackground(Params... params)
    {
        Thread thread = Thread.currentThread();
        String name = thread.getName();
        thread.setName(getClass().getName());
        try
        {
            return doNamedInBackground(params);
        }
        finally
        {
            thread.setName(name);
        }
    }
}
