package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.util.SafeLinkMovementMethod;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Shows a description (plain text or HTML) in a text view with clickable links: web and e-mail
 * addresses, phone numbers, and the guide's nx:// links, which are opened with the app's own URL
 * scheme so they reach the app's screens.
 */
public final class NXLinkify
{
    private static final Pattern NX_LINK = Pattern.compile("\\bnx://[^\\s<>\"]+");
    private static final Pattern HTML_TAG = Pattern.compile("<[a-zA-Z/][^>]*>");

    private NXLinkify()
    {
    }

    public static void setDescription(String description, TextView textView, Context context)
    {
        String text = description == null ? "" : description;
        Spannable spannable = new SpannableString(HTML_TAG.matcher(text).find() ? Html.fromHtml(text) : text);
        if (spannable.getSpans(0, spannable.length(), URLSpan.class).length == 0)
        {
            Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        }
        Linkify.addLinks(spannable, NX_LINK, null);

        String scheme = context.getString(R.string.cc_url_scheme).toLowerCase(Locale.US);
        for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class))
        {
            if (span.getURL().startsWith("nx://"))
            {
                int start = spannable.getSpanStart(span);
                int end = spannable.getSpanEnd(span);
                spannable.removeSpan(span);
                spannable.setSpan(new URLSpan(scheme + span.getURL().substring(2)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(spannable);
        textView.setMovementMethod(new SafeLinkMovementMethod());
    }
}
