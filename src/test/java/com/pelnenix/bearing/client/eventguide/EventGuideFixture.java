package com.pelnenix.bearing.client.eventguide;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the guide tests share: start the app from the launcher, open
 * an event from the directory into its guide, sign in, tap a launch button or a side-navigation row.
 */
public final class EventGuideFixture
{
    private EventGuideFixture()
    {
    }

    /**
     * Launcher -> event directory (hub list) -> tap the event -> download -> splash -> the guide.
     */
    public static GuideActivity openGuide(String eventOid) throws Exception
    {
        newProcess();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(AppHost.app().getPackageName());
        Activity directory = AppHost.launch(launcher);
        ListView list = directory.findViewById(android.R.id.list);
        AppHost.waitFor("the directory lists " + eventOid, () -> position(list, eventOid) >= 0, 15000);
        int position = position(list, eventOid);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppHost.waitFor("the event opens", () -> shadowOf(directory).peekNextStartedActivity() != null, 20000);
        Activity splash = AppHost.launchNext(directory);
        GuideActivity guide = AppHost.launchNext(splash);
        AppHost.settle();
        return guide;
    }

    /**
     * Forgets the url map built for the last test's screen size (a new process builds its own;
     * AppTest's freshApp drops the other static state).
     */
    private static void newProcess() throws Exception
    {
        Field urlMap = Class.forName("com.pelnenix.bearing.client.navigation.UrlMap").getDeclaredField("instance");
        urlMap.setAccessible(true);
        urlMap.set(null, null);
    }

    private static int position(ListView list, String eventOid)
    {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
        {
            if (((Event) list.getAdapter().getItem(i)).getOid().equals(eventOid))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Signs in as the hub stand-in's user name through the app's sign-in screen (AppHost.signIn).
     */
    public static void signIn(String name) throws Exception
    {
        AppHost.signIn(name);
        AppHost.settle();
    }

    /**
     * Taps the home screen's launch button with this text; returns the guide's center screen.
     */
    public static Fragment tapLaunchButton(GuideActivity guide, String text)
    {
        View button = find(guide.getWindow().getDecorView(), text);
        if (button == null)
        {
            throw new AssertionError("no launch button " + text + " in " + AppHost.texts(guide.getWindow().getDecorView()));
        }
        button.performClick();
        AppHost.settle();
        return guide.getSupportFragmentManager().findFragmentByTag("centerFragment");
    }

    /**
     * Opens the side navigation's row with this text (the guide's drawer list).
     */
    public static void tapSideNavigation(GuideActivity guide, String text)
    {
        ListView list = (ListView) ((ViewGroup) guide.findViewById(com.pelnenix.appzKdGybuBUF.R.id.left_drawer)).getChildAt(0);
        AppHost.waitFor("side navigation row " + text, () -> row(list, text) >= 0, 10000);
        int position = row(list, text);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppHost.settle();
    }

    private static int row(ListView list, String text)
    {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
        {
            if (find(list.getAdapter().getView(i, null, list), text) != null)
            {
                return i;
            }
        }
        return -1;
    }

    /** The shown view (a TextView or button) with this text under root, or null. */
    public static View find(View root, String text)
    {
        if (root.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
        {
            return root;
        }
        if (root instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}
