package com.pelnenix.bearing.client.navigation;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;

import com.pelnenix.bearing.beacons.BeaconHistoryActivity;
import com.pelnenix.bearing.beacons.BeaconRegionsActivity;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;

// singleton class to hold mappings of urls to controller class and fragment class
public class UrlMap {

	/**
	 * Created by the static initializer; getInstance also recreates it if it is ever null.
	 */
	private static UrlMap instance; // singleton instance
	
	protected ArrayMap<String, Class<? extends Activity>> controllerMappings;
	/**
	 * Stays null after construction until getInstance calls setupFragmentMappings, so isFragment
	 * must only be called on an instance obtained through getInstance.
	 */
	protected ArrayMap<String, Class<? extends Fragment>> fragmentMappings;

	static {
		// static initializer block

		// keep in mind the list of static initializers is executed once during
		// class loading
		initializeClass();
	}

	private UrlMap() {
		controllerMappings =  new ArrayMap<String, Class<? extends Activity>>();
	}

	private static void initializeClass() {
		instance = new UrlMap();
	}

	public static UrlMap getInstance() {
		if(instance == null) {
			instance = new UrlMap();
		}
		
		// Tables are only filled while empty, so the tablet and feature flag choices made on the
		// first successful fill stay fixed for later calls; if every class failed to load, the
		// next call tries again.
		if(instance.controllerMappings == null || instance.controllerMappings.size() == 0) {
			instance.setupControllerMappings();
		}

		if(instance.fragmentMappings == null || instance.fragmentMappings.size() == 0) {
			instance.setupFragmentMappings();
		}

		return instance;
	}

	protected void setupControllerMappings() {
		// make the map
		if(controllerMappings == null) {
			controllerMappings =  new ArrayMap<String, Class<? extends Activity>>();
		}

		// Several hosts may share one class, for example userEdit and compassProfile both open
		// MyAccountController.
		mapUrlToViewControllerClassName("nx://eventDirectory", "EventDirectoryController");
		mapUrlToViewControllerClassName("nx://eventSplashScreen", "SplashController");
		mapUrlToViewControllerClassName("nx://eventSplashForScreenShots", "SplashController");
		mapUrlToViewControllerClassName("nx://eventGuide", "EventGuideController");
		mapUrlToViewControllerClassName("nx://click", "ClickGameController");
		mapUrlToViewControllerClassName("nx://qrScan", "QRScanController");
		mapUrlToViewControllerClassName("nx://leadScanner", "LeadScanController");
		mapUrlToViewControllerClassName("nx://authentication", "AuthenticationController");
		mapUrlToViewControllerClassName("nx://userEdit", "MyAccountController");
		mapUrlToViewControllerClassName("nx://compassProfile", "MyAccountController");
		mapUrlToViewControllerClassName("nx://beacons", BeaconHistoryActivity.class.getCanonicalName());
		mapUrlToViewControllerClassName("nx://beaconTriggers", BeaconRegionsActivity.class.getCanonicalName());
		mapUrlToViewControllerClassName("nx://beaconHistory", BeaconHistoryActivity.class.getCanonicalName());
	}
	
	/**
	 * Resolves the class first, then stores it under the url's host; nothing is stored when
	 * resolution fails.
	 */
	protected void mapUrlToViewControllerClassName(String aUrl, String aViewControllerShortClassName) {
		Class<? extends Activity> theClass = viewControllerClassForName(aViewControllerShortClassName);
		mapUrlToViewController(aUrl, theClass);
	}
	
	protected void mapUrlToViewController(String aUrl, Class<? extends Activity> aController) {		
		String hostName = hostNameFromUrl(aUrl);
		// Skipping a null host or class keeps null keys and values out of the table, so a lookup
		// for a url without a host finds nothing.
		if(hostName != null && aController != null) {
			// A second put for the same host replaces the earlier class.
			controllerMappings.put(hostName, aController);
		}
	}
	
	
	/**
	 * @return a View Controller class if one can be instantiated for passed in
	 *         name. Returns null if the class doesn't exist or can't be cast to
	 *         a View Controller.
	 */
	protected Class<? extends Activity> viewControllerClassForName(String aClassName) {
		if (aClassName == null) {
			return null;
		}

		String className = aClassName;
		Class<? extends Activity> theClass = null;

		try {
			// Names that already start with com.pelnenix are used as full names. Others are
			// expanded by ClassUtility first.
			if (!className.startsWith("com.pelnenix")) {
				// Short names such as "SplashController" are turned into a full class name before
				// loading; the canonical names of the beacon activities already qualify and skip
				// this step.
				className = ClassUtility.classFullNameWithRelativeString(className);
			}
			
			theClass = (Class<? extends Activity>) Class.forName(className);
		} catch (ClassNotFoundException | NullPointerException e) {
			// A missing class or a null name coming back from ClassUtility is logged here and the
			// method returns null.
			CCLogger.error("Class was not found: " + e.getMessage());
		} catch (ClassCastException e) {
			CCLogger.error("Class not an instance of ViewController: " + e.getMessage());
		}

		return theClass;
	}

	/**
	 * Answers only whether the url's host has an entry; a null url is false.
	 */
	public boolean isController(String url) {
		if (url == null) {
			return false;
		}

		String hostName = hostNameFromUrl(url);

		return controllerMappings.containsKey(hostName);
	}
	
	
	protected void setupFragmentMappings() {
		
		// make the map
		if(fragmentMappings == null) {
			fragmentMappings =  new ArrayMap<String, Class<? extends Fragment>>();
		}
		
		// The home url opens a different fragment on tablets than on phones, decided once when the
		// table is built.
		if(ApplicationDelegate.isTablet()) {
			mapUrlToFragmentClassName("nx://home", "TabletSplashFragment");
		} else {
			mapUrlToFragmentClassName("nx://home", "LaunchAreaFragment");
		}
		mapUrlToFragmentClassName("nx://gallery", "GalleryDispatchActivity");
		mapUrlToFragmentClassName("nx://galleryGrid", "GalleryGridFragment");
		mapUrlToFragmentClassName("nx://gallerySlideshow", "GalleryDetailFragment");
		mapUrlToFragmentClassName("nx://customList", "CustomListFragment");
		mapUrlToFragmentClassName("nx://list", "MultilevelListFragment");
		mapUrlToFragmentClassName("nx://listWithSearch", "MultilevelListFragment");
		mapUrlToFragmentClassName("nx://multilevelList", "MultilevelListFragment");
		mapUrlToFragmentClassName("nx://notifications", "EventNotificationsFragment");
		mapUrlToFragmentClassName("nx://sessionDetail", "SessionDetailFragment");
		mapUrlToFragmentClassName("nx://personDetail", "PersonDetailFragment");
		mapUrlToFragmentClassName("nx://leadsList", "LeadScanningFragment");
		mapUrlToFragmentClassName("nx://contacts", "ContactListFragment");
		mapUrlToFragmentClassName("nx://contactExport", "ContactListExportFragment");
		mapUrlToFragmentClassName("nx://duplicateContactExport", "DuplicateContactListExportFragment");
		mapUrlToFragmentClassName("nx://notes", "MyNotesListFragment");
		mapUrlToFragmentClassName("nx://notesDetail", "MyNoteDetailFragment");
		mapUrlToFragmentClassName("nx://notesEdit", "MyNoteEditFragment");
		mapUrlToFragmentClassName("nx://geoMap", "GeoMapFragment");
		mapUrlToFragmentClassName("nx://mapToMappable", "MapDispatchActivity");
		mapUrlToFragmentClassName("nx://map", "MapDispatchActivity");
		mapUrlToFragmentClassName("nx://fullTextSearch", "FullTextSearchFragment");
		
		mapUrlToFragmentClassName("nx://eventCompass", "SocialFeedFragment");
		mapUrlToFragmentClassName("nx://myBadge", "MyBadgeDialogFragment");
		mapUrlToFragmentClassName("nx://attendees", "AttendeeListFragment");
		mapUrlToFragmentClassName("nx://sendMessage", "SendMessageFragment");
		mapUrlToFragmentClassName("nx://inbox", "InboxFragment");
		mapUrlToFragmentClassName("nx://itemsAtLocation", "ItemsAtLocationFragment");
		mapUrlToFragmentClassName("nx://twitter", "TwitterWebViewFragment");
		mapUrlToFragmentClassName("nx://detail", "DetailFragment");
		mapUrlToFragmentClassName("nx://debug", "DiagnosticFragment");
		mapUrlToFragmentClassName("nx://debugDatabase", "DebugDatabaseFragment");
		mapUrlToFragmentClassName("nx://debugFeatureFlags", "DebugFeatureFlagsFragment");
		mapUrlToFragmentClassName("nx://debugSmartNetworking", "DebugSmartNetworkingFragment");
		mapUrlToFragmentClassName("nx://imageCropperPrototype", "DebugImageCropperPrototype");
		mapUrlToFragmentClassName("nx://imageCropperResult", "DebugImageCropperResultFragment");
		mapUrlToFragmentClassName("nx://debugGame", "DebugGameFragment");
		mapUrlToFragmentClassName("nx://restrictedContent", "RestrictedContentFragment");
		// Full names starting with com.pelnenix are passed to Class.forName unchanged.
		mapUrlToFragmentClassName("nx://questionSubmission", "com.pelnenix.bearing.client.eventguide.detail.liveqa.QuestionSubmissionFragment");
		mapUrlToFragmentClassName("nx://questionsModeration", "com.pelnenix.bearing.client.eventguide.detail.liveqa.QuestionsModerationFragment");
		// Both the application setting and the event feature must be on to choose the nested
		// schedule controller; the plain one is used otherwise.
		if(ApplicationSettings.isFeatureEnabled("attendee_appointments")
				&& Event.isFeatureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS)) {
			mapUrlToFragmentClassName("nx://mySchedule", "NestedMyScheduleTabsController");
		} else {
			mapUrlToFragmentClassName("nx://mySchedule", "MyScheduleTabsController");
		}
		// The activities host only exists when this flag is on, matching
		// interceptScheduleRelatedUrl, which rewrites invitation and schedule urls to that host
		// under the same flag.
		if(ApplicationSettings.isFeatureEnabled("updated_schedule_format")) {
			mapUrlToFragmentClassName("nx://activities", "ScheduleTabsFragment");
		}
		mapUrlToFragmentClassName("nx://game", "com.pelnenix.bearing.game.GameFragment");
	}
	
	/**
	 * Same host rule as isController; a url can match both tables only if the same host was
	 * registered in each.
	 */
	public boolean isFragment(String url) {
		if (url == null) {
			return false;
		}

		String hostName = hostNameFromUrl(url);

		return fragmentMappings.containsKey(hostName);
	}

	
	/**
	 * Same resolve-then-store path as mapUrlToViewControllerClassName, writing to the fragment
	 * table.
	 */
	protected void mapUrlToFragmentClassName(String aUrl, String aFragmentShortClassName) {
		Class<? extends Fragment> theClass = fragmentClassForName(aFragmentShortClassName);
		mapUrlToFragment(aUrl, theClass);
	}
	
	protected void mapUrlToFragment(String aUrl, Class<? extends Fragment> aFragment) {		
		String hostName = hostNameFromUrl(aUrl);
		if(hostName != null && aFragment != null) {
			fragmentMappings.put(hostName, aFragment);
		}
	}
	
	/**
	 * @return a Fragment class if one can be instantiated for passed in
	 *         name. Returns null if the class doesn't exist or can't be cast to
	 *         a Fragment.
	 */
	protected Class<? extends Fragment> fragmentClassForName(String aClassName) {
		// A null name returns null, so the caller's check skips the mapping.
		if (aClassName == null) {
			return null;
		}

		String className = aClassName;
		Class<? extends Fragment> theClass = null;

		try {
			// Names outside com.pelnenix are expanded by ClassUtility first, the same rule the
			// controller lookup uses.
			if (!className.startsWith("com.pelnenix")) {
				className = ClassUtility.classFullNameWithRelativeString(className);
			}
			theClass = (Class<? extends Fragment>) Class.forName(className);
		} catch (ClassNotFoundException | NullPointerException e) {
			CCLogger.error("Class was not found: " + e.getMessage());
		} catch (ClassCastException e) {
			CCLogger.error("Class not an instance of ViewController: " + e.getMessage());
		}

		return theClass;
	}
	
	
	/**
	 * Used for both storing and looking up, so keys and queries are derived the same way.
	 */
	protected String hostNameFromUrl(String aUrl) {
		if (aUrl == null) {
			return null;
		}

		String hostString = aUrl;
		
		try {
			Uri aUri = Uri.parse(aUrl);
			hostString = aUri.getHost();
		} catch (Exception e) {
			// If parsing throws, the whole input string is used as the key instead of failing.
			hostString = aUrl;
		}

		return hostString;
	}
}
