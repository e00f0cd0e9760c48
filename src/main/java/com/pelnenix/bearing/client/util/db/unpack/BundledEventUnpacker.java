/*
 * Collects the JSON event packages shipped under the "events" assets folder once, in the
 * constructor, and installs them one per call to next(). Each package is read whole, parsed into a
 * JSONObject and passed to DatabaseManager.installEventPackage together with the caller's
 * delegate. The position in the list only moves forward, so every package is tried at most once
 * per unpacker.
 */
package com.pelnenix.bearing.client.util.db.unpack;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.DatabaseManager;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Goes through the event packages the app ships (assets under "events/", one JSON event package
 * each) and installs them one by one.
 */
public class BundledEventUnpacker
{
    private static final String TAG = BundledEventUnpacker.class.getSimpleName();
    private static final String FOLDER = "events";

    private final List<String> packages = new ArrayList<String>();
    /**
     * Index of the next package to install, from 0 up to the package count.
     */
    private int next;

    public BundledEventUnpacker()
    {
        try
        {
            // Asset names are listed relative to the folder, so the folder is prefixed again when
            // the paths are stored.
            String[] names = ApplicationDelegate.getContext().getAssets().list(FOLDER);
            if (names != null)
            {
                // Sorting fixes the install order by name, for example "a.json" before "b.json",
                // whatever order list() returns.
                Arrays.sort(names);
                for (String name : names)
                {
                    // Files without the .json ending are skipped and not counted.
                    if (name.endsWith(".json"))
                    {
                        packages.add(FOLDER + "/" + name);
                    }
                }
            }
        }
        catch (IOException e)
        {
            // If listing fails, the list stays empty: isEmpty() returns true and next() returns
            // false.
            CCLogger.error(TAG, "BundledEventUnpacker", "cannot list bundled events", e);
        }
    }

    public boolean isEmpty()
    {
        return packages.isEmpty();
    }

    public int getCount()
    {
        return packages.size();
    }

    /**
     * Installs the next bundled event; the delegate hears its progress. Nothing happens once all are
     * done.
     *
     * @return whether the event was installed
     */
    public boolean next(ILongRunningProcessDelegate delegate)
    {
        if (next >= packages.size())
        {
            return false;
        }
        // The index moves before the install, so a package that fails is skipped on the next call
        // rather than retried; with three packages, the fourth call returns false.
        String asset = packages.get(next++);
        try
        {
            return new DatabaseManager().installEventPackage(new JSONObject(DatabaseHelper.readAsset(ApplicationDelegate.getContext(), asset)), delegate);
        }
        catch (IOException | JSONException e)
        {
            CCLogger.error(TAG, "next", "cannot read " + asset, e);
            // Read and parse failures reach the delegate as an error, and the package still counts
            // as used.
            delegate.processDidError(this, e.getMessage(), e);
            return false;
        }
    }
}
