/*
 * Opens the Social Wall of event HUBEV01 and checks the slider above it. The slider must have five
 * pages: a status card, then one card per coming session. It must move by itself to the first
 * session, and a tap on that card must start the session's detail screen.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.EventGuideFixture;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The smart content slider above the activity feed: a status card, then a card per
 * coming session; once loaded it says so and slides to the first session, which a tap opens.
 */
public class SmartContentSliderTest extends AppTest
{
    @Test
    public void sliderShowsTheComingSessions() throws Exception
    {
        GuideActivity guide = EventGuideFixture.openGuide("HUBEV01");
        EventGuideFixture.tapLaunchButton(guide, "Social Wall");
        ViewPager slider = (ViewPager) guide.findViewById(R.id.slider);
        assertEquals(5, slider.getAdapter().getCount());

        // The slider advances on its own once loaded; the wait allows up to 8 seconds for it.
        AppHost.waitFor("the slider moves to the first session", () -> slider.getCurrentItem() == 1, 8000);
        // instantiateItem returns the fragment already created for a position, so each card's view
        // can be read.
        SmartContentSliderItemFragment status = (SmartContentSliderItemFragment) slider.getAdapter().instantiateItem(slider, 0);
        assertTrue(AppHost.texts(status.getView()).contains("Swipe to see what's on."));
        SmartContentSliderItemFragment first = (SmartContentSliderItemFragment) slider.getAdapter().instantiateItem(slider, 1);
        assertEquals(Arrays.asList("Up Next", "Welcome to Harbor Summit", "Mon, Sep 8, 9:00 AM - 9:45 AM", "Main Stage"),
                AppHost.texts(first.getView()));

        first.getView().performClick();
        // The tap starts an intent whose URI host is detail and whose oid extra names session HA1.
        Intent detail = shadowOf(guide).getNextStartedActivity();
        assertEquals("detail", detail.getData().getHost());
        assertEquals("HA1", detail.getStringExtra("oid"));
    }
}
