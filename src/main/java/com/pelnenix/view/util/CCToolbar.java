/*
 * A Toolbar subclass that reads foreground and background values from its styled attributes when
 * inflated from XML, and recolors itself on request through MenuStyleHelper.colorizeToolbar.
 */
package com.pelnenix.view.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

import com.pelnenix.bearing.R;

public class CCToolbar extends Toolbar {
	private int foregroundColor;
	private int backgroundColor;
	
	public CCToolbar(Context context) {
		super(context);
	}
	
	public CCToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor reads the styled attributes; the other two leave both color fields
		// at zero.
		init(attrs);
	}
	
	public CCToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private void init(AttributeSet attrs) {
		// In the layout editor preview the attribute lookup is skipped, so both fields stay zero
		// there.
		if (!isInEditMode()) {
			TypedArray styles = getContext().obtainStyledAttributes(attrs, R.styleable.CCToolbar);
			// indexes into the CCToolbar styleable: 1 = foreground, 0 = background
			foregroundColor = styles.getResourceId(1, getResources().getColor(com.pelnenix.appzKdGybuBUF.R.color.nav_bar_text));
			backgroundColor = styles.getResourceId(0, getResources().getColor(com.pelnenix.appzKdGybuBUF.R.color.nav_bar_background));
			// The TypedArray goes back to the system here and must not be read after this line.
			styles.recycle();
		}
	}
	
	public void updateTheme(Activity context, int foreground, int background) {
		MenuStyleHelper.colorizeToolbar(this, foreground, background, context);
	}
}
