package com.pelnenix.bearing.client.eventguide.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.model.Event;

/**
 * Carries a screen's active event through intents and saved state (extra
 * "com.pelnenix.activeEvent"), and finds it for the screen's fragments and views.
 */
public final class ActiveEventHelper
{
    private static final String KEY_ACTIVE_EVENT = "com.pelnenix.activeEvent";

    /**
     * A screen that holds an active event.
     */
    public interface IActiveEventContext
    {
        Event getActiveEvent();

        void setActiveEvent(Event event);
    }

    private ActiveEventHelper()
    {
    }

    /**
     * Sets the screen's event from its saved state, else from its intent, else the selected event,
     * and makes it the selected event.
     */
    public static void initActiveEvent(Bundle savedInstanceState, Intent intent, IActiveEventContext context)
    {
        Event event = null;
        if (savedInstanceState != null)
        {
            event = savedInstanceState.getParcelable(KEY_ACTIVE_EVENT);
        }
        if (event == null && intent != null)
        {
            event = intent.getParcelableExtra(KEY_ACTIVE_EVENT);
        }
        if (event == null)
        {
            event = Event.getSelectedEvent();
        }
        if (event != null && !event.getOid().equals(Event.getSelectedEventOid()))
        {
            Event.setSelectedEvent(event);
        }
        context.setActiveEvent(event);
    }

    public static void saveActiveEvent(Bundle outState, IActiveEventContext context)
    {
        outState.putParcelable(KEY_ACTIVE_EVENT, context.getActiveEvent());
    }

    /**
     * The event of the screen this context belongs to, or the selected event when it holds none.
     */
    public static Event getActiveEvent(Context context)
    {
        Event event = null;
        if (context instanceof IActiveEventContext)
        {
            event = ((IActiveEventContext) context).getActiveEvent();
        }
        return event != null ? event : Event.getSelectedEvent();
    }

    public static Event getActiveEvent(Fragment fragment)
    {
        return getActiveEvent(fragment.getActivity());
    }

    /**
     * Puts the context's active event into the bundle, for the next screen's intent.
     */
    public static Bundle bundleActiveEvent(Context context, Bundle bundle)
    {
        bundle.putParcelable(KEY_ACTIVE_EVENT, getActiveEvent(context));
        return bundle;
    }
}
