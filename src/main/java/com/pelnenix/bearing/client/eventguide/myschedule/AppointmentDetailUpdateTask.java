/*
 * Base for background tasks that fill appointment-detail rows with an attendee's thumbnail, name,
 * job title and organization. Subclasses call load on the UI thread with an inflated row. It skips
 * attendees whose full name with suffix is empty; otherwise it attaches a list bitmap handler,
 * sets the thumbnail, and sets or hides each text view. The bitmap handler factory is created
 * lazily from the attached activity and reused for later rows, and the task cancels itself when
 * its activity detaches.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.RoundedLoadableImageView;

public abstract class AppointmentDetailUpdateTask<TParams, TProgress, TResult> extends CustomAsyncTask<TParams, TProgress, TResult> {
	/**
	 * Created on first use in getBitmapHandler and kept for the task's lifetime, so every row
	 * shares one factory with the round default avatar.
	 */
	private BitmapHandlerFactory bitmapHandlerFactory;

	public AppointmentDetailUpdateTask(Activity context) {
		super(context);
  }
	@Override
	protected void onActivityDetached() {
  	// Once the activity is gone the rows cannot be shown, so the task is cancelled with
  	// interruption allowed.
  	this.cancel(true);
	}
	/**
	 * Returns true only when both arguments are non-null and the name is non-empty; callers use
	 * false to drop the row. Example: an attendee with an empty name leaves the view untouched and
	 * returns false.
	 */
	protected boolean load(View inviteeView, Attendee attendee) {
		boolean loaded = false;
		if (inviteeView != null && attendee != null) {
			String name = attendee.fullNameWithSuffix();
			if (!TextUtils.isEmpty(name)) {
				loaded = true;
				// thumbnail
				RoundedLoadableImageView imageView = ((RoundedLoadableImageView) inviteeView.findViewById(R.id.list_item_async_image));
				imageView.setBitmapHandler(getBitmapHandler());
				loadThumbnail(imageView, attendee);
				TextView textView = (TextView) inviteeView.findViewById(R.id.cc_my_contact_contact_name);
				loadTextView(textView, name);				
				textView = (TextView) inviteeView.findViewById(R.id.cc_my_contact_title);
				loadTextView(textView, attendee.getJobTitle());
				textView = (TextView) inviteeView.findViewById(R.id.cc_my_contact_organization);
				loadTextView(textView, attendee.getOrganizationName());
			}
		}
		return loaded;
	}
	/**
	 * Returns null while no activity is attached; otherwise it builds the factory once and returns
	 * that factory's list handler.
	 */
	private ListBitmapHandler getBitmapHandler() {
		ListBitmapHandler handler = null;
		if (getActivity() != null) {
			if (bitmapHandlerFactory == null) {
				bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
				bitmapHandlerFactory.setDefaultLoadable(com.pelnenix.bearing.R.drawable.default_avatar_round);				
			}
			handler = bitmapHandlerFactory.getListBitmapHandler(); 
		}
		return handler;
	}
	/**
	 * Shows the attendee's icon when there is one; with no icon the view becomes INVISIBLE rather
	 * than GONE, so the thumbnail still takes its space in the layout.
	 */
	private void loadThumbnail (RoundedLoadableImageView thumbnailImageView, Attendee invitee) {
		if (thumbnailImageView != null ) {
			ILoadable icon = invitee.getIcon();
			if (icon != null) {
				thumbnailImageView.setLoadable(icon);
				thumbnailImageView.setVisibility(View.VISIBLE);	
			}
			else {
				thumbnailImageView.setVisibility(View.INVISIBLE);
			}
		}
	}
	/**
	 * Empty or null text hides the view with GONE so it takes no space; otherwise the text is set
	 * and the view made visible.
	 */
	private void loadTextView(TextView textView, String textVal) {
		if (textView != null) {
			if (!TextUtils.isEmpty(textVal)) {
				textView.setText(textVal);
				textView.setVisibility(View.VISIBLE);
			} else {
				textView.setVisibility(View.GONE);
			}
		}
	}
}
