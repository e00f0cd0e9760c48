package com.pelnenix.bearing.client.navigation;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.Hashtable;

/**
 * Opens what a launch item, a side navigation row or an nx link points at, from a guide screen:
 * a screen of the guide itself (UrlMap fragment, shown in the guide's center), another activity of
 * the app (nx intent or UrlMap controller) or an outside app (web, e-mail, phone).
 */
public final class DrawerNavigationHelper
{
    private static final String TAG = DrawerNavigationHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_GUIDE;

    /**
     * The guide screen that a side navigation picks items for.
     */
    public interface NavigationDrawerCallbacks
    {
        void navigateToLaunchItem(String url, LaunchItem launchItem);
    }

    private DrawerNavigationHelper()
    {
    }

    public static void open(String url, GuideActivity activity, LaunchItem launchItem)
    {
        open(url, activity, launchItem, null);
    }

    /**
     * Opens the url (main thread). A locked launch item asks a signed-out user to sign in first.
     *
     * @param extras extras for the screen opened, or null; a guide fragment gets them as the
     *               argument "com.pelnenix.extraData"
     */
    public static void open(String url, GuideActivity activity, LaunchItem launchItem, Bundle extras)
    {
        if (activity.isFinishing())
        {
            return;
        }
        url = NavigatorUrl.interceptScheduleRelatedUrl(url, activity.getActiveEvent());
        if (DEBUG) CCLogger.log(TAG, "open", url);

        if (launchItem != null && launchItem.isLocked() && !AuthenticationHelper.isAuthenticated())
        {
            AccessHandler accessHandler = (AccessHandler) activity.getSupportFragmentManager().findFragmentByTag("access_handler");
            if (accessHandler != null && accessHandler.redirectToLoginPage(true, null, url, extras))
            {
                return;
            }
        }

        IntentBuilder intentBuilder = new IntentBuilder();
        switch (NavigationType.typeForUrl(url))
        {
            case WEB:
            case EMAIL:
            case PHONE:
                Intent outside = intentBuilder.buildIntentFromUrl(activity, url);
                if (outside != null)
                {
                    activity.startActivity(outside);
                }
                else
                {
                    Toast.makeText(activity, com.pelnenix.bearing.R.string.flow_cannot_open_link, Toast.LENGTH_SHORT).show();
                }
                break;
            case NX:
                openNxUrl(url, activity, extras, intentBuilder);
                break;
            default:
                CCLogger.warn(TAG, "open", "not a url the guide can open: " + url);
                break;
        }
    }

    /**
     * The guide shows its home screen, and on tablets every UrlMap screen, in its center; other
     * links open the activity that takes the nx intent (the guide itself for its own screens), else
     * the UrlMap controller, else (a UrlMap screen without an activity of its own) the screen in the
     * guide.
     */
    private static void openNxUrl(String url, GuideActivity activity, Bundle extras, IntentBuilder intentBuilder)
    {
        UrlMap urlMap = UrlMap.getInstance();
        String host = urlMap.hostNameFromUrl(url);
        Class<? extends Fragment> fragmentClass = urlMap.fragmentMappings.get(host);
        boolean inGuide = activity instanceof EventGuideController;
        if (fragmentClass != null && inGuide && ("home".equals(host) || ApplicationDelegate.isTablet()))
        {
            showFragment(activity, fragmentClass, url, extras);
            return;
        }

        Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(activity, url);
        if (extras != null)
        {
            intent.putExtras(extras);
        }
        ComponentName target = intent.resolveActivity(activity.getPackageManager());
        if (target != null && target.getClassName().equals(activity.getClass().getName()))
        {
            // this screen already is what the link names (e.g. nx://eventGuide while in the guide);
            // the guide shows its other screens in its center
            if (fragmentClass != null && inGuide)
            {
                showFragment(activity, fragmentClass, url, extras);
            }
            return;
        }
        if (target == null)
        {
            Class<? extends Activity> controller = urlMap.controllerMappings.get(host);
            if (controller != null)
            {
                intent.setClass(activity, controller);
            }
            else if (fragmentClass != null && inGuide)
            {
                showFragment(activity, fragmentClass, url, extras);
                return;
            }
            else if (fragmentClass != null)
            {
                intent.setClass(activity, EventGuideController.class);
            }
            else
            {
                CCLogger.warn(TAG, "openNxUrl", "no screen for " + url);
                return;
            }
        }
        activity.startActivity(intent);
    }

    /**
     * Shows the fragment as the guide's "centerFragment" (a DialogFragment as a dialog over the
     * guide). Its arguments are the url's query parameters, "com.pelnenix.activeEvent" and the
     * extras. It goes on the back stack unless it is the first screen or the home screen.
     */
    private static void showFragment(GuideActivity activity, Class<? extends Fragment> fragmentClass, String url, Bundle extras)
    {
        Fragment fragment;
        try
        {
            fragment = fragmentClass.newInstance();
        }
        catch (InstantiationException | IllegalAccessException e)
        {
            CCLogger.error(TAG, "showFragment", "cannot create " + fragmentClass.getName(), e);
            return;
        }
        Bundle args = new Bundle();
        Hashtable<String, String> queryParams = NavigatorUrl.parseQueryParameters(url);
        for (String key : queryParams.keySet())
        {
            args.putString(key, queryParams.get(key));
        }
        args.putParcelable("com.pelnenix.activeEvent", activity.getActiveEvent());
        if (extras != null)
        {
            args.putBundle("com.pelnenix.extraData", extras);
        }
        fragment.setArguments(args);

        FragmentManager manager = activity.getSupportFragmentManager();
        if (fragment instanceof DialogFragment)
        {
            ((DialogFragment) fragment).show(manager, url);
            return;
        }
        boolean home = "home".equals(Uri.parse(url).getHost());
        FragmentTransaction transaction = manager.beginTransaction();
        if (home)
        {
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        else if (manager.findFragmentByTag("centerFragment") != null)
        {
            transaction.addToBackStack(url);
        }
        transaction.replace(R.id.container, fragment, "centerFragment");
        transaction.commitAllowingStateLoss();
        if (!ApplicationDelegate.isTablet() && activity.isDrawerOpen())
        {
            activity.closeDrawer();
        }
    }
}
