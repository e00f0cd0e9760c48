package com.pelnenix.bearing.client.eventguide.map;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A screen showing one of the event's maps (argument "oid", default the first map) with markers
 * for its locations (argument "locationOids": only those) and a search over them (menu, or
 * argument "search"). The footer names the map; tapping it shows all of its locations again.
 * Subclasses place the markers (MapMarkerManager.Delegate) and name the layout.
 */
public abstract class BaseMapFragment extends Fragment implements MapMarkerManager.Delegate
{
    /**
     * Whether the screen was made again from saved state (after a rotation).
     */
    public static class RotationState
    {
        private final boolean rotated;

        RotationState(boolean rotated)
        {
            this.rotated = rotated;
        }

        public boolean hasRotated()
        {
            return rotated;
        }
    }

    /** Oid of the location whose window is to be opened when its marker is placed. */
    protected String popupLocationOid;
    /** The last search run, repeated when the markers are reloaded. */
    protected String submittedSearchString;
    protected RotationState rotationState;

    private Map map;
    private boolean mapLooked;
    private java.util.Map<String, Object> mapSettings;
    private MapMarkerManager markerManager;

    public abstract int getLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        rotationState = new RotationState(savedInstanceState != null);
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args != null)
        {
            popupLocationOid = args.getString("popup_location");
            submittedSearchString = args.getString(CCMapConstants.ARG_SEARCH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        TextView footer = (TextView) view.findViewById(R.id.cc_event_map_footer_location);
        if (footer != null && getTheMap() != null)
        {
            footer.setText(getTheMap().getName());
            footer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    submittedSearchString = null;
                    markerManager = new MapMarkerManager(BaseMapFragment.this, getMapOid(), new ArrayList<String>());
                    markerManager.reload();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(CCMapConstants.ARG_SEARCH, submittedSearchString);
    }

    /**
     * @return the map shown: the argument's, else the event's first one; null when there is none
     */
    protected Map getTheMap()
    {
        if (!mapLooked)
        {
            mapLooked = true;
            String oid = getArguments() == null ? null : getArguments().getString(CCMapConstants.ARG_MAP_OID);
            if (oid != null)
            {
                map = SyncObject.findFirstByOid(Map.class, oid);
            }
            else
            {
                List<Map> maps = SyncObject.findByCriteria(Map.class, null, "sequence_number");
                map = maps.isEmpty() ? null : maps.get(0);
            }
        }
        return map;
    }

    protected String getMapOid()
    {
        return getTheMap() == null ? null : getTheMap().getOid();
    }

    /**
     * @return the event's map settings (event settings named "map.*"), values as text
     */
    protected java.util.Map<String, Object> getMapSettings()
    {
        if (mapSettings == null)
        {
            mapSettings = new HashMap<>();
            for (ContentValues row : StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(DBContext.DBContextType.EVENT,
                    "SELECT attribute_name, attribute_value FROM event_settings WHERE attribute_name LIKE ?", new String[]{"map.%"}))
            {
                mapSettings.put(row.getAsString("attribute_name"), row.getAsString("attribute_value"));
            }
        }
        return mapSettings;
    }

    /**
     * @return the oids of the locations the screen was opened for (empty: all)
     */
    protected List<String> getPrimaryLocationOids()
    {
        String oids = getArguments() == null ? null : getArguments().getString(CCMapConstants.ARG_LOCATION_OIDS);
        return TextUtils.isEmpty(oids) ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(oids.split(",")));
    }

    protected boolean isSearchingOrHasSpecifiedLocation()
    {
        return !TextUtils.isEmpty(submittedSearchString) || !getPrimaryLocationOids().isEmpty();
    }

    /**
     * Runs the bundle's search, if it has one.
     *
     * @return whether a search was started
     */
    protected boolean doSearch(Bundle bundle)
    {
        String text = bundle == null ? null : bundle.getString(CCMapConstants.ARG_SEARCH);
        if (TextUtils.isEmpty(text) || getMapOid() == null)
        {
            return false;
        }
        submittedSearchString = text;
        getMapMarkerManager().search(text);
        return true;
    }

    protected MapMarkerManager getMapMarkerManager()
    {
        if (markerManager == null)
        {
            markerManager = new MapMarkerManager(this, getMapOid(), getPrimaryLocationOids());
        }
        return markerManager;
    }

    protected void onBackPressed()
    {
        if (getActivity() != null)
        {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        if (getTheMap() == null)
        {
            return;
        }
        inflater.inflate(R.menu.map_fragment, menu);
        final MenuItem item = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                Bundle bundle = new Bundle();
                bundle.putString(CCMapConstants.ARG_SEARCH, query.trim());
                doSearch(bundle);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }
}
