/*
 * Adds a start-edge navigation drawer to screens whose layout has @id/drawer_layout. Without that
 * view, drawerToggle and badgeArrow stay null and every drawer method does nothing. onCreate
 * builds an ActionBarDrawerToggle bound to getToolbar() that forwards open and close to the
 * abstract hooks, and on badgeable screens it swaps in BadgeArrowDrawable. While the screen is
 * resumed, a Notification state observer keeps the badge in step with the unread count.
 * Configuration changes, option item taps and the post-create sync are forwarded to the toggle.
 */
package com.pelnenix.bearing.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.view.MenuItem;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.util.BadgeCounter;

import java.util.Observable;
import java.util.Observer;

/**
 * A screen with a side drawer (@id/drawer_layout, panel at the start edge). The toolbar's
 * button opens it; subclasses hear about opening and closing through onDrawerOpen/onDrawerClose.
 * On a badgeable screen the button shows how many of the event's notifications are unread.
 */
public abstract class BaseDrawerActivity extends AViewController
{
    private DrawerLayout drawerLayout;

    /**
     * Created only together with drawerLayout, and null otherwise.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Non-null only when a drawer exists and isBadgeable() returned true at creation. onResume and
     * onPause use that to decide whether to observe notifications, and updateBadge relies on it.
     */
    private BadgeArrowDrawable badgeArrow;

    /**
     * The change is posted with runOnUiThread so the drawable is always updated on the UI thread,
     * whichever thread the Observable notifies from.
     */
    private final Observer notificationStateObserver = new Observer()
    {
        @Override
        public void update(Observable observable, Object data)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    updateBadge();
                }
            });
        }
    };

    protected abstract void onDrawerOpen();

    protected abstract void onDrawerClose();

    /**
     * Whether the drawer button shows the unread notification count.
     */
    protected boolean isBadgeable()
    {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null)
        {
            // Passing the toolbar makes its navigation button open and close the drawer. The two
            // strings describe the open and closed states for accessibility.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, getToolbar(), R.string.app_drawer_open, R.string.app_drawer_close)
            {
                @Override
                public void onDrawerOpened(View drawerView)
                {
                    // super runs first so the toggle settles its indicator before the subclass
                    // hook runs.
                    super.onDrawerOpened(drawerView);
                    onDrawerOpen();
                }

                @Override
                public void onDrawerClosed(View drawerView)
                {
                    super.onDrawerClosed(drawerView);
                    onDrawerClose();
                }
            };
            // isBadgeable is read only once, here; changing its answer later has no effect on a
            // screen that already exists.
            if (isBadgeable())
            {
                // The action bar's themed context gives the arrow the bar's theme. The activity is
                // used instead when there is no support action bar.
                badgeArrow = new BadgeArrowDrawable(getSupportActionBar() != null ? getSupportActionBar().getThemedContext() : this);
                drawerToggle.setDrawerArrowDrawable(badgeArrow);
            }
            // Without this listener the arrow would not follow the drawer's slide, and the open
            // and close hooks would never be called.
            drawerLayout.addDrawerListener(drawerToggle);
            showDrawerButton();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null)
        {
            // Syncs after the framework has restored state, so the indicator matches a drawer that
            // was open before recreation.
            drawerToggle.syncState();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (badgeArrow != null)
        {
            // Registers first and then updates at once, so the badge picks up any count change
            // that happened while the screen was paused.
            Notification.registerStateChangeObserver(notificationStateObserver);
            updateBadge();
        }
    }

    @Override
    protected void onPause()
    {
        if (badgeArrow != null)
        {
            // Paired with the registration in onResume, so the observer is active only while the
            // screen is resumed.
            Notification.unregisterStateChangeObserver(notificationStateObserver);
        }
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null)
        {
            // Lets the toggle redraw its indicator for the new configuration.
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toggle consumes the home tap and flips the drawer while its indicator is enabled.
        // Otherwise the tap falls through to the superclass.
        return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    /**
     * Shows the drawer button (instead of an up arrow) on the bar.
     */
    public void showDrawerButton()
    {
        if (drawerToggle != null)
        {
            if (getSupportActionBar() != null)
            {
                // Makes the home slot visible; the enabled drawer indicator then draws the drawer
                // icon there instead of an up arrow.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.syncState();
        }
    }

    public boolean isDrawerOpen()
    {
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void openDrawer()
    {
        if (drawerLayout != null)
        {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public void closeDrawer()
    {
        if (drawerLayout != null)
        {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    protected boolean isTablet()
    {
        return ApplicationDelegate.isTablet();
    }

    private void updateBadge()
    {
        // Called only when badgeArrow is non-null. If getCountString returns null, draw skips the
        // badge.
        badgeArrow.setBadgeText(BadgeCounter.getCountString(Notification.NotificationState.UNREAD.getCount()));
    }

    /**
     * The drawer arrow with a count in a red circle at its top right.
     */
    private static class BadgeArrowDrawable extends DrawerArrowDrawable
    {
        private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private String badgeText;

        BadgeArrowDrawable(Context context)
        {
            super(context);
            circlePaint.setColor(Color.RED);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setFakeBoldText(true);
        }

        void setBadgeText(String text)
        {
            badgeText = text;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas)
        {
            super.draw(canvas);
            if (badgeText != null)
            {
                Rect bounds = getBounds();
                // For bounds 48 px high the radius is 16, so the circle is centred at (right − 16,
                // top + 16) and touches the top and right edges.
                float radius = bounds.height() / 3f;
                float x = bounds.right - radius;
                float y = bounds.top + radius;
                canvas.drawCircle(x, y, radius, circlePaint);
                // Three or more characters shrink the text: with a radius of 16 the size is 14.4
                // instead of 20.8.
                textPaint.setTextSize(radius * (badgeText.length() > 2 ? 0.9f : 1.3f));
                // Ascent is negative, so subtracting half of descent + ascent moves the baseline
                // down to centre the glyphs on y. Align.CENTER already centres them on x.
                canvas.drawText(badgeText, x, y - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
            }
        }
    }
}
