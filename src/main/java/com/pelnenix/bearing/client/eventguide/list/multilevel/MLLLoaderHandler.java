/*
 * Supplies the loader, list model and list adapter for one level of a multi-level guide list. The
 * constructor copies the intent extras into bindVariables, and bundleToMap turns them into the
 * parameters of a JavaScriptListQueryCursorModel built from the list template. onCreateLoader
 * hands that model to a PagedListLoader, and getAdapter wraps a highlight adapter in a paged,
 * sectioned adapter. Both the model and the loader ID come from the bind variables, and only the
 * bind variables are written to a parcel. A handler rebuilt from a parcel therefore has no model
 * until generateModel is called.
 */
package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.widget.ListAdapter;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.list.PagedListAdapter;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseLoaderHandler;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseModelLoader;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.list.HighlightListAdapter;
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.controller.list.binder.RemoteImageBinder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.provider.LocalLoadableProvider;
import com.pelnenix.bearing.client.util.resource.provider.RemoteLoadableProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.HashMap;

public class MLLLoaderHandler extends BaseLoaderHandler
    {
    private static final String TAG = MLLLoaderHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_LIST;

    /**
     * Private copy of the intent extras, read by bundleToMap and getLoaderID; it is the only state
     * written to a parcel.
     */
    private Bundle bindVariables;
    /**
     * Cached adapter chain returned by getAdapter: the outer PagedListAdapter, not the inner
     * HighlightListAdapter.
     */
    private ListAdapter adapter;
    /**
     * Query model passed to each PagedListLoader; restoreLoader may replace it with the loader's
     * paging model.
     */
    private JavaScriptListQueryCursorModel model;

    public MLLLoaderHandler( Context context,
                             FTSCallback fragment, Bundle intentExtras, ListTemplate listTemplate )
        {
        this(context, fragment, intentExtras, listTemplate, false);
        }

    public MLLLoaderHandler( Context context,
                             FTSCallback fragment, Bundle intentExtras, ListTemplate listTemplate, boolean isOptimumRender )
        {
        super(context, fragment);
        // Copying the extras keeps later changes to the caller's bundle out of the bind variables.
        // A null bundle becomes an empty one, so bundleToMap and getLoaderID never see null.
        this.bindVariables = intentExtras != null ? new Bundle(intentExtras) : new Bundle();

        // Without a template the model stays null, so getTableName, getListTitle and getAdapter
        // return null until generateModel is called.
        if( listTemplate != null )
            {
            generateModel( listTemplate, isOptimumRender );
            }
        }

    public String getTableName()
        {
        return getModel() != null ? getModel().getTableName() : null;
        }

    public String getListTitle()
        {
        return getModel() != null ? getModel().getListTitle() : null;
        }

    public JavaScriptListQueryCursorModel getModel()
        {
        return model;
        }

    public void generateModel( ListTemplate listTemplate, boolean isOptimumRender )
        {
        // An existing model is kept unless isOptimumRender forces a rebuild; a new model reads the
        // bind variables as they stand at this call.
        if( model == null || isOptimumRender )
            {
            this.model = new JavaScriptListQueryCursorModel( listTemplate, bundleToMap() );
            }
        }

    public ListAdapter getAdapter( FragmentActivity activity, boolean isOptimumRender )
        {
        // The adapter chain is built once and then reused, and isOptimumRender forces a rebuild.
        // With no model nothing is built, and the cached adapter, possibly null, is returned.
        if( (adapter == null || isOptimumRender) && getModel() != null )
            {
            ImageBinder binder =
                new RemoteImageBinder( R.id.list_item_async_image, "assetPath", "assetUrl" );

            int layoutID = R.layout.list_item_guide_left_image;
            int highlightLayoutID = R.layout.list_item_guide_left_image_highlight;

            // Lists whose model reports no assets use the layouts without an image slot.
            if( !getModel().hasAssets() )
                {
                layoutID = R.layout.list_item_guide_no_image;
                highlightLayoutID = R.layout.list_item_guide_no_image_highlight;
                }

            // This is the parent adapter that gets wrapped with other adapters to add features
            JSONListAdapter adapter =
                new HighlightListAdapter( activity, null, layoutID, highlightLayoutID,
                                          new String[] {"title", "subtitle"},
                                          new int[] {R.id.list_item_title, R.id.list_item_subtitle},
                                          binder );

            ListBitmapHandler handler =
                    new ListBitmapHandler( new ResLoadable( com.pelnenix.bearing.R.drawable.ic_default ));

            // The activity must be an AViewController or these casts throw ClassCastException; the
            // local provider reuses that activity's shared bitmap cache.
            handler.addProvider(new LocalLoadableProvider( (AViewController) activity, ((AViewController) activity).getSharedBitmapsCache() ));
            handler.addProvider(new RemoteLoadableProvider( activity ));

            adapter.setBitmapHandler( handler );

            // Favoriting is on only when the cursor's list params hold cellFavoriting as the
            // Integer 1 or the String "1". Any other value, a missing key or a missing cursor
            // leaves the adapter without a bookmark helper.
            if( getModel().getJavaScriptQueryCursor() != null &&
                getModel().getJavaScriptQueryCursor().getListParams().get( "cellFavoriting" ) != null &&
                ( getModel().getJavaScriptQueryCursor().getListParams().get( "cellFavoriting" ).equals( 1 ) ||
                  getModel().getJavaScriptQueryCursor().getListParams().get( "cellFavoriting" ).equals( "1" ) ) )
                {
                BookmarkHelper bookmarkHelper =
                    new BookmarkHelper( activity, getModel().getTableName(), R.id.cc_event_guide_list_bookmark );
                adapter.setBookmarkHelper( bookmarkHelper );
                }

            // The highlight adapter is wrapped for paging and section headers, and it is this
            // wrapper that gets cached and returned.
            SectionedListDataSourceAdapter wrappedAdapter =
                new PagedListAdapter( activity, adapter, null, R.layout.list_event_guide_header, R.id.list_header_title );

            // Use refresh on notifyDataChanged
            wrappedAdapter.setNotifyDataSetChanged( true );

            this.adapter = wrappedAdapter;
            }

        return this.adapter;
        }


    @Override
    public boolean restoreLoader( BaseModelLoader loader )
        {
        boolean restored = false;

        // A loader is taken over only when it was built on this handler's current model; otherwise
        // false tells the caller it cannot be reused.
        if( loader != null && loader.isUsingModel( model ) )
            {
            if( DEBUG ) CCLogger.log( TAG, "restoreLoader: restoring model" );

            // Take over the loader's paging model.
            if( loader instanceof PagedListLoader )
                {
                // After this, getModel, getAdapter and onCreateLoader all work on the same model
                // object the loader holds.
                model = (JavaScriptListQueryCursorModel) ((PagedListLoader) loader).getPagingModel();
                }

            restored = true;
            }

        return restored;
        }

    /*
    The loader ID starts from 4000, offset by the list level and ten times the selected event's id.
     */
    @Override
    public int getLoaderID()
        {
        // listLevel may arrive as an Integer or as a numeric String. A non-numeric String makes
        // Integer.valueOf throw NumberFormatException, and any other type, or no value, counts as
        // 0.
        Object   referenceKey = bindVariables.get( "listLevel" );
        int loaderID = 0;

        if( referenceKey instanceof Integer )
            {
            loaderID = (Integer) referenceKey;
            }
        else if( referenceKey instanceof String )
            {
            loaderID = Integer.valueOf( (String) referenceKey );
            }

        Event selectedEvent = Event.getSelectedEvent();
        int loaderUniqueIDForEvent = 0;
        // Example: listLevel "2" with a selected event of id 7 gives 2 + 70 + 4000 = 4072. With no
        // selected event the ID is listLevel + 4000.
        if( selectedEvent != null )
            {
            loaderUniqueIDForEvent = (int) selectedEvent.getId() * 10;
            }

        return  loaderID + loaderUniqueIDForEvent + 4000;
        }


    @Override
    public Loader onCreateLoader( int id, Bundle args )
        {
        // Each new loader gets the current model; id and args are not used.
        return new PagedListLoader( getContext(), model );
        }

    @Override
    public int describeContents( )
        {
        return 0;
        }

    @Override
    public void writeToParcel( Parcel dest, int flags )
        {
        // Only the bind variables are written here; the Parcel constructor reads them back with
        // readBundle after super(dest) has read from the same parcel.
        dest.writeBundle( bindVariables );
        }

    /**
     * Utility method for creating string maps from bundles
     *
     * @return map of the bind variables' string and string array values
     */
    protected HashMap<String, Object> bundleToMap()
        {
        // String values go in as String and string arrays as String[]. Keys holding any other
        // type, or null, are left out, because getString and getStringArray return null for them.
        HashMap<String, Object> map = new HashMap<String, Object>();

        for( String key : bindVariables.keySet() )
            {


            String value = bindVariables.getString( key );
            if( value == null )
                {
                String[] strings = bindVariables.getStringArray( key );
                if( strings != null )
                    {
                    map.put( key, strings );
                    }

                }
            else
                {
                map.put( key, bindVariables.getString( key ) );
                }

            }

        return map;
        }

    /**
     * Recreates handlers through the Parcel constructor, which restores only the bind variables.
     */
    public static final Parcelable.Creator<MLLLoaderHandler> CREATOR =
        new Parcelable.Creator<MLLLoaderHandler>()
        {
        @Override
        public MLLLoaderHandler createFromParcel( final Parcel dest )
            {
            return new MLLLoaderHandler( dest );
            }

        @Override
        public MLLLoaderHandler[] newArray( final int size )
            {
            return new MLLLoaderHandler[size];
            }
        };

    /**
     * Constructor using for Parcels
     * The Creator object will create a new instance with given Parcel, so we have to take care of the properties
     * reading order
     *
     * @param dest parcel to read from
     */
    public MLLLoaderHandler( final Parcel dest )
        {
        // A handler built here has no model or adapter until generateModel and getAdapter are
        // called.
        super(dest);
        this.bindVariables = dest.readBundle();
        }
    }
