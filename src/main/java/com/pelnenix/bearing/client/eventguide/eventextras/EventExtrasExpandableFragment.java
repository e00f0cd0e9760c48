/*
 * Builds the event guide's side navigation as one ListView. It shows the event's extras rows, then
 * one account row, then the settings entries while the account row is expanded. onStart, and later
 * any user broadcast, reload the settings model and start a background load of a new extras model;
 * when that load ends, rows is rebuilt from both models and RowAdapter is notified. Tapping the
 * account row toggles settingsExpanded, which survives recreation through the saved-state bundle.
 * A settings entry is handed to a MenuItemSelectionHandler over the host activity, and an extra
 * with an "nxurl" is handed to the host's navigateToLaunchItem, so the host must implement both
 * interfaces or the casts fail.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.widget.MenuItemSelectionHandler;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The event guide's side navigation: the event's launch items and the user's own items
 * (EventExtrasModel), then an account row that expands to the user's settings and actions
 * (SideNavSettingsModel). Its host is a guide screen (NavigationDrawerCallbacks and
 * MenuItemSelectionActions). On tablets the extras rows come from EventExtrasTabletAdapter.
 */
public class EventExtrasExpandableFragment extends Fragment
{
    /**
     * A unique marker for the account row; it is told apart by identity, so no model item can
     * equal it.
     */
    private static final Object SETTINGS_ROW = new Object();

    /**
     * Stays null until the first background load finishes, and rebuildRows copes with that by
     * showing only the account row.
     */
    private EventExtrasModel extrasModel;
    private SideNavSettingsModel settingsModel;
    private boolean settingsExpanded;
    /**
     * The flat list that RowAdapter and the click listener both index. Its extras come first, so a
     * position below extrasModel.getCount() is also that item's position in the model.
     */
    private final List<Object> rows = new ArrayList<>();
    private final RowAdapter adapter = new RowAdapter();
    /** On tablets the extras rows are the tablet adapter's (tinted launch icons). */
    private EventExtrasTabletAdapter tabletAdapter;

    /**
     * Registered only between onStart and onStop; a change of user or of its data rebuilds both
     * the settings entries and the extras.
     */
    private final BroadcastReceiver userReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            settingsModel.reload();
            loadExtras();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        settingsModel = new SideNavSettingsModel(false);
        // The expanded state comes from the saved bundle, so after recreation the settings entries
        // reappear without a tap.
        settingsExpanded = savedInstanceState != null && savedInstanceState.getBoolean("settingsExpanded");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ListView list = new ListView(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position is an index into rows, which RowAdapter shows one-for-one.
                onRowClick(rows.get(position));
            }
        });
        return list;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        IntentFilter filter = new IntentFilter("com.pelnenix.userUpdated");
        filter.addAction("com.pelnenix.userChanged");
        // Registering here, and not in onCreate, pairs with the unregister in onStop, so no
        // broadcast arrives while the fragment is stopped.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(userReceiver, filter);
        settingsModel.reload();
        loadExtras();
    }

    @Override
    public void onStop()
    {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(userReceiver);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("settingsExpanded", settingsExpanded);
    }

    /**
     * Back to the collapsed navigation, rebuilt for the current user.
     */
    public void returnDefaultView()
    {
        settingsExpanded = false;
        settingsModel.reload();
        // loadExtras passes getActivity() to the new model, and that is null while the fragment is
        // detached.
        if (isAdded())
        {
            loadExtras();
        }
    }

    public void hideDiagnosticTool()
    {
        // Only does the reload and rebuild when the tool was shown, so a call while it's hidden
        // changes nothing.
        if (settingsModel.getRevealDiagnosticTool())
        {
            settingsModel.setRevealDiagnosticTool(false);
            settingsModel.reload();
            rebuildRows();
        }
    }

    /**
     * The launch items are read from the event database off the main thread.
     */
    private void loadExtras()
    {
        // Each call builds a fresh model instead of reloading the current one, so the rows go on
        // showing the old model until the new one is ready.
        final EventExtrasModel model = new EventExtrasModel(getActivity(), ApplicationDelegate.isTablet(), null);
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                model.loadWithMore(true);
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                // The swap and rebuild run on the main thread, which is where the adapter and rows
                // are read.
                extrasModel = model;
                rebuildRows();
            }
        }.execute();
    }

    private void rebuildRows()
    {
        rows.clear();
        // A tablet adapter is built anew for each new model, since it is bound to that model;
        // phones and an empty model leave it null.
        tabletAdapter = extrasModel != null && ApplicationDelegate.isTablet() ? new EventExtrasTabletAdapter(getActivity(), extrasModel,
                new String[]{"title"}, new int[]{R.id.list_item_title}, new ImageBinder(R.id.list_item_async_image)
        {
            @Override
            public ILoadable getLoadable(Object item)
            {
                // A tablet item without "res_id" gets no loadable, so its image view is left
                // without an image.
                return ((JSONObject) item).has("res_id") ? new ResLoadable(((JSONObject) item).optInt("res_id")) : null;
            }
        }) : null;
        if (extrasModel != null)
        {
            for (int i = 0; i < extrasModel.getCount(); i++)
            {
                Object item = extrasModel.getItem(i);
                // The model's "home_header" placeholder is replaced by its home button item, so it
                // becomes a clickable row instead of a section header. Any other string stays a
                // header.
                rows.add("home_header".equals(item) ? extrasModel.getHomeButtonItem() : item);
            }
        }
        // The account row always follows the extras, even when there are no extras, so the list is
        // never empty.
        rows.add(SETTINGS_ROW);
        if (settingsExpanded)
        {
            rows.addAll(settingsModel);
        }
        adapter.notifyDataSetChanged();
    }

    private void onRowClick(Object row)
    {
        if (row == SETTINGS_ROW)
        {
            // Toggling rebuilds the rows only; the settings model isn't reloaded here.
            settingsExpanded = !settingsExpanded;
            rebuildRows();
        }
        else if (row instanceof SideNavSettingsModel.SideNavSetting)
        {
            new MenuItemSelectionHandler((MenuItemSelectionHandler.MenuItemSelectionActions) getActivity())
                    .handleMenuItemSelection(((SideNavSettingsModel.SideNavSetting) row).getAction());
        }
        else if (row instanceof JSONObject)
        {
            JSONObject item = (JSONObject) row;
            // Items without "nxurl" do nothing when tapped.
            Object url = item.opt("nxurl");
            if (url != null)
            {
                // Only items flagged "launch_item" are matched back to a LaunchItem by oid; for
                // the others the host gets null.
                LaunchItem launchItem = item.optBoolean("launch_item") ? extrasModel.getLaunchItem(item.optString("oid")) : null;
                ((DrawerNavigationHelper.NavigationDrawerCallbacks) getActivity()).navigateToLaunchItem(url.toString(), launchItem);
            }
        }
    }

    private class RowAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return rows.size();
        }

        @Override
        public Object getItem(int position)
        {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getViewTypeCount()
        {
            // Three types: section headers, ordinary rows and tablet extras, so a recycled view is
            // always of the same kind as the row it is given to.
            return 3;
        }

        @Override
        public int getItemViewType(int position)
        {
            return rows.get(position) instanceof String ? 0 : isTabletExtra(position) ? 2 : 1;
        }

        private boolean isTabletExtra(int position)
        {
            // The position check keeps the account and settings rows, which follow the extras,
            // from being drawn by the tablet adapter.
            return tabletAdapter != null && position < extrasModel.getCount() && rows.get(position) instanceof JSONObject;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Headers can't be tapped, so onRowClick never gets a string.
            return !(rows.get(position) instanceof String);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Object row = rows.get(position);
            if (isTabletExtra(position))
            {
                // The same position works for the tablet adapter, because extras sit at the head
                // of rows in model order.
                return tabletAdapter.getView(position, convertView, parent);
            }
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (row instanceof String)
            {
                // A header's recycled view is always a header, because the view type keeps it
                // apart from the rows.
                TextView header = (TextView) (convertView != null ? convertView : inflater.inflate(R.layout.flow_side_nav_header, parent, false));
                header.setText((String) row);
                return header;
            }
            View view = convertView != null ? convertView : inflater.inflate(R.layout.flow_side_nav_row, parent, false);
            TextView title = (TextView) view.findViewById(R.id.flow_side_nav_title);
            LoadableImageView icon = (LoadableImageView) view.findViewById(R.id.flow_side_nav_icon);
            // The icon is cleared and hidden first, so a recycled row doesn't keep the image of
            // the row it showed before.
            icon.setLoadable(null);
            icon.setVisibility(View.GONE);
            if (row == SETTINGS_ROW)
            {
                // Signed in, the account row shows the user's display name; otherwise it shows the
                // settings title.
                title.setText(AuthenticationHelper.isAuthenticated() ? User.getInstance().displayName() : getString(com.pelnenix.bearing.R.string.cc_settings));
            }
            else if (row instanceof SideNavSettingsModel.SideNavSetting)
            {
                title.setText(((SideNavSettingsModel.SideNavSetting) row).getTitle());
            }
            else
            {
                JSONObject item = (JSONObject) row;
                title.setText(item.optString("title"));
                // "image_name" wins over "res_id" when both are present; "ic_default" is passed to
                // LaunchItem.getLoadable alongside the name.
                if (item.has("image_name"))
                {
                    icon.setLoadable(LaunchItem.getLoadable(item.optString("image_name"), "ic_default", getResources()));
                    icon.setVisibility(View.VISIBLE);
                }
                else if (item.has("res_id"))
                {
                    icon.setLoadable(new ResLoadable(item.optInt("res_id")));
                    icon.setVisibility(View.VISIBLE);
                }
            }
            return view;
        }
    }
}
