package com.cvent.pollingsdk;

/**
 * Stands in for the polling SDK's resource class: the one id the app reads from it
 * (PendingImageLayout's progress bar), which is the app's own id of that name.
 */
public final class R
{
    private R()
    {
    }

    public static final class id
    {
        public static final int progress_bar = com.pelnenix.appzKdGybuBUF.R.id.progress_bar;

        private id()
        {
        }
    }
}
