/*
 * Replaces each URLSpan in a text view's text with a private clickable span. On a tap, the span
 * logs the URL to AnalyticsEngine and then routes it. In a GuideActivity it goes through
 * DrawerNavigationHelper; otherwise an IntentBuilder intent is started from the stored context.
 */
package com.pelnenix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 * Text view helpers.
 */
public final class TextViewUtility
{
    private TextViewUtility()
    {
    }

    /**
     * Makes the links of the text view (as Linkify left them) open through the app: in a guide
     * screen the way the guide opens links (nx, web, e-mail, phone), elsewhere the app that takes
     * the link. Each tap is logged for the context.
     */
    public static void setNavigatorForLinks(TextView textView, Context context, TrackedParameterContext trackedContext)
    {
        CharSequence text = textView.getText();
        // Text that is not Spannable is copied into a SpannableString so its spans can be swapped.
        // The copy reaches the view only through the setText call below.
        Spannable spannable = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
        for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class))
        {
            // Start, end and flags are read before removeSpan, because a removed span reports -1
            // positions. The replacement keeps the original range and flags.
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            int flags = spannable.getSpanFlags(span);
            spannable.removeSpan(span);
            spannable.setSpan(new NavigatorSpan(span.getURL(), context, trackedContext), start, end, flags);
        }
        // Sets the edited spannable back on the view; for a copied text this is the only way the
        // new spans are shown.
        textView.setText(spannable);
    }

    private static class NavigatorSpan extends ClickableSpan
    {
        private final String url;
        private final Context context;
        private final TrackedParameterContext trackedContext;

        NavigatorSpan(String url, Context context, TrackedParameterContext trackedContext)
        {
            this.url = url;
            this.context = context;
            this.trackedContext = trackedContext;
        }

        @Override
        public void onClick(View widget)
        {
            // The tap is logged before navigation, so it is recorded even when no intent is built.
            AnalyticsEngine.logExternalWebPageMetrics(trackedContext, url);
            if (context instanceof GuideActivity)
            {
                DrawerNavigationHelper.open(url, (GuideActivity) context, null);
                return;
            }
            Intent intent = new IntentBuilder().buildIntentFromUrl(context, url);
            // When IntentBuilder returns null, the tap does nothing beyond the logging.
            if (intent != null)
            {
                if (!(context instanceof Activity))
                {
                    // Starting an activity from a non-Activity context, such as the application
                    // context, requires FLAG_ACTIVITY_NEW_TASK; without it, startActivity throws.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        }
    }
}
