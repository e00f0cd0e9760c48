/*
 * Handles taps on the accept and ignore buttons of pending contact rows. Each button's tag must
 * hold the contact's oid as a String, which is looked up to find the local Contact. A known
 * contact is passed to a ContactSharingHandler to accept or ignore the request, a toast reports
 * the outcome, and on success the optional callback is told so the list can refresh. Taps on any
 * other view id do nothing.
 */
package com.pelnenix.bearing.client.eventguide.contacts;

import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

public class ContactShareClickListener implements View.OnClickListener {
	
	private static final String TAG = ContactShareClickListener.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;
	
	private ContactSharingHandler handler = new ContactSharingHandler();
	
	/**
	 * Implemented by the screen that owns the list; it is called only after an accept or ignore
	 * succeeds, never after an error.
	 */
	public interface ContactShareListenerCallback {

		/**
		 * Whenever the user responds to a pending contact request, system should refresh
		 * 	the data. 
		 */
		public void onPendingContactClick(ContactShareClickListener contactClickListener);
		
	}
	
	private ContactShareListenerCallback callback;

	public ContactShareClickListener(ContactShareListenerCallback callback) {
		this.callback = callback;
		
	}

	@Override
	public void onClick(View view) {
		if (DEBUG) {
			// Only runs with debug on, and then the clicked view has to be a Button or the cast
			// throws.
			CCLogger.log(ContactsDataSourceAdapter.TAG, "onClick", String.format("view = %s, ", ((Button)view).getText() ));
		}
		
		// The lookup runs for every click, before the id is checked; when no contact matches the
		// oid, both cases do nothing at all.
		Contact contact = Contact.findFirstByOid(Contact.class, (String)view.getTag());
		switch (view.getId()) {
		
		case R.id.cc_my_contact_pending_contact_accept_button :
			if (contact != null) {
				try {
					// The accept button is disabled before the request so that further taps on it
					// cannot send the request again; the ignore button is not disabled.
					view.setClickable(false);
					handler.acceptContactRequest(contact);
					Toast.makeText(view.getContext(), com.pelnenix.bearing.R.string.notification_pending_contact_accepted, Toast.LENGTH_SHORT).show();
					
					//Trigger the view to update data. 
					if (null != callback) {
						callback.onPendingContactClick(this);
					}
					
				} catch (Exception ex) {
					CCLogger.error(	ContactsDataSourceAdapter.TAG, 
									"onClick", 
									String.format("Error - Could not set pending contact to accepted state. contact = %s, view = %s. Error message = %s", contact, view, ex.getLocalizedMessage()), 
									ex);
					
					Toast.makeText(view.getContext(), com.pelnenix.bearing.R.string.notification_pending_contact_error, Toast.LENGTH_SHORT).show();
				}
			}
			
			break;
			
		case R.id.cc_my_contact_pending_contact_ignore_button:
			if (contact != null) {
				try {
					handler.ignoreContactRequest(contact);
					Toast.makeText(view.getContext(), com.pelnenix.bearing.R.string.notification_pending_contact_ignored, Toast.LENGTH_SHORT).show();
					
					//Trigger the view to update data. 
					if (null != callback) {
						callback.onPendingContactClick(this);
					}
					 
				} catch (Exception ex) {
					CCLogger.error(	ContactsDataSourceAdapter.TAG, 
									"onClick", 
									String.format("Error - Could not set pending contact to ignored state. contact = %s, view = %s. Error message = %s", contact, view, ex.getLocalizedMessage()), 
									ex);
					
					Toast.makeText(view.getContext(), com.pelnenix.bearing.R.string.notification_pending_contact_error, Toast.LENGTH_SHORT).show();
				}
			}
			
			break;
			
		default : 
			//Other views need no handling. 
			break;
		}
	}

}
