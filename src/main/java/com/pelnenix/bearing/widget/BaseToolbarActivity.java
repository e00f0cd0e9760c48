/*
 * Sets up the screen's content and bar in onCreate: when the layout named by specifyContentViewId
 * holds @id/toolbar, the window title is turned off before setContentView and that toolbar becomes
 * the support action bar. getResources is routed by getDBContextType, so EVENT screens get a
 * lazily created ResourceProxy, and updateTheme's colour lookups read through it. The bar is
 * recoloured in onCreate, on each onResume and, while resumed, whenever the local broadcast
 * "com.pelnenix.themeUpdated" arrives. The activity attaches itself to ApplicationDelegate in
 * onStart and detaches in onSaveInstanceState and onDestroy.
 */
package com.pelnenix.bearing.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.view.util.CCToolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. It sets the layout named by specifyContentViewId, makes its
 * @id/toolbar the action bar, colours the bar from the theme (again when a new theme arrives),
 * serves the resources of the screen's database context, rebinds CustomAsyncTasks across
 * recreation and tells ExpandSearchDelegates when the search action view opens or closes.
 */
public abstract class BaseToolbarActivity extends ActionBarActivity
{
    /**
     * Told when the menu item R.id.action_search expands or collapses.
     */
    public interface ExpandSearchDelegate
    {
        void onExpandSearchView(MenuItem menuItem);

        void onCollapseSearchView(MenuItem menuItem);
    }

    private Toolbar toolbar;

    /**
     * Mirrors the search item's expand state. It is set by the listener and re-read from the item
     * in onPrepareOptionsMenu.
     */
    private boolean searchViewExpanded;

    /**
     * Created on the first EVENT resource request and closed in onDestroy.
     */
    private ResourceProxy themedResources;

    /**
     * Kept in insertion order without duplicates, because addExpandSearchDelegate checks contains
     * first.
     */
    private final List<ExpandSearchDelegate> expandSearchDelegates = new ArrayList<ExpandSearchDelegate>();

    private final BroadcastReceiver themeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateTheme();
        }
    };

    private final MenuItemCompat.OnActionExpandListener searchExpandListener = new MenuItemCompat.OnActionExpandListener()
    {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item)
        {
            searchViewExpanded = true;
            // Iterating over a copy lets a delegate add or remove delegates during its callback
            // without a ConcurrentModificationException.
            for (ExpandSearchDelegate delegate : new ArrayList<ExpandSearchDelegate>(expandSearchDelegates))
            {
                delegate.onExpandSearchView(item);
            }
            // Returning true lets the action view expand; false would keep it from expanding.
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item)
        {
            searchViewExpanded = false;
            for (ExpandSearchDelegate delegate : new ArrayList<ExpandSearchDelegate>(expandSearchDelegates))
            {
                delegate.onCollapseSearchView(item);
            }
            // Returning true lets the action view collapse.
            return true;
        }
    };

    /**
     * The layout of the screen, or -1 for none.
     */
    protected abstract int specifyContentViewId();

    /**
     * The database whose resources (theme) the screen shows; EVENT unless overridden.
     */
    protected DBContext.DBContextType getDBContextType()
    {
        return DBContext.DBContextType.EVENT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // -1 skips inflation entirely; the subclass then sets its own content and toolbar stays
        // null.
        int layoutId = specifyContentViewId();
        if (layoutId != -1)
        {
            // The layout is inflated before setContentView so its toolbar can be found and the
            // window feature requested first. Android rejects feature requests once content has
            // been set.
            View content = getLayoutInflater().inflate(layoutId, null);
            Toolbar layoutToolbar = (Toolbar) content.findViewById(R.id.toolbar);
            if (layoutToolbar != null)
            {
                // the layout brings its own bar, so the theme's window bar is switched off
                supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            }
            setContentView(content);
            if (layoutToolbar != null)
            {
                setSupportActionBar(layoutToolbar);
                toolbar = layoutToolbar;
            }
        }
        // Runs even without a layout, so the theme's own action bar, if any, is still coloured.
        updateTheme();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        ((ApplicationDelegate) getApplication()).attach(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The receiver is active only while resumed; a theme change made during a pause is picked
        // up by the updateTheme call right after.
        LocalBroadcastManager.getInstance(this).registerReceiver(themeReceiver, new IntentFilter("com.pelnenix.themeUpdated"));
        updateTheme();
    }

    @Override
    protected void onPause()
    {
        // Unregistered before super.onPause, matching the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(themeReceiver);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Detaches here as well as in onDestroy, so detach can run twice for one instance.
        super.onSaveInstanceState(outState);
        ((ApplicationDelegate) getApplication()).detach(this);
    }

    @Override
    protected void onDestroy()
    {
        ((ApplicationDelegate) getApplication()).detach(this);
        // The proxy is closed only if it was ever created.
        if (themedResources != null)
            themedResources.close();
        super.onDestroy();
    }

    @Override
    public Resources getResources()
    {
        // Every getResources() call on this activity goes through the screen's context type, so an
        // EVENT screen's colours are looked up through the proxy.
        return getResources(getDBContextType());
    }

    /**
     * The resources for the given database context.
     */
    public Resources getResources(DBContext.DBContextType contextType)
    {
        // Only EVENT goes through the proxy; APP, for example, gets super.getResources().
        if (contextType != DBContext.DBContextType.EVENT)
            return super.getResources();
        // One proxy is created on first use and reused for the rest of the activity's life.
        if (themedResources == null)
            themedResources = new ResourceProxy(super.getResources());
        return themedResources;
    }

    /**
     * Colours the bar with R.color.nav_bar_text and nav_bar_background as getResources() gives them.
     */
    protected void updateTheme()
    {
        // Both colours are re-read on each call, so a new theme shows as soon as the resources
        // report new values.
        int foreground = getResources().getColor(R.color.nav_bar_text);
        int background = getResources().getColor(R.color.nav_bar_background);
        // A CCToolbar themes itself with both colours. Any other bar only gets the background, and
        // the text colour goes unused.
        if (toolbar instanceof CCToolbar)
        {
            ((CCToolbar) toolbar).updateTheme(this, foreground, background);
        }
        else if (getSupportActionBar() != null)
        {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(background));
        }
    }

    /**
     * The layout's toolbar, null when the theme's action bar is used.
     */
    protected Toolbar getToolbar()
    {
        return toolbar;
    }

    /**
     * Shows the up arrow; tapping it goes back.
     */
    protected void showUpButton()
    {
        setUpButtonShown(true);
    }

    protected void hideUpButton()
    {
        setUpButtonShown(false);
    }

    private void setUpButtonShown(boolean shown)
    {
        // Does nothing when the screen has no support action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(shown);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every home tap is consumed as a back press. A subclass that wants another home action
        // must handle it before calling super.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts the fragment into the container under the tag, replacing what the container shows.
     */
    public void exchangeFragmentByTag(Fragment fragment, String tag, int containerId)
    {
        // commitAllowingStateLoss lets the replace run even after state was saved, but the change
        // may then be lost if the activity is restored from that saved state.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment, tag).commitAllowingStateLoss();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean show = super.onPrepareOptionsMenu(menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null)
        {
            // The listener is re-attached on every prepare because the menu's items can be rebuilt
            // when the menu is invalidated.
            MenuItemCompat.setOnActionExpandListener(searchItem, searchExpandListener);
            // Re-syncs the flag with an item that is already expanded, for example after the menu
            // was rebuilt.
            searchViewExpanded = MenuItemCompat.isActionViewExpanded(searchItem);
        }
        return show;
    }

    public boolean isSearchViewExpanded()
    {
        return searchViewExpanded;
    }

    public void addExpandSearchDelegate(ExpandSearchDelegate delegate)
    {
        // Duplicate adds are ignored, so each delegate is told at most once per expand or
        // collapse.
        if (!expandSearchDelegates.contains(delegate))
        {
            expandSearchDelegates.add(delegate);
        }
    }

    public void removeExpandSearchDelegate(ExpandSearchDelegate delegate)
    {
        // Removing a delegate that was never added does nothing.
        expandSearchDelegates.remove(delegate);
    }
}
