package com.pelnenix.testing;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.testing.hub.HubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android system's part for the app under Robolectric: starts the hub stand-in and points
 * the app at it, runs the services the app starts (an IntentService's work is waited for), drains
 * the main looper and starts the activities the app asks for.
 */
public final class AppHost
{
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /** Activities started through launch that have not been destroyed yet. */
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private static int startId;

    private AppHost()
    {
    }

    /**
     * Starts the hub stand-in once per JVM on a free loopback port and sets the one setting,
     * bearing.hub.url, that points the app at it. Must run before app classes load (@BeforeClass).
     */
    public static synchronized String startHub() throws Exception
    {
        String url = System.getProperty("bearing.hub.url");
        if (url == null)
        {
            url = HubServer.start(0, new File("stubs/hub/data/hub.json"));
            System.setProperty("bearing.hub.url", url);
        }
        return url;
    }

    public static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts an activity the way the system would for this intent (explicit, or resolved through
     * the manifest's intent filters) and takes it to the resumed state.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent)
    {
        Class<? extends Activity> cls = (Class<? extends Activity>) classFor(intent, false);
        retireActivities();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
        settle();
        return (T) controller.get();
    }

    /** Starts the next activity that the given activity (or the application) asked for, or null. */
    public static <T extends Activity> T launchNext(Activity from)
    {
        Intent next = from != null ? shadowOf(from).getNextStartedActivity() : shadowOf(app()).getNextStartedActivity();
        return next == null ? null : AppHost.<T>launch(next);
    }

    /**
     * Opens an event's guide the way an nx link does (nxappzkdgybubuf://eventSplashScreen?event_oid=):
     * the splash finishes pending startup work, fetches the event from the hub when it is not on
     * the device, and starts the guide, which is launched and returned (the directory when the
     * event cannot be had).
     */
    public static <T extends Activity> T openGuide(String eventOid)
    {
        final Activity splash = launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("nxappzkdgybubuf://eventSplashScreen?event_oid=" + eventOid)).setPackage(app().getPackageName()));
        waitFor("the splash of " + eventOid + " to finish", splash::isFinishing, 30000);
        return launchNext(splash);
    }

    /**
     * Signs in through the app's sign-in screen as a user would: AuthenticationController loads the
     * hub's sign-in page in its web view, the page's form is sent with the name and a password, and
     * the page's redirect to the app's callback link goes to the screen's web view client. Returns
     * the sign-in screen (finished once the token and the user are stored).
     */
    public static Activity signIn(String name) throws IOException
    {
        Activity auth = launch(new Intent().setClassName(app(), "com.pelnenix.bearing.client.account.AuthenticationController")
                .putExtra("auth_action", "login"));
        WebView web = find(auth.getWindow().getDecorView(), WebView.class);
        String callback = submitSignInForm(shadowOf(web).getLastLoadedUrl(), name, "secret");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
        waitFor("sign-in of " + name, auth::isFinishing, 15000);
        return auth;
    }

    /**
     * Sends the hub's sign-in page form (as the page in the web view would). Returns the link the
     * page redirects to, or null when the page answers without a redirect (e.g. no password).
     */
    public static String submitSignInForm(String pageUrl, String name, String password) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(("email=" + URLEncoder.encode(name, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return status / 100 == 3 ? location : null;
    }

    /** The first view of the given class under root (depth first), or null. */
    public static <V extends View> V find(View root, Class<V> cls)
    {
        if (cls.isInstance(root))
        {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                V found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * What the system does when the user comes back to a screen after another one covered it (e.g.
     * a sign-in screen it started has finished): the activity is paused, stopped, restarted and
     * resumed.
     */
    public static void comeBackTo(Activity activity)
    {
        for (ActivityController<? extends Activity> controller : activities)
        {
            if (controller.get() == activity)
            {
                controller.pause().stop().restart().start().resume();
                settle();
                return;
            }
        }
        throw new IllegalStateException(activity + " was not launched through AppHost or is gone");
    }

    /** Runs every service the app has started since the last call. Returns true if any ran. */
    public static boolean runStartedServices()
    {
        ShadowApplication shadowApp = shadowOf(app());
        boolean ran = false;
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null)
        {
            ran = true;
            run(intent);
        }
        return ran;
    }

    @SuppressWarnings("unchecked")
    private static void run(Intent intent)
    {
        Class<? extends Service> cls = (Class<? extends Service>) classFor(intent, true);
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null || controller.get().getApplication() != app())
        {
            controller = Robolectric.buildService(cls, intent).create();
            running.put(cls, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        Service service = controller.get();
        if (service instanceof IntentService)
        {
            try
            {
                Field field = IntentService.class.getDeclaredField("mServiceLooper");
                field.setAccessible(true);
                shadowOf((Looper) field.get(service)).idle();
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
        }
        if (shadowOf(service).isStoppedBySelf())
        {
            controller.destroy();
            running.remove(cls);
        }
    }

    private static Class<?> classFor(Intent intent, boolean service)
    {
        String name;
        if (intent.getComponent() != null)
        {
            name = intent.getComponent().getClassName();
        }
        else
        {
            ResolveInfo info = service ? app().getPackageManager().resolveService(intent, 0)
                    : app().getPackageManager().resolveActivity(intent, 0);
            if (info == null)
            {
                throw new IllegalStateException("nothing in the manifest takes " + intent);
            }
            name = service ? info.serviceInfo.name : info.activityInfo.name;
        }
        try
        {
            return Class.forName(name, true, AppHost.class.getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the app run until it is quiet: started services run, main-looper work and background
     * work (network, async tasks) finish. Waits at most 15 seconds.
     */
    public static void settle()
    {
        long end = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (quiet < 6 && System.currentTimeMillis() < end)
        {
            retireActivities();
            boolean ran = runStartedServices();
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = (ran || busy) ? 0 : quiet + 1;
            sleep(25);
        }
    }

    /** Like settle, but until the condition holds; fails after the timeout. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs)
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            retireActivities();
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            sleep(25);
        }
    }

    /**
     * Gives a test a fresh app, as a new process would: the app's singletons that keep an earlier
     * test's data in this JVM (its open databases, user, selected event, queued upsync items, game
     * player, the file provider's paths into the earlier test's files) are closed and dropped.
     * AppTest runs it before every test.
     */
    public static void freshApp()
    {
        try
        {
            Object storage = staticField(StorageManager.class, "instance").get(null);
            if (storage != null)
            {
                ((StorageManager) storage).closeAppDatabase();
                Field events = StorageManager.class.getDeclaredField("eventDatabases");
                events.setAccessible(true);
                for (Object helper : ((Map<?, ?>) events.get(storage)).values())
                {
                    helper.getClass().getMethod("close").invoke(helper);
                }
            }
            staticField(StorageManager.class, "instance").set(null, null);
            staticField(User.class, "instance").set(null, null);
            staticField(SynchronizationClient.class, "instance").set(null, null);
            staticField(Player.class, "player").set(null, null);
            ((Map<?, ?>) staticField(FileProvider.class, "sCache").get(null)).clear();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        Event.setSelectedEvent((Event) null);
    }

    private static Field staticField(Class<?> cls, String name) throws NoSuchFieldException
    {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Does what the system does to an activity once it has finished: pause, stop and destroy it
     * (so its receivers are unregistered). Activities left over from an earlier test's application
     * are destroyed too, as that application is gone.
     */
    private static void retireActivities()
    {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities))
        {
            Activity activity = controller.get();
            boolean stale = activity.getApplication() != app();
            if (stale || activity.isFinishing())
            {
                activities.remove(controller);
                try
                {
                    controller.pause().stop().destroy();
                }
                catch (RuntimeException e)
                {
                    if (!stale)
                    {
                        throw e;
                    }
                }
            }
        }
    }

    /** The texts of the shown TextViews (buttons included) under root, in layout order. */
    public static List<String> texts(View root)
    {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
