package com.pelnenix.bearing.client.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.StyledLaunchButton;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * LaunchButtonDataSource Defines the layout and data source for the EventGuide
 * Launch Buttons.
 * 
 * Each Launch Button is associated with a LaunchItem that is retrieved from the
 * database.
 */
public class LaunchButtonDataSource {

	private static final String TAG = LaunchButtonDataSource.class.getSimpleName();

	/**
	 * Filled lazily by getLaunchItems. Null means the items have not been loaded, and clear() sets
	 * it back to null to force a reload.
	 */
	List<?> launchItems;

	/**
	 * The handler is held weakly so this data source does not keep it alive. getBitmapHandler
	 * returns null once the handler has been collected.
	 */
	WeakReference<ILoadableHandler> handler;
	
	/**
	 * Creates a new LaunchButtonDataSource without a bitmap handler.
	 */
	public LaunchButtonDataSource() {

    }

	/**
	 * Creates a new LaunchButtonDataSource that hands the given handler to
	 * each inflated Launch Button.
	 * 
	 * @param handler handler used to load the Launch Button images
	 */
	public LaunchButtonDataSource(Context context, ILoadableHandler handler) {
		setBitmapHandler(handler);
	}
	
	private void setBitmapHandler(ILoadableHandler handler) {
		this.handler = new WeakReference<ILoadableHandler>(handler);
	}
	private ILoadableHandler getBitmapHandler() {
		return handler == null? null : handler.get();
	}
	
	public synchronized void clear() {
		
		if(DebugConstants.DEBUG){
			CCLogger.log(TAG, "clear: ");
		}
		if(launchItems != null){
			synchronized (launchItems) {
				launchItems = null;
			}
		}
	}

	/**
	 * @return the List of launch item {@link LaunchItem} objects 
	 */
	public synchronized List<?> getLaunchItems() {
		// Loads the items in ascending sequence_number order, then removes the ones the current
		// user may not view.
		if( this.launchItems == null )	{
			this.launchItems = SyncObject.findByCriteria( LaunchItem.class, null, String.format("%s ASC", "sequence_number") );
			synchronized (launchItems) {
				// The loop runs backwards so that removing an item does not shift the indexes
				// still to be checked.
				for (int i = this.launchItems.size() - 1; i >= 0;  i--) {
					boolean isUserAllowedToViewEntity = GroupRestriction.isUserAllowedToViewEntity("launch_items", ((LaunchItem)launchItems.get(i)).getOid());
					if (!isUserAllowedToViewEntity) {
						this.launchItems.remove(i);
					} 
				}
			}
		}
		return this.launchItems;
	}
	
	/**
	 * @return the LaunchItem located at index i of the launchItems List 
	 */
	public LaunchItem getLaunchItem(int i) {
		// An index at or past the end returns null. A negative index throws
		// IndexOutOfBoundsException, which is logged and also returns null.
		List<?> items = getLaunchItems();
		try {
			if (items.isEmpty() || i >= items.size() )
				return null;
			else 
				return (LaunchItem) items.get(i);
		} catch (IndexOutOfBoundsException e) {
			CCLogger.error(LaunchButtonDataSource.class.getSimpleName(), "getLaunchItem", "Attempting to get a launch item at position " + i + ".  Error: ", e);
		}
		return null;
	}

	/**
	 * @return the number of elements in the launchItems List
	 */
	public int getCount() {
		return this.getLaunchItems().size();
	}

	public View inflateItem(final int index, ViewGroup parent) {
		LaunchItem theLaunchItem = getLaunchItem( index );
		
		return inflateItem(theLaunchItem, parent);
	}

        /**
         * Returns null when the item or parent is null. The view is inflated without attaching it,
         * so the caller must add it to the parent.
         */
        public View inflateItem(LaunchItem theLaunchItem, ViewGroup parent) {
        	StyledLaunchButton launchButton;
		View buttonLayout;

		if (theLaunchItem == null || parent == null) {
			return null;
		}

		buttonLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_launch_button, parent,false);

		launchButton = (StyledLaunchButton)buttonLayout.findViewById(R.id.cc_event_guide_launch_button);

		// The button is clickable only when the parent's context itself implements
		// OnClickListener.
		if (parent.getContext() instanceof View.OnClickListener) {
			launchButton.setOnClickListener((View.OnClickListener) parent.getContext());
		} else {
			CCLogger.warn(TAG, "inflateItem", "parent context not onClickListener.  LaunchButton will not be clickable. parent=" + ((parent.getContext()==null)? null : parent.getContext().getClass().toString()));
		}
        if (getBitmapHandler() != null) {
        	launchButton.setBitmapHandler(getBitmapHandler());
        }
        launchButton.setLaunchItem(theLaunchItem);
        return buttonLayout;
	}

}
