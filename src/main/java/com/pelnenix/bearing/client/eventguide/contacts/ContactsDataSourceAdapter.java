/*
 * Serves the contacts list: an optional pending-contacts header row followed by contact rows drawn
 * with one of three layouts chosen by the contact's status. It also acts as a SectionIndexer for
 * fast scrolling, with one section per distinct first character of the contacts' full names. The
 * sections are rebuilt whenever the model loads or changes. Names are copied on the main thread,
 * grouped on a background thread, and the result is applied back on the main thread only if no
 * newer rebuild has started since. Row views come from a small hierarchy whose base class inflates
 * the subclass's layout and then finds the shared name, title, organization and thumbnail views.
 */
package com.pelnenix.bearing.client.eventguide.contacts;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.PendingContactsHeader;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.RefreshingDataSourceAdapter;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.view.RoundedLoadableImageView;
import com.pelnenix.view.StyledLinearLayout;
import com.pelnenix.view.StyledTextView;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Adapter for the list that shows the contacts.
 * 
 */
public class ContactsDataSourceAdapter extends RefreshingDataSourceAdapter implements SectionIndexer {
	public static final String TAG = ContactsDataSourceAdapter.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;

	LinkedHashMap<String, Integer> sections;
	/**
	 * Maps each section key to the list position of the first row whose name starts with it; this
	 * map and sectionsList are replaced whole when a rebuild finishes.
	 */
	HashMap<String, Integer> sectionToItemMap = new HashMap<String, Integer>();
	/**
	 * Section keys in the order they first appear in the list, which is the order the fast-scroll
	 * index shows.
	 */
	ArrayList<String> sectionsList = new ArrayList<String>();

	// Counts section builds so that only the latest result is applied.
	private int sectionsGeneration;

	//Binds the contact's avatar to a loadable image. 
	ImageBinder imageBinder;

	/**
	 * Given to views created after setHandler is called; views built earlier keep whatever handler
	 * they were given then.
	 */
	private ILoadableHandler handler;
	
	private final ContactShareClickListener shareClickListener;

	public ContactsDataSourceAdapter(ImageBinder imageBinder, View loadingView, ContactShareClickListener clickListener) {
		super(loadingView);
		this.imageBinder = imageBinder;

		setupAlphabeticalSections();
		
		shareClickListener = clickListener;
	}

	ILoadable getLoadable(Contact contact) {

		// Contacts without an avatar URL get null, so a recycled thumbnail is given null rather
		// than keeping the previous row's loadable.
		if (isLoadable(contact)) {
			return imageBinder.getLoadable(contact);
		} else {
			return null;
		}
	}

	public void setHandler(ILoadableHandler handler) {
		this.handler = handler;
	}

	private boolean isLoadable(Contact contact) {
		return contact != null && !StringUtility.isNullOrEmpty(contact.getAvatarUrl());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		int viewType = getItemViewType(position);
		// -1 is the header; it equals the platform's ignore view type, so header views are never
		// recycled and are inflated again on each call.
		if (-1 == viewType) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_pending_contacts_layout, parent, false);
			TextView pendingCountTextView = (TextView) view.findViewById(R.id.cc_pending_contact_count);
			PendingContactsHeader pendingContactsHeaderItem = (PendingContactsHeader) getItem(position);
			pendingCountTextView.setText(pendingContactsHeaderItem.getPendingCount());
			
		} else {
			ContactItem contactListItem = (ContactItem) getModel().getItem(position);
			Contact contact = contactListItem.getContact();

			if (DEBUG)
				CCLogger.log(TAG, "getView", String.format("contact = %s, position = %s, convertView = %s, parent = %s", contact,
						position, convertView, parent));

			ContactItemView contactView;
			// New views get their handler set again here; reused views only get their button tags
			// updated to the new contact before setupView runs.
			if (convertView == null || !(convertView instanceof ContactItemView)) {
				contactView = setupViewDataByLayoutType(parent.getContext(), viewType, contact);
				contactView.contactThumbnail.setBitmapHandler(handler);
				convertView = contactView;
			} else {
				contactView = (ContactItemView) convertView;
				contactView.updateTags(contact);
			}

			contactView.setupView(contact);

			contactView.contactThumbnail.setLoadable(getLoadable(contact));
			view = convertView;
		}
		
		
		return view;
	}

	@Override
	public int getViewTypeCount() {
		// Covers the status types 0 to 2; the header's -1 is not one of them.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// pending maps to 0, accepted to 1 and requested to 2; a header item, or a status with no
		// case, keeps -1.
		IContactItem item = (IContactItem) getItem(position);
		int index = -1;
		if (item instanceof ContactItem) {
			Contact obj = ((ContactItem) item).getContact();
			Contact.Status status = obj.getStatusEnum();
			switch (status) {
				case pending :
					index = 0;
					break;
				case accepted :
					index = 1;
					break;
				case requested :
					index = 2;
					break;

				default :
					break;
			}
		} 
		
		// -1 marks the pending contacts header
		return index;
	}

	@Override
	public Object[] getSections() {
		return sectionsList.toArray();
	}

	@Override
	public int getPositionForSection(int section) {

		if (DEBUG)
			CCLogger.log(TAG, "getPositionForSection", String.format("section = %s", section));

		int position = 0;

		// An out-of-range section, or one with no mapped position, falls back to position 0.
		if (section >= 0 && section < sectionsList.size() && sectionToItemMap.get(sectionsList.get(section)) != null) {
			position = sectionToItemMap.get(sectionsList.get(section));
		}

		return position;
	}

	@Override
	public int getSectionForPosition(int position) {
		int sectionValue = 0;
		// The header reports section 0; a contact's section is the index of its first character in
		// sectionsList, which is -1 if the sections were built before that name existed, and 0 for
		// an empty name.
		if (getModel().getItem(position) instanceof PendingContactsHeader) {
			sectionValue = 0;
		} else{
			ContactItem contactListItem = (ContactItem) getModel().getItem(position);
			Contact contact = contactListItem.getContact();
			String fullName = contact.fullNameWithSuffix();

			if (!TextUtils.isEmpty(fullName)) {
				String key = fullName.substring(0, 1);
				sectionValue = sectionsList.indexOf(key);
			}
		}


		return sectionValue;
	}

	@Override
	public void modelDidFinishLoad(IModel model) {
		super.modelDidFinishLoad(model);
		setupAlphabeticalSections();
	}

	@Override
	public void modelDidChange(IModel model) {
		super.modelDidChange(model);
		setupAlphabeticalSections();
	}

	private void setupAlphabeticalSections() {
		// Captured once. The names are copied here on the main thread; the background pass only
		// reads that copy.
		final ContactsModel contactsModel = (ContactsModel) getModel();

		if (getModel() != null) {
			// Each rebuild takes a new number; if rebuild 1 is still running when rebuild 2
			// starts, rebuild 1's result sees 1 != 2 in onPostExecute and is dropped.
			final int generation = ++sectionsGeneration;
			final int count = contactsModel.getCount();
			final ArrayList<String> fullNames = new ArrayList<String>(count);
			for (int i = 0; i < count; i++) {
				Object item = contactsModel.getItem(i);
				// Header rows are stored as null so that index i still matches the list position,
				// and they are then skipped as empty names.
				fullNames.add(item instanceof ContactItem ? ((ContactItem) item).getContact().fullNameWithSuffix() : null);
			}

			AsyncTask<Void, Void, Map> queryTask = new AsyncTask<Void, Void, Map>() {
				@Override
				protected Map doInBackground(Void... params) {

					HashMap<String, Integer> sectionToItemMap = new HashMap<String, Integer>();
					ArrayList<String> sectionsList = new ArrayList<String>();

					for (int i = 0; i < count; i++) {
						String fullName = fullNames.get(i);
						if (!TextUtils.isEmpty(fullName)) {
							// The key is the first character and is case-sensitive: for rows
							// header, "Adam", "Alice", "bob", the result is sectionsList [A, b]
							// with A mapped to 1 and b to 3.
							String key = fullName.substring(0, 1);

							if (!sectionToItemMap.containsKey(key)) {
								sectionToItemMap.put(key, i);
								sectionsList.add(key);
							}
						}
					}

					if (DEBUG)
						CCLogger.log(TAG, "buildSectionLookupMaps", "results: " + sectionToItemMap);

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("sectionsList", sectionsList);
					map.put("sectionToItemMap", sectionToItemMap);
					return map;
				}

				@SuppressWarnings({"unchecked"})
				@Override
				protected void onPostExecute(Map set) {
					// Runs on the main thread, where sectionsGeneration is also incremented, so
					// the comparison sees the latest rebuild.
					if (generation != sectionsGeneration) {
						return;
					}
					sectionsList = (ArrayList<String>) set.get("sectionsList");
					sectionToItemMap = (HashMap<String, Integer>) set.get("sectionToItemMap");
					// Clearing only empties the wrapper map; the two collections just assigned are
					// kept.
					set.clear();
					notifyDataSetChanged();
				}

			};
			Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
			Void[] params = new Void[0];
			// queryTask is always an AsyncTask, so the instrumented call in the else branch runs.
			if (!(queryTask instanceof AsyncTask)) {
				queryTask.executeOnExecutor(executor, params);
			} else {
				AsyncTaskInstrumentation.executeOnExecutor((AsyncTask) queryTask, executor, params);
			}
		}

	}

	/**
	 * Only pending rows (type 0) get the share listener and oid tags on their buttons; unknown
	 * types fall back to the accepted layout.
	 */
	private ContactItemView setupViewDataByLayoutType(Context context, int layoutType, Contact contact) {
		ContactItemView presentationLayout;
		switch (layoutType) {
		
			case 0 :
				PendingContactView pendingContactView = new PendingContactView(context, handler);
				pendingContactView.initializeButtonListener(shareClickListener, contact);
				presentationLayout = pendingContactView;
				break;
			
			case 1 :
				presentationLayout = new AcceptedContactView(context, handler);
				break;
			
			case 2 :
				presentationLayout = new RequestedContactView(context, handler);
				break;
			
			
			default :
				presentationLayout = new AcceptedContactView(context, handler);
				break;
		}

		return presentationLayout;
	}

	/**
	 * Base class for each viewable type.
	 */
	public static abstract class ContactItemView extends StyledLinearLayout {
		public StyledTextView contactName;
		public StyledTextView organization;
		public StyledTextView jobTitle;
		public RoundedLoadableImageView contactThumbnail;

		/**
		 * init runs inside the superclass constructor, before subclass field initializers, so
		 * subclasses use only their static layout id there; the layout must be inflated before
		 * initializeViewItems looks up its child views by id.
		 */
		public ContactItemView(Context context, ILoadableHandler handler) {
			super(context, null);
			init(context);
			initializeViewItems(handler);
		}

		abstract void init(Context context);

		abstract void updateTags(Contact contact);

		/**
		 * Empty job titles and organizations are hidden, and non-empty ones are shown again, so a
		 * recycled row never keeps the previous contact's visibility.
		 */
		public void setupView(Contact contact) {
			contactName.setText(contact.fullNameWithSuffix());

			if (TextUtils.isEmpty(contact.getJobTitle())) {
				jobTitle.setVisibility(View.GONE);
			} else {
				jobTitle.setVisibility(View.VISIBLE);
				jobTitle.setText(contact.getJobTitle());
			}

			if (TextUtils.isEmpty(contact.getOrganizationName())) {
				organization.setVisibility(View.GONE);
			} else {
				organization.setVisibility(View.VISIBLE);
				organization.setText(contact.getOrganizationName());
			}
		}

		void initializeViewItems(ILoadableHandler handler) {
			contactThumbnail = (RoundedLoadableImageView) findViewById(R.id.list_item_async_image);
			contactThumbnail.setBitmapHandler(handler);
			contactName = (StyledTextView) findViewById(R.id.cc_my_contact_contact_name);
			organization = (StyledTextView) findViewById(R.id.cc_my_contact_organization);
			jobTitle = (StyledTextView) findViewById(R.id.cc_my_contact_title);
		}
	}

	public static class AcceptedContactView extends ContactItemView {
		public static int LAYOUT_RESOURCE_ID = R.layout.list_item_my_contact_accepted_contact;

		@Override
		void init(Context context) {
			LayoutInflater.from(context).inflate(LAYOUT_RESOURCE_ID, this);
		}

		@Override
		void updateTags(Contact contact) {
		}

		public AcceptedContactView(Context context, ILoadableHandler handler) {
			super(context, handler);
		}
	}

	public static class RequestedContactView extends ContactItemView {
		public static int LAYOUT_RESOURCE_ID = R.layout.list_item_my_contact_requested_contact;

		@Override
		public void setupView(Contact contact) {
			contactName.setText(contact.fullNameWithSuffix());
		}

		@Override
		void init(Context context) {
			LayoutInflater.from(context).inflate(LAYOUT_RESOURCE_ID, this);
		}

		@Override
		void updateTags(Contact contact) {
		}

		public RequestedContactView(Context context, ILoadableHandler handler) {
			super(context, handler);
		}
	}

	public static class PendingContactView extends ContactItemView {
		public static int LAYOUT_RESOURCE_ID = R.layout.list_item_my_contact_pending_contact;
		public Button accept;
		public Button ignore;

		@Override
		void init(Context context) {
			LayoutInflater.from(context).inflate(LAYOUT_RESOURCE_ID, this);
		}

		/**
		 * Both buttons carry the contact oid as their tag, because ContactShareClickListener looks
		 * the contact up by that tag.
		 */
		public void initializeButtonListener(View.OnClickListener listener, Contact contact) {
			accept = (Button) findViewById(R.id.cc_my_contact_pending_contact_accept_button);
			accept.setOnClickListener(listener);
			accept.setTag(contact.getOid());

			ignore = (Button) findViewById(R.id.cc_my_contact_pending_contact_ignore_button);
			ignore.setOnClickListener(listener);
			ignore.setTag(contact.getOid());
		}

		public PendingContactView(Context context, ILoadableHandler handler) {
			super(context, handler);
		}

		@Override
		void updateTags(Contact contact) {
			accept.setTag(contact.getOid());
			ignore.setTag(contact.getOid());
		}
	}
}
