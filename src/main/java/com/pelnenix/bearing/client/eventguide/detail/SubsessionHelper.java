/*
 * Groups sessions by parent_activity_oid and applies bookmark or schedule changes to one session
 * or to a whole group. A screen can call isSubsession or hasSubsessions to decide whether to ask
 * the user, and then showSubsessionDialog runs one of the two Runnables the caller passes in. The
 * toggle methods queue their work on AsyncTask.THREAD_POOL_EXECUTOR through run. groupOids turns
 * any member of a group into the parent plus all of its children, so the group is the same whether
 * the user starts from the parent or from a child.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.schedule.CPEngine;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sessions in groups: a parent session and its sub-sessions (activities whose
 * parent_activity_oid names it). Bookmarking or scheduling can act on one session or on the whole
 * group; the changes run off the main thread.
 */
public final class SubsessionHelper
{
    /**
     * Dialog titles by type: 0 bookmark, 1 add to schedule, 2 remove bookmark, 3 remove from schedule.
     */
    private static final int[] DIALOG_TITLES = {R.string.subsession_dialog_bookmark, R.string.subsession_dialog_schedule,
            R.string.subsession_dialog_unbookmark, R.string.subsession_dialog_unschedule};

    /**
     * Private constructor: the class only offers static helpers and is never instantiated.
     */
    private SubsessionHelper()
    {
    }

    public static boolean isSubsession(Session session)
    {
        // TextUtils.isEmpty treats both null and an empty string as no parent, so either one marks
        // a top-level session.
        return !TextUtils.isEmpty(session.getParentSessionOid());
    }

    public static boolean hasSubsessions(Session session)
    {
        // Counts the sessions whose parent_activity_oid equals this session's oid; the count query
        // runs again on every call.
        return SyncObject.getCount(Session.class, "parent_activity_oid = ?", new String[]{session.getOid()}) > 0;
    }

    /**
     * Asks whether the change is for the whole group (groupAction) or this session only
     * (singleAction).
     *
     * @param type 0 bookmark, 1 add to schedule, 2 remove bookmark, 3 remove from schedule
     */
    public static void showSubsessionDialog(int type, Activity activity, final Runnable groupAction, final Runnable singleAction)
    {
        // Without an activity there is nowhere to show the dialog, so neither action runs.
        if (activity == null)
        {
            return;
        }
        // type indexes DIALOG_TITLES directly, so it must be 0 to 3; any other value throws
        // ArrayIndexOutOfBoundsException.
        new AlertDialog.Builder(activity)
                .setTitle(DIALOG_TITLES[type])
                .setMessage(R.string.subsession_dialog_message)
                .setPositiveButton(R.string.subsession_dialog_group, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Positive button acts on the whole group; the Runnable runs on the thread
                        // that delivers the click, which is the main thread.
                        groupAction.run();
                    }
                })
                .setNeutralButton(R.string.subsession_dialog_single, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Neutral button acts on this session only; the cancel button has a null
                        // listener, so it just closes the dialog.
                        singleAction.run();
                    }
                })
                .setNegativeButton(com.pelnenix.bearing.R.string.cancel, null)
                .show();
    }

    /**
     * The parent session (the session itself, or its parent) and all the parent's sub-sessions.
     */
    static List<String> groupOids(Session session)
    {
        // A child resolves to its parent, and a parent or standalone session heads its own group.
        // Example: for child B of parent A, where A has children B and C, parentOid is A and the
        // result is [A, B, C]; a session with no parent and no children gives only its own oid.
        String parentOid = isSubsession(session) ? session.getParentSessionOid() : session.getOid();
        List<String> oids = new ArrayList<String>();
        // The parent comes first, ahead of the children in the order the query returns them.
        oids.add(parentOid);
        for (Session child : SyncObject.findByCriteria(Session.class, "parent_activity_oid = ?", new String[]{parentOid}, null))
        {
            oids.add(child.getOid());
        }
        return oids;
    }

    public static void toggleBookmarkGroupAsync(final Session session, final boolean bookmark)
    {
        run(new Runnable()
        {
            @Override
            public void run()
            {
                // groupOids is called here on the pool thread, so its query also stays off the
                // main thread; each oid gets its own create or delete call for the "activities"
                // table.
                for (String oid : groupOids(session))
                {
                    if (bookmark)
                    {
                        Bookmark.createBookmarkAndSync("activities", oid);
                    }
                    else
                    {
                        Bookmark.deleteBookmarkAndSync("activities", oid);
                    }
                }
            }
        });
    }

    public static void toggleScheduleSingleAsync(final Session session, final boolean add)
    {
        run(new Runnable()
        {
            @Override
            public void run()
            {
                // Changes only this session's schedule entry and does no group lookup.
                CPEngine.getInstance().getScheduleManager().setInUsersSchedule(session.getOid(), add);
            }
        });
    }

    public static void toggleScheduleGroupAsync(final Session session, final boolean add)
    {
        run(new Runnable()
        {
            @Override
            public void run()
            {
                for (String oid : groupOids(session))
                {
                    // Makes one setInUsersSchedule call for each group member, in the order
                    // groupOids returns them.
                    CPEngine.getInstance().getScheduleManager().setInUsersSchedule(oid, add);
                }
            }
        });
    }

    private static void run(Runnable work)
    {
        // Queues the work and returns at once, with no result or completion reported back;
        // THREAD_POOL_EXECUTOR can run separate submissions in parallel, so two quick toggles have
        // no guaranteed order.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(work);
    }
}
