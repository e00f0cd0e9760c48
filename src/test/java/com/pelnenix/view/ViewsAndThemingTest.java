/*
 * Drives the app's custom views inside a real guide activity opened for HUBEV01, so they pick up
 * that event's theme from its database. The expandable description and the person section are
 * inflated without a parent and measured by hand. One test corrupts a theme row and sends the
 * app's theme-update broadcast, then lets AppHost.settle run the main looper so the receiver
 * reloads the theme before the colours are read back.
 */
package com.pelnenix.view;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Views and theming: a long description expands and collapses, toggle buttons show their
 * state, and the guide's views take the event's theme colours; short texts do not expand, a bad theme
 * colour falls back to the app's, and themed button states follow the selection.
 */
public class ViewsAndThemingTest extends AppTest
{
    @Test
    public void shortTextsStayAsTheyAreBadThemeColoursFallBackAndThemedStatesFollowSelection()
    {
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        // Inflated with no parent, so the view is measured directly below rather than laid out on
        // screen.
        ExpandableTextView description = (ExpandableTextView) LayoutInflater.from(guide).inflate(R.layout.session_detail_description_expandable, null);
        description.setExpandableData(new ExpandableText("Line 1\nLine 2\nLine 3\nLine 4\nLine 5"));
        // The width is fixed at 1080 px and the height is unbounded, so the five short lines fit
        // without wrapping.
        description.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Five lines stay whole with no toggle shown, whereas the seven-line text in the other
        // test is cut to five.
        assertEquals(View.GONE, description.findViewById(R.id.view_session_detail_show_more).getVisibility());
        assertEquals(Integer.MAX_VALUE, description.getTextView().getMaxLines());

        ContentValues bad = new ContentValues();
        bad.put("value", "teal-ish");
        // Writes an unparseable colour into the event database's row for nav_bar_text.
        StorageManager.getInstance().getDatabaseQueryHelper().update(new DBContext.EventDb("HUBEV01"), "theme_resources", bad,
                "resource_name = ?", new String[] {"nav_bar_text"});
        // The theme-update broadcast makes the guide reload its theme, and settle lets the main
        // looper deliver it.
        LocalBroadcastManager.getInstance(guide).sendBroadcast(new Intent("com.pelnenix.themeUpdated"));
        AppHost.settle();
        // The unreadable colour falls back to the app's own value for the same resource.
        assertEquals(guide.getResources(DBContextType.APP).getColor(R.color.nav_bar_text), guide.getResources().getColor(R.color.nav_bar_text));
        // Only the bad entry falls back; the event's other colours stay in force.
        assertEquals(Color.parseColor("#0B6E4F"), guide.getResources().getColor(R.color.nav_bar_background));

        SparseArray<Integer> states = new SparseArray<>();
        states.put(StyleConstants.STATE_SELECTED, R.drawable.house_icon);
        states.put(StyleConstants.STATE_UNSELECTED, R.drawable.pre_load);
        StateListDrawable button = (StateListDrawable) StyleManager.loadThemedStates(new StyledImageView(guide), states);
        // The drawable picked for the selected state.
        Drawable selected = button.getStateDrawable(button.findStateDrawableIndex(new int[] {android.R.attr.state_selected}));
        // Pressed resolves to the same drawable as selected.
        assertSame(selected, button.getStateDrawable(button.findStateDrawableIndex(new int[] {android.R.attr.state_pressed})));
        // An empty state set matches the unselected entry, which is a different drawable.
        assertNotSame(selected, button.getStateDrawable(button.findStateDrawableIndex(new int[] {})));
    }

    @Test
    public void viewsExpandToggleAndTakeTheEventsTheme()
    {
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        // The toolbar takes the event's background colour instead of the app default.
        assertEquals(Color.parseColor("#0B6E4F"), ((ColorDrawable) guide.findViewById(R.id.toolbar).getBackground()).getColor());
        // The attributes name app colour resources, which StyledTextView resolves through the
        // event theme, giving the two event colours checked below.
        StyledTextView label = new StyledTextView(guide, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.styledTextColor, "@color/nav_bar_text").addAttribute(R.attr.styledBackground, "@color/nav_bar_background").build());
        assertEquals(Color.parseColor("#FFFDE7"), label.getCurrentTextColor());
        assertEquals(Color.parseColor("#0B6E4F"), ((ColorDrawable) label.getBackground()).getColor());

        ExpandableTextView description = (ExpandableTextView) LayoutInflater.from(guide).inflate(R.layout.session_detail_description_expandable, null);
        // Seven lines, the last holding an in-app link, is longer than the five shown when
        // collapsed.
        ExpandableText text = new ExpandableText("Line 1\nLine 2\nLine 3\nLine 4\nLine 5\nLine 6\nLine 7 nx://sessionDetail?oid=HA2");
        description.setExpandableData(text);
        description.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        TextView more = description.findViewById(R.id.view_session_detail_show_more);
        assertEquals("Show more", more.getText().toString());
        assertEquals(5, description.getTextView().getMaxLines());
        more.performClick();
        // Runs the work the click posted, any animation included, for half a second of looper
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The click flips the shared ExpandableText model, not only the view.
        assertFalse(text.isCollapsed());
        assertEquals("Show less", more.getText().toString());
        assertEquals(Integer.MAX_VALUE, description.getTextView().getMaxLines());

        View section = LayoutInflater.from(guide).inflate(R.layout.view_person_detail_main_section, null);
        CustomToggleButton bookmark = section.findViewById(R.id.view_person_detail_buttonbar_bookmark);
        bookmark.setCheckedState(true);
        assertTrue(bookmark.isSelected());
        // Index 1 is the top compound drawable, which is tinted with the theme's
        // list_section_header_base colour.
        assertEquals(new PorterDuffColorFilter(guide.getResources().getColor(R.color.list_section_header_base), PorterDuff.Mode.SRC_ATOP),
                bookmark.getCompoundDrawables()[1].getColorFilter());
        bookmark.setCheckedState(false);
        // Unchecking clears the selection that drives the themed icon.
        assertFalse(bookmark.isSelected());
    }
}
