/*
 * Applies theme resources to views. initializeStyle turns a view's styled attributes into a map
 * from StyleConstants keys to resource ids, and refreshBackgroundForView, loadTheme, getImage,
 * loadThemedStates and loadThemedRatingBar read that map to set backgrounds or build drawables.
 * Image drawables are built only when the view's Resources implement IThemedResources; otherwise
 * those methods return null. refreshColorValues walks a view tree so IThemeable views re-read
 * their values, and applyAlpha is a standalone color helper.
 */
package com.pelnenix.view.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.util.resource.IThemedResources;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.processor.LayerDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.processor.StateListDrawableProcessor;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.IThemeable;
import com.pelnenix.view.StyledLinearLayout;

public class StyleManager {

	private static final String TAG = StyleManager.class.getSimpleName();
	private final boolean DEBUG = DebugConstants.DEBUG;
	
	/**
	 * Calls any view with a theme and performs a refreshThemeValue on it
	 */
	public static void refreshColorValues(View view) {
		// Depth first: each ViewGroup is invalidated and its children visited before the view
		// itself is handled, so a ViewGroup that is also IThemeable gets both treatments.
		if (view instanceof ViewGroup) {
			view.invalidate();
			int children = ((ViewGroup) view).getChildCount();
			
			for (int i = 0; i < children; i++) {
				View childView = ((ViewGroup) view).getChildAt(i);
				refreshColorValues(childView);
			}
		}
		
		if (view instanceof IThemeable) {
			// The refresh is queued on the view's message queue, so it runs later on the UI
			// thread, after this traversal returns, not inline.
			view.post(new Runnable() {
				@Override
				public void run() {
					((IThemeable) view).refreshThemeValues();
				}
			});
		}
	}
	
	/**
	 * This function takes in a TypedArray of R.styleable items, the view it applies to
	 * and a SparseArray which relates the R_styleable keys to StyleConstants which 
	 * describes what that functionality is.
	 * 
	 * Theme resources are returned in SparseArray
	 */
	public static SparseArray<Integer> initializeStyle(Context context, TypedArray style, View view, SparseArray<Integer> styleMap) {
		// Stays null when context or style is null or in edit mode; refreshBackgroundForView,
		// loadTheme, getImage and loadThemedStates treat a null map as nothing to apply.
		SparseArray<Integer> styleValues = null;
		if (context != null && style != null) {
			if (!view.isInEditMode()) {
				styleValues = new SparseArray<Integer>();
				// Keys are attribute indexes and values are StyleConstants keys. If index 2 maps
				// to BACKGROUND and the attribute holds resource id X, the result gets BACKGROUND
				// to X. Attributes that are absent give -1 and are skipped. Keys are visited in
				// ascending order, so if two indexes map to the same constant, the higher index
				// wins.
				for (int i = 0; i < styleMap.size(); i++) {
					int styleIdToLoad = styleMap.keyAt(i);
					int styleIdLoaded = style.getResourceId(styleIdToLoad, -1);
					if (styleIdLoaded != -1) {
						styleValues.put(styleMap.get(styleIdToLoad), styleIdLoaded);
					}
				}

				// The caller's TypedArray is recycled here, though only on this path, and must not
				// be used afterward.
				style.recycle();
			}
		}
		
		return styleValues;
	}
	
	/**
	 * Updates a view's background. Performed when views loadTheme(View function is called
	 */
	public static void refreshBackgroundForView(View view, SparseArray<Integer> styleValues) {
		if (view != null && styleValues != null) {
			if (!view.isInEditMode()) {
				if (styleValues.get(StyleConstants.BACKGROUND) != null) {
					// A highlightable StyledLinearLayout gets a new state-list background,
					// replacing whatever it had; other views get the plain color.
					if (view instanceof StyledLinearLayout && ((StyledLinearLayout) view).getHighlightable()) {
						Drawable backgroundStateList = StyleManager.generateHighlightStateList(styleValues.get(StyleConstants.BACKGROUND), view.getResources());
						view.setBackground(backgroundStateList);
					} else {
			            int backgroundColor = view.getResources().getColor(styleValues.get(StyleConstants.BACKGROUND));
			            Drawable themeableBackground = view.getBackground();
			            // A GradientDrawable is recolored in place so its shape and corners
			            // survive, which setBackgroundColor would replace with a flat color.
			            if (themeableBackground != null && themeableBackground instanceof GradientDrawable) {
							GradientDrawable gradientBackground = ((GradientDrawable) themeableBackground);
							gradientBackground.setColor(backgroundColor);
			            } else {
			            	view.setBackgroundColor(backgroundColor);
			            }
					}
				}
			}
		}
	}
	
	public static Drawable generateHighlightStateList(int defaultColor, Resources res) {
		StateListDrawable toReturn = new StateListDrawable();
		Drawable defaultState = new ColorDrawable(res.getColor(defaultColor));
		Drawable highlightState = new ColorDrawable(res.getColor(R.color.button_highlight));
		
		// A StateListDrawable uses the first entry whose states match, so selected wins over
		// pressed, which wins over focused; the empty state set matches everything and must be
		// added last.
		toReturn.addState(new int[] {android.R.attr.state_selected}, highlightState);
		toReturn.addState(new int[] {android.R.attr.state_pressed}, highlightState);
		toReturn.addState(new int[] {android.R.attr.state_focused}, highlightState);
		toReturn.addState(new int[] {}, defaultState);
		
		return toReturn;
	}
	
	public static void loadTheme(View view, SparseArray<Integer> styleValues) {
		// Only ViewGroups get their background refreshed here; plain views get only the image step
		// below.
		if (view instanceof ViewGroup) {
            StyleManager.refreshBackgroundForView(view, styleValues);
		}
		
		if (styleValues != null && styleValues.get(StyleConstants.IMAGE_KEY) != null && view instanceof IThemeable) {
			IThemeable themedView = (IThemeable) view;
			themedView.setThemedImage(getImage(StyleConstants.IMAGE_KEY, view, styleValues));
		}
	}
	
	public static Drawable getImage(int styleValue, View view, SparseArray<Integer> styleValues) {
		Drawable toReturn = null;
		if (styleValues != null && styleValues.get(styleValue) != null) {
			if (view != null && view.getResources() instanceof IThemedResources) {
				IThemedResources proxy = (IThemedResources) view.getResources();
				// If the proxy has an existing loadable for the id, the drawable comes from it;
				// otherwise the drawable is loaded by resource id with the view passed along.
				ILoadable promise = proxy.getLoadable(styleValues.get(styleValue));
				
				if (promise != null && promise.exists()) {
					toReturn = proxy.getDrawable(promise, null);
				} else {
					
					toReturn = proxy.getDrawable(styleValues.get(styleValue), view);
					
				}
			}
		}
		
		return toReturn;
	}
	
	public static Drawable loadThemedStates(View view, SparseArray<Integer> styleValues) {
		Drawable toReturn = null;
		
		if (styleValues != null) {
			Integer selectedId = styleValues.get(StyleConstants.STATE_SELECTED);
			Integer unselectedId = styleValues.get(StyleConstants.STATE_UNSELECTED);
			
			if (selectedId != null || unselectedId != null){
				if (view != null) {
					ILoadable selectedImage = null;
					ILoadable unselectedImage = null;
					if (view.getResources() instanceof IThemedResources) {
						IThemedResources proxy = (IThemedResources) view.getResources();
						if(selectedId != null) {
							selectedImage = proxy.getLoadable(selectedId);
						}
						
						unselectedImage = proxy.getLoadable(unselectedId);
						
						// If the proxy has no loadable, the plain id is wrapped so the unselected
						// slot is filled; the selected slot may still be null.
						if (unselectedImage == null)
							unselectedImage = new ResLoadable(unselectedId);
					
						if (view instanceof IThemeable) {
							
							StateListDrawableProcessor processor = new StateListDrawableProcessor(); 
							// The array order is unselected first, then selected, and the
							// processor receives them in that order; views that are not IThemeable
							// get null.
							toReturn = proxy.getDrawable(new ILoadable[]{ unselectedImage, selectedImage }, view, processor);
						}
					}
				}
			}
		}
		return toReturn;
	}
	
	public static Drawable loadThemedRatingBar(View view, SparseArray<Integer> styleValues, boolean isUser) {
		Drawable toReturn = null;
		
		// styleValues is used without a null check, so callers must pass a map. isUser chooses
		// between the user's progress drawable and the average-progress one.
		Integer background = styleValues.get(StyleConstants.DRAWABLE_BACKGROUND);
		Integer progress = styleValues.get(isUser ? StyleConstants.DRAWABLE_PROGRESS : StyleConstants.DRAWABLE_AVERAGE_PROGRESS);
		
		
		if (background != null || progress != null){
			if (view != null) {
				if (view.getResources() instanceof IThemedResources) {
					IThemedResources proxy = (IThemedResources) view.getResources();
					
					// Slot 0 holds the background and slot 1 the progress; a missing id leaves its
					// slot null, and the array is handed to LayerDrawableProcessor as is.
					ILoadable[] loadables = new ILoadable[2];
					
					if (background != null)
						loadables[0] = proxy.getLoadable(background);
					
					if (progress != null)
						loadables[1] = proxy.getLoadable(progress);
						
					if (view instanceof IThemeable) {
						
						LayerDrawableProcessor processor = new LayerDrawableProcessor();
						toReturn = proxy.getDrawable(loadables, view, processor);
					}
				}
			}
		}
		
		return toReturn;
	}
	
	/**
	 * Used to change alpha value for theming colors
	 * @return modified color value
	 */
	public static int applyAlpha(int color, float percentAlpha) {
		// The fraction is clamped to 0 through 1 before scaling.
		if (percentAlpha > 1)
			percentAlpha = 1;
		else if (percentAlpha < 0)
			percentAlpha = 0;
		/*
		 * Applied alpha value is always a value between 0-1
		 * However, we need the alpha for our ARGB conversion
		 * to be a 0-255 value
		 */
		int alpha = Math.round(255.0f * percentAlpha);
		// For example, 0.5 gives round(127.5) = 128. The color's own alpha is discarded and only
		// its red, green and blue channels are kept.
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}
}
