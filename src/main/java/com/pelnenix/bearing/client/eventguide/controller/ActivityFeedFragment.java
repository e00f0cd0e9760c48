package com.pelnenix.bearing.client.eventguide.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableListFragment;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.GridDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SocialSharingDialog;
import com.pelnenix.bearing.client.eventguide.eventcompass.SmartContentSliderAdapter;
import com.pelnenix.bearing.client.eventguide.eventcompass.SmartContentSliderModel;
import com.pelnenix.bearing.client.eventguide.eventcompass.SocialWallAdapter;
import com.pelnenix.bearing.client.eventguide.eventcompass.SocialWallModel;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.list.AutoScrollListView;
import com.pelnenix.bearing.client.global.controller.list.EndlessDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.socialsharing.SharedItem;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.client.util.ImageFilePath;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.LoadableImageView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the activity feed: a list of social wall items with a smart content slider above it.
 * The slider is shown while the list is scrolled to its top and slides away once the list
 * is scrolled down.
 */

public class ActivityFeedFragment extends ThemeUpdateableListFragment implements
        ViewPager.OnPageChangeListener,
        AbsListView.OnScrollListener {

    private static final String TAG = ActivityFeedFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SMART_CONTENT;
    private SwipeRefreshLayout swipeRefreshLayout;
    int width; // width used to set the smart content slider.
    int height; // height used to set the smart content slider.
    private BitmapHandlerFactory bitmapHandlerFactory; // used for loading the feed images.
    private boolean launchPhotoSharingDialog;
    private Uri imagePath;
    private Bitmap imageThumbnail;

    // Associated Models
    private SocialWallModel socialWallModel;
    // Models populate the adapters for the associated list views.
    private SocialWallAdapter socialWallAdapter;
    // Associated ModelDelegates
    private SocialWallModelDelegate socialWallDelegate;
    // ModelDelegates act as the listeners for the associated Models.
    public static SmartContentSliderModel sliderModel;
    private SmartContentSliderAdapter sliderAdapter;
    private SmartContentSliderModelDelegate sliderDelegate;
    // Set the the viewpager in this page.
    private ViewPager slider;
    // This is set to determine if there is an in progress load or not
    private boolean loadingSliderModel;
    // Whether the slider is currently shown above the list.
    boolean expanded;
    // Private Class Variables
    private final Handler reloadSliderHandler = new Handler();
    private final Runnable reloadSliderThread = new Runnable() {
        public void run() {
            reloadSlider();
        }
    };
    private final Handler handler = new Handler();
    // Private Animation Variables
    TranslateAnimation expand;
    TranslateAnimation collapse;
    int position;
    int top;
    int previousVisibleItem;
    // Time the slider model started loading, used to delay the automatic slide.
    long loadStarted;
    String sliderItem;
    int sliderPage;

    private TextView backToTopButton;
    /**
     * Sets up the content observer and restores the dialog delegates and the captured photo
     * after the fragment is recreated.
     * @param savedInstanceState - the bundle fragment manager saved parcel.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Created once here, registered in onStart and unregistered in onStop.
        // registerContentObserver skips registration if this is still null.
        contentObserver = new ContentObserver(handler) {

            @Override
            public boolean deliverSelfNotifications() {
                // Changes this app itself reports through the resolver are not delivered to this
                // observer.
                return false;
            }

            @Override
            public void onChange(boolean selfChange) {
                // Forwards to the two-argument version so both callback forms refresh the entity
                // mappings.
                onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                socialWallModel.refreshEntityMappings();
            }
        };

        if (savedInstanceState != null) {
            Fragment dialogFragment = getFragmentManager().findFragmentByTag("alertDialog");
            if (dialogFragment != null && dialogFragment instanceof GridDialogFragment) {
                GridDialogFragment fragment = (GridDialogFragment) dialogFragment;
                // A restored grid dialog gets a new delegate so its item clicks reach this
                // fragment instance.
                fragment.setDialogOnClickDelegate(getGridDialogItemClickDelegate());
            }

            String path = savedInstanceState.getString("imagePath");
            if (path != null)
                imagePath = Uri.parse(path);
            imageThumbnail = (Bitmap) savedInstanceState.getParcelable("imageThumbnail");

            SocialSharingDialog socialSharingDialog = (SocialSharingDialog) getActivity().getSupportFragmentManager().findFragmentByTag("social_sharing_dialog");
            if (socialSharingDialog != null)
                socialSharingDialog.setHttpClientResultDelegate(getHttpClientResultDelegate());
        }
    }

    /**
     * Registers the content observer and reports the page view.
     */
    @Override
    public void onStart() {
        super.onStart();
        registerContentObserver();

        TrackedParameterMap params = new TrackedParameterMap();
        String label = getResources().getString(R.string.cc_event_compass);
        // The page title depends on whether the arguments ask for the filtered feed type. A
        // missing argument counts as 0.
        String title = getArguments().getInt("feedsModelType", 0) == SocialWallModel.Type.FILTERED.value()
                ? getString(R.string.filtered_activity_feed) : getString(R.string.unfiltered_activity_feed);
        String nxPageTitle = String.format("%s > %s", label, title);

        params.put(TrackedParameterType.VIEW_TITLE, nxPageTitle);
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,TrackedParameterType.VIEW_TYPE_LIST, null,
                getArguments(), params);
    }

    /**
     * The view is inflated and the width of the smart content slider is calculated before this
     * screen is constructed.
     * @param inflater - fragment object that inflates the associated view.
     * @param container - the viewgroup that contains the inflation.
     * @param savedInstanceState - the bundle fragment manager saved parcel.
     * @return - a view for the inflater to handle.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The slider adapter gets 90% of the container width, for example 972 px for a 1080 px
        // container. Without a container it uses 500.
        width = (container != null) ? (int) (container.getWidth() * 0.9) : 500;
        if (DEBUG)
            CCLogger.log(TAG, "onCreateView", "Calculated width = " + width);
        return inflater.inflate(com.pelnenix.appzKdGybuBUF.R.layout.activity_feed_layout, container, false);
    }

    /**
     * Restores the slider and list state, creates the social wall model if needed, sets up
     * the slider, the social wall list and the back to top button, and reattaches the
     * delegate of a pending join session dialog.
     * @param view - the created view object to inflate.
     * @param savedInstanceState - the bundle fragment manager saved parcel.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);

        if (savedInstanceState != null) {
            sliderPage = savedInstanceState.getInt("slider page", 0);
            sliderItem = savedInstanceState.getString("slider item");
            expanded = savedInstanceState.getBoolean("slider_expanded");

            socialWallModel = savedInstanceState.getParcelable("social wall model");
            position = savedInstanceState.getInt("social wall position", 0);
            top = savedInstanceState.getInt("social wall top", 0);
        }

        // A new model is built only when none was restored. The feed type comes from the
        // arguments, with 0 as default.
        if (socialWallModel == null) {
            Bundle args = getArguments();
            socialWallModel = new SocialWallModel(
                    SocialWallModel.Type.valueOf(args.getInt("feedsModelType", 0))
            );
        }

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(com.pelnenix.appzKdGybuBUF.R.id.list_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        setupAnimations();
        initSlider();
        initSocialWallList();
        initBackToTopButton();
        adjustProgressSpinnerOffset();

        Fragment joinSessionDialog = getActivity().getSupportFragmentManager().findFragmentByTag("joinSessionTag");
        // The restored join session dialog gets a new click listener. Positive goes to login with
        // the destination url. Negative opens the destination directly, passing the dialog's
        // arguments as extras.
        if (joinSessionDialog instanceof AlertDialogFragment) {
            final Bundle bundle = joinSessionDialog.getArguments();
            final AccessHandler accessHandler = (AccessHandler) getActivity().getSupportFragmentManager().findFragmentByTag("access_handler");
            AlertDialogFragment.DialogOnClickListener delegate = new AlertDialogFragment.DialogOnClickListener() {
                @Override
                public void doPositiveClick(AlertDialogFragment alertDialog) {
                    String act = null;
                    String url = (bundle != null) ? bundle.getString("destination_url") : null;
                    String data = null;
                    accessHandler.redirectToLoginPage(true, act, url, data);
                }

                @Override
                public void doNegativeClick(AlertDialogFragment alertDialog) {
                    if (bundle != null) {
                        String nxUrl = bundle.getString("destination_url");
                        IntentBuilder intentBuilder = new IntentBuilder();
                        Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), nxUrl);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            };

            AlertDialogFragment alertDialogFragment = (AlertDialogFragment) joinSessionDialog;
            alertDialogFragment.setDelegate(delegate);
        }
    }

    private void adjustProgressSpinnerOffset() {
        int topMargin = slider.getLayoutParams().height;
        // The spinner starts at the slider's height and ends a third lower. For a 300 px slider it
        // moves from 300 to 400 px.
        swipeRefreshLayout.setProgressViewOffset(true, topMargin, topMargin + topMargin / 3);
    }

    /**
     * Shows the photo sharing dialog if a photo was captured while the fragment was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before showing, so the dialog is shown once per captured photo.
        // onActivityResult only sets the flag.
        if (launchPhotoSharingDialog) {
            launchPhotoSharingDialog = false;
            showPhotoShareDialog(imagePath, imageThumbnail);
        }
    }

    /**
     * Called when the fragment's activity gets paused. It cancels the model loads and records
     * the slider page and item and the list scroll position.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Records the current page so onResume and returningToPage can use it.
        if (slider != null)
            sliderPage = slider.getCurrentItem();
        if (sliderModel != null)
            sliderModel.cancel();
        if (socialWallModel != null)
            socialWallModel.cancel();
        // Slider page N shows model item N-1, so page 3 needs at least 3 loaded items and reads
        // the oid of item index 2. Page 0 has no model item, and sliderItem is then cleared.
        if (sliderPage > 0 && sliderModel != null && sliderModel.getCount() >= sliderPage) {
            try {
                sliderItem = ((JSONObject) sliderModel.getItem(sliderPage - 1)).getString("oid");
            } catch (JSONException e) {
                CCLogger.warn(TAG, "onPause", "Unable to persist item - " + e.getMessage());
            }
        } else sliderItem = null;
        // A list with zero height has not been laid out, so the previously saved position and top
        // are kept.
        if (getView() != null && getListView().getHeight() != 0) {
            position = getListView().getFirstVisiblePosition();
            View view = getListView().getChildAt(0);
            if (view != null)
                top = view.getTop();
        }
    }

    /**
     * Saves the instance state in order to recreate information such as the social wall model,
     * the list position and the slide position within the slider.
     * @param savedInstanceState - the bundle fragment manager saved parcel.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        if (slider != null) {
            int currentItem = slider.getCurrentItem();
            // Uses the same page-to-item mapping as onPause: page N maps to model item N-1. The
            // page number is saved even when no item oid could be stored.
            if (sliderModel != null && currentItem > 0 && sliderModel.getCount() >= currentItem) {
                try {
                    String item = ((JSONObject) sliderModel.getItem(currentItem - 1)).getString("oid");
                    savedInstanceState.putString("slider item", item);
                } catch (JSONException e) {
                    CCLogger.warn(TAG, "saveState", "Unable to persist item - " + e.getMessage());
                }
            }
            savedInstanceState.putInt("slider page",currentItem);
        }
        savedInstanceState.putParcelable("social wall model", socialWallModel);
        if (getView() != null) {
            savedInstanceState.putInt("social wall position", getListView().getFirstVisiblePosition());
            View view = getListView().getChildAt(0);
            savedInstanceState.putInt("social wall top", (view == null) ? 0 : view.getTop());
        }
        savedInstanceState.putBoolean("slider_expanded", expanded);
        if (imagePath != null)
            savedInstanceState.putString("imagePath", imagePath.toString());
        savedInstanceState.putParcelable("imageThumbnail", imageThumbnail);
    }

    /**
     * Detaches the delegates from the models when the view is destroyed. The slider adapter
     * is notified if the slider model finished loading, and the pending slider reload
     * is removed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (sliderModel != null){
            sliderModel.removeDelegate(sliderDelegate);
            if (socialWallAdapter != null && loadingSliderModel && sliderModel.isLoaded())
                sliderAdapter.notifyDataSetChanged();
        }
        // Stops the five-minute reload cycle together with the view.
        if (reloadSliderHandler != null)
            reloadSliderHandler.removeCallbacks(reloadSliderThread);
        if (socialWallModel != null)
            socialWallModel.removeDelegate(socialWallDelegate);
    }

    /**
     * Sets up the smart content slider, its model and adapter, sizes it once the view
     * is laid out and starts loading its content.
     */
    private void initSlider() {
        if (DEBUG)
            CCLogger.log(TAG, "initSlider", "slider = " + slider);
        final View view = getView();
        if (view != null) {
            slider = (ViewPager) view.findViewById(com.pelnenix.appzKdGybuBUF.R.id.slider);
            slider.setOnPageChangeListener(this);
            // Keeps two pages on each side of the current one alive.
            slider.setOffscreenPageLimit(2);
            slider.setVisibility(expanded ? View.VISIBLE : View.GONE);
            // 40 dp in pixels, applied as a negative margin so neighbouring pages overlap. At 480
            // dpi this is 120 px.
            int sliderPageMarginNegative = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    40, getResources().getDisplayMetrics());
            slider.setPageMargin(-sliderPageMarginNegative);
            // The delegate is added before the first load in reloadSlider, so loadStarted and
            // loadingSliderModel are set for that load.
            sliderModel = new SmartContentSliderModel();
            sliderModel.addDelegate(sliderDelegate = new SmartContentSliderModelDelegate());
            updateTheme();

            // Runs after layout so the measured sizes are non-zero when available. The fragment
            // may be detached by then, hence the early returns.
            view.post(new Runnable() {
                @Override
                public void run() {
                    if(getActivity() == null)
                        return;
                    final Resources resources = getResources();
                    if(resources == null)
                        return;
                    final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                    if(displayMetrics == null)
                        return;

                    // Converts 500 dp to pixels with integer arithmetic, multiplying before
                    // dividing to keep precision. At 320 dpi this gives 500 * 320 / 160 = 1000 px,
                    // and 150 dp gives 300 px.
                    final int defaultWidth = 500 * displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
                    // This local width only sizes the slider's layout params. The width field
                    // passed to the slider adapter keeps the value computed in onCreateView.
                    final int width = view.getMeasuredWidth() > 0? view.getMeasuredWidth(): defaultWidth;
                    final int defaultHeight = 150 * displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
                    height = slider.getMeasuredHeight() > 0 ? slider.getMeasuredHeight() : defaultHeight;
                    if (DEBUG)
                        CCLogger.verbose(TAG, "initSliderDimensions", "defaultWidth = " + defaultWidth +
                                ", width = " + width +
                                ", defaultHeight = " + defaultHeight +
                                ", height = " + height);
                    ViewGroup.LayoutParams params = slider.getLayoutParams();
                    params.height = height;
                    params.width = width;

                    // A restored list position other than the top starts with the slider
                    // collapsed, matching what onScroll would do.
                    if (position != 0)
                        collapseSlider();
                }
            });
            // The adapter is set before the first reload, and the reload also starts the
            // five-minute cycle.
            setSliderAdapter();
            reloadSlider(); // to load by default all the smart content in the viewpager
        }
    }

    /**
     * setupAnimations creates the animations that slide the slider in and out.
     */
    private void setupAnimations() {
        // Slides in from one slider height above its position to its place, over 300 ms.
        expand = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1,
                Animation.RELATIVE_TO_SELF, 0);
        expand.setDuration(300);
        expand.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                slider.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Slides up by its own height. The slider is made GONE only after the animation ends.
        collapse = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1);
        collapse.setDuration(300);
        collapse.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                slider.setVisibility(View.GONE);
                adjustProgressSpinnerOffset();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Initializes the social wall list with a socialWallAdapter on the socialWallModel.
     * The adapter uses the ListBitmapHandler to load its images, and is wrapped in an
     * EndlessDataSourceAdapter which adds a loading item when loading more.
     * The list is scrolled back to the saved position.
     */
    protected void initSocialWallList() {
        // Set the listAdapters logic to the view.
        socialWallModel.addDelegate(socialWallDelegate = new SocialWallModelDelegate());
        socialWallAdapter = new SocialWallAdapter(socialWallModel, getActivity());
        socialWallAdapter.setBitmapHandler(getBitmapHandler());
        EndlessDataSourceAdapter endlessAdapter = new EndlessDataSourceAdapter(getActivity(), socialWallAdapter, com.pelnenix.appzKdGybuBUF.R.layout.list_item_loading);
        // The endless adapter listens to the model too, so it can show its loading row.
        socialWallModel.addDelegate(endlessAdapter);

        ListView socialWallList = getListView();
        socialWallList.setAdapter(endlessAdapter);
        socialWallList.setOnScrollListener(this);
        // The adapter is set first so the restored position and top can be applied.
        socialWallList.setSelectionFromTop(position, top);
    }

    private void initBackToTopButton() {
        backToTopButton = (TextView) getView().findViewById(com.pelnenix.appzKdGybuBUF.R.id.back_to_top_button);
        if (backToTopButton != null) {
            backToTopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    scrollToTop();
                }
            });
        }
    }

    private void scrollToTop() {
        if (getView() != null) {
            ((AutoScrollListView) getListView()).requestPositionToScreen(0, true);
        }
    }

    /**
     * Unregisters the content observer when the fragment is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(DEBUG)
            CCLogger.log(TAG,"onStop", "Method called");
        unregisterContentObserver();
    }

    /**
     * onListItemClick opens the target of the clicked feed item: the link of a social wall
     * item, or the entity an event post refers to.
     * @param listView - the list that was clicked.
     * @param view - the item view that was clicked.
     * @param position - the position of the clicked item in the list.
     * @param id - the row id of the clicked item.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The item is looked up at the clicked position minus two, so row N of the list shows
        // adapter item N-2. Adding or removing rows above the feed items shifts this offset.
        FeedItem item = (FeedItem) listView.getItemAtPosition(position - 2);
        if (item != null) {
            if (item.isSocialWallItem()) {
                FeedItem.FeedItemObject object = item.getObject();
                if (object != null) {
                    String url = object.getLink();
                    if (!TextUtils.isEmpty(url)) {
                        IntentBuilder intentBuilder = new IntentBuilder();
                        // http and https links open as web urls. Anything else is treated as an nx
                        // url.
                        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
                            Intent intent = intentBuilder.buildIntentFromUrl(getActivity(), url);
                            startActivity(intent);
                        } else {
                            Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), url);
                            startActivity(intent);
                        }
                    }
                }
            } else if (item.isEventPostItem()) {
                FeedItem.Target target = item.getTarget();
                if (target != null) {
                    String entityTableName = target.getObjectType();
                    String entityOid = target.getOid();
                    CompassItem.TableNameProvider tableNameProvider = CompassItem.TableNameProvider.providerFor(entityTableName);
                    // Opens the entity only when its type has a table provider and the item is
                    // still in the model.
                    if(tableNameProvider != null && socialWallModel.feedItemExists(item)) {
                        String nxUrl = SocialSharingHandler.getNxUrlForContext(tableNameProvider.getPluralForm(), entityOid);
                        if (nxUrl != null) {
                            IntentBuilder intentBuilder = new IntentBuilder();
                            Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), nxUrl);
                            startActivity(intent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Determines if the user is returning to a slider page whose item is still at the same
     * position in the loaded slider model.
     * @return - a boolean that checks conditionals and returns false if there is no cached page
     * to return from or other attributes to make it available for return to page.
     */
    private boolean returningToPage() {
        // True only when the loaded model still holds the saved oid at index sliderPage-1. For
        // example, page 2 with sliderItem "x" needs model item 1 to be "x". Any other case falls
        // back to the automatic slide from page 0.
        return sliderPage > 0 && sliderItem != null && sliderModel != null && sliderModel.isLoaded() && sliderModel.getCount() >= sliderPage && sliderModel.containsAt(sliderItem,sliderPage - 1);
    }

    /**
     * Reloads the slider depending on the current item.
     * If the slider is not on the first page it is moved there, otherwise the slider model
     * is loaded. Schedules the next reload in five minutes.
     */
    private void reloadSlider() {
        if (slider != null && slider.getCurrentItem() != 0) {
            // Only scrolls back to page 0 here. The load then happens in onPageSelected(0), which
            // also resets sliderPage, so both paths end up loading the model.
            slider.setCurrentItem(0, true);
        } else {
            if (sliderModel != null) {
                sliderModel.loadWithMore(false);
            }
        }
        if (reloadSliderHandler != null && reloadSliderThread != null) {
            // 300000 ms is five minutes. Every call posts one more run, so the reload repeats
            // until onDestroyView removes the callbacks.
            reloadSliderHandler.postDelayed(reloadSliderThread, 300000);
        }
    }

    /**
     * Marks the slider model as loaded and moves the slider straight to the saved sliderPage.
     */
    private void slideSmartContentToPage() {
        if (DEBUG)
            CCLogger.log(TAG, "slideSmartContentToPage", "Sliding to page.");
        if (slider != null && sliderModel != null){
            sliderModel.setLoaded();
            loadingSliderModel = false;
            slider.setCurrentItem(sliderPage,false);
        }
    }

    /**
     * Marks the slider model as loaded and, after two seconds, smoothly slides from the first
     * page to the second one if the slider is still on the first page.
     */
    private void slideSmartContentSmoothly() {
        if (DEBUG)
            CCLogger.log(TAG, "slideSmartContentSmoothly", "Sliding to content smoothly.");

        if (slider != null && sliderModel != null) {
            sliderModel.setLoaded();
            loadingSliderModel = false;
            // new Handler() binds to the looper of the thread calling this method, which is where
            // the page change is run.
            final Handler handler = new Handler();
            final Timer timer = new Timer();
            final TimerTask slideTask = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (slider != null) {
                                if (slider.getCurrentItem() == 0) {
                                    try {
                                        slider.setCurrentItem(1, true);
                                    } catch (IllegalArgumentException e) {
                                        CCLogger.warn(TAG, "slideSmartContentSmoothly", "scroll view no longer exists - probably the social wall list was scrolled down before slider automatically slides to the second card");
                                    }
                                }
                            }
                        }
                    });
                }
            };
            // The TimerTask runs on the Timer's own thread, so the page change is posted to the
            // Handler created on the calling thread. The check for page 0 skips the slide if the
            // user already moved.
            timer.schedule(slideTask, 2000);
        }
    }

    /**
     * Slides smart content smoothly once 1.5 seconds have passed since the load started.
     * @param timeToLoad - the time elapsed taken to load object.
     */
    private void slideSmartContentDelayed(final long timeToLoad) {
        if (DEBUG)
            CCLogger.log(TAG, "slideSmartContentDelayed", "Sliding to content smoothly delayed.");
        final Handler handler = new Handler();
        final Timer timer = new Timer();
        final TimerTask slideTask = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        slideSmartContentSmoothly();
                    }
                });
            }
        };
        // Only reached with timeToLoad below 1500, so the delay is positive. For example, a 400 ms
        // load waits 1100 ms. slideSmartContentSmoothly then adds its own 2000 ms, so the slide
        // happens 3.5 s after the load started.
        timer.schedule(slideTask, 1500 - timeToLoad);
    }

    /**
     * Implements the onPageChangeListener. Selecting the first page of the slider
     * reloads the smart content.
     */
    @Override public void onPageScrollStateChanged(int state) { }
    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
    @Override
    public void onPageSelected(int position){
        if (position == 0) {
            if (sliderModel != null) {
                sliderPage = 0;
                sliderModel.loadWithMore(false);
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void updateTheme() {
        if (slider != null) {
            // The hosting activity must be an AViewController.
            int navBackground = ((AViewController) getActivity()).getActionBarBackgroundColor();
            ColorDrawable colorDrawable = new ColorDrawable(navBackground);
            // 242 of 255 leaves the action bar colour about 95% opaque.
            colorDrawable.setAlpha(242);
            slider.setBackground(colorDrawable);

            swipeRefreshLayout.setColorSchemeResources(com.pelnenix.appzKdGybuBUF.R.color.nav_bar_background, android.R.color.darker_gray, com.pelnenix.appzKdGybuBUF.R.color.cc_title_bar_text);
        }
    }

    /**
     * onCreateOptionsMenu adds the add post action unless sharing is disabled or the user
     * is blocked.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The add post action is shown only when sharing is enabled and the user is not blocked.
        if (!SocialSharingHandler.isSharingDisabledOrUserBlocked()) {
            inflater.inflate(com.pelnenix.appzKdGybuBUF.R.menu.activity_feed_fragment, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Called when a menu item is selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case com.pelnenix.appzKdGybuBUF.R.id.action_add:
                onCreateGeneralPost();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * onCreateGeneralPost lets the user choose between a text and a photo post to the
     * activity feed, unless the access handler redirects the action.
     */
    private void onCreateGeneralPost() {
        if (!actionRedirected(SyncableAction.ACTIVITY_FEED)) {
            String title = "Post to activity feed";
            // The order of these entries must match the cases in getGridDialogItemClickDelegate.
            String[] items = new String[] { "Text", "Photo" };
            int[] icons = new int[] { R.drawable.document, R.drawable.cc_custom_camera };
            GridDialogFragment dialog = GridDialogFragment.buildDialog(title, items, icons, 2);
            dialog.setDialogOnClickDelegate(getGridDialogItemClickDelegate());
            dialog.show(getFragmentManager());
        }
    }

    private GridDialogFragment.GridDialogOnItemClickListenerDelegate getGridDialogItemClickDelegate() {
        return new GridDialogFragment.GridDialogOnItemClickListenerDelegate() {
            @Override
            public void onItemClick(int position) {
                switch (position) {
                    // The case numbers follow the order of items in onCreateGeneralPost: 0 is
                    // "Text" and 1 is "Photo".
                    case 0: // Text
                        SharedItem sharedItem = SharedItem.build(null, null, CompassItem.ShareType.ENTITY);
                        showShareDialog(sharedItem);
                        break;
                    case 1: // Photo
                        CameraHandler cameraHandler = new CameraHandler(getActivity());
                        // When nested, the capture is started from the parent fragment.
                        if(getParentFragment() != null)
                            imagePath = cameraHandler.captureImage(getParentFragment());
                        else
                            imagePath = cameraHandler.captureImage(ActivityFeedFragment.this);
                        break;
                }
            }
        };
    }

    /**
     * Shows the social sharing dialog for the given item.
     * @param sharedItem the item to share.
     */
    private void showShareDialog(SharedItem sharedItem) {
        SocialSharingDialog socialSharingDialog = SocialSharingDialog.shareWithSocialNetwork(sharedItem, null);
        socialSharingDialog.setTargetFragment(this, 0);
        if (getActivity() != null) {
            socialSharingDialog.show(getActivity().getSupportFragmentManager(), "social_sharing_dialog");
            socialSharingDialog.setHttpClientResultDelegate(getHttpClientResultDelegate());
        }
    }

    private HttpClientResultCallback getHttpClientResultDelegate() {
        return new HttpClientResultCallback() {
            // Shared by all callbacks of one request. The processing toast is shown only if no
            // toast exists after 1 s, so a request that finishes sooner shows only the success
            // toast.
            Toast toast;

            @Override
            public void didStartRequest() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (toast == null) {
                                    toast = Toast.makeText(ApplicationDelegate.getContext(), R.string.post_processing_toast_message, Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            }
                        }, 1000);
                    }
                });
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders responseHeaders, Object responseBody) {
                // If the processing toast was shown, the success toast is held back 3 s. A refresh
                // runs in every case.
                if (toast != null) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toast = Toast.makeText(ApplicationDelegate.getContext(), R.string.successful_post_toast_message, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }, 3000);
                } else {
                    toast = Toast.makeText(ApplicationDelegate.getContext(), R.string.successful_post_toast_message, Toast.LENGTH_SHORT);
                    toast.show();
                }
                refresh();
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                // Only an image upload timeout shows a message. Other errors show nothing.
                switch (hubError.getStatusCode()) {
                    case IMAGE_UPLOAD_TIMEOUT:
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ApplicationDelegate.getContext(), R.string.compass_hub_handler_message_image_upload_failed, Toast.LENGTH_SHORT).show();
                                    }
                                }, 1000);
                            }
                        });
                        break;
                }
            }
        };
    }

    private void showPhotoShareDialog(Uri imagePath, Bitmap imageThumbnail) {
        SharedItem sharedItem = new SharedItem();
        sharedItem.setShareType(CompassItem.ShareType.PHOTO);
        sharedItem.setImagePath(imagePath);
        sharedItem.setImageThumbnail(imageThumbnail);
        showShareDialog(sharedItem);
    }

    /**
     * Checks whether the access handler redirects the user instead of letting the
     * action proceed.
     * @param action the action the user wants to perform.
     * @return true if the user was redirected.
     */
    private boolean actionRedirected(SyncableAction action) {
        return handleAccess(action) != NavigationAccessController.AuthenticationAction.PROCEED_TO_CONTENT;
    }

    /**
     * Handles user access for an action through the access handler, if there is one.
     * @param action the action to perform.
     * @return the access being handled.
     */
    private NavigationAccessController.AuthenticationAction handleAccess(SyncableAction action) {
        AccessHandler accessHandler = getAccessHandler();
        // Without an access handler, the action always proceeds.
        return (accessHandler != null) ? accessHandler.handleAccess(action, null, "nx://eventCompass", getArguments())
                : NavigationAccessController.AuthenticationAction.PROCEED_TO_CONTENT;
    }

    protected AccessHandler getAccessHandler() {
        // A nested fragment looks up the access handler in its parent's fragment manager.
        if (getParentFragment() != null)
            return (AccessHandler) getParentFragment().getFragmentManager().findFragmentByTag("access_handler");
        else
            return (AccessHandler) getFragmentManager().findFragmentByTag("access_handler");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DEBUG)
            CCLogger.log(TAG, "onActivityResult", String.format("requestCode = %s, resultCode = %s, intent = %s",
                    requestCode, resultCode, data));

        switch (requestCode) {
            // Only request code 100 is handled. Results for any other code are ignored.
            case 100:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The flag is set even when data is null. The dialog then uses the
                        // imagePath returned by captureImage.
                        launchPhotoSharingDialog = true;
                        if (data != null) {
                            Uri uri = data.getData();
                            if (uri == null)
                                CCLogger.warn(TAG, "onActivityResult", String.format("Unable to get data from intent %s", data));
                            else if (getActivity() != null) {
                                String imageFilePath = ImageFilePath.getPath(getActivity(), uri);
                                // The content uri is turned into a file path, and both the path
                                // and its thumbnail are kept for the share dialog.
                                imagePath = Uri.parse(imageFilePath);
                                imageThumbnail = BitmapTransformer.getThumbnail(imagePath.toString());
                            }
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                    default:
                        CCLogger.error(TAG, "onActivityResult", String.format("Unexpected result from intent %s", resultCode));
                        break;
                }
                break;
        }
    }

    /**
     * Slides the slider into view
     */
    private void expandSlider() {
        if (slider != null) {
            slider.startAnimation(expand);
            // The flag changes when the animation starts, so onScroll does not start it again on
            // every scroll callback.
            expanded = true;
        }
    }

    /**
     * Slides the slider out of view
     */
    private void collapseSlider() {
        if (slider != null) {
            slider.startAnimation(collapse);
            expanded = false;
        }
    }

    /**
     * Shows the slider while the list is at its top and hides it otherwise. The back to top
     * button is shown while scrolling up and hidden while scrolling down or at the top.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Expands only at the top of the list and collapses elsewhere. The flag prevents repeated
        // animations.
        if(firstVisibleItem == 0 && !expanded) {
            expandSlider();
        } else if(firstVisibleItem != 0 && expanded) {
            collapseSlider();
        }

        // Shows the button while the first visible row decreases (scrolling up). It is hidden on
        // scrolling down or at the top.
        if (previousVisibleItem > firstVisibleItem) {
            showBackToTopButton(true);
        } else if (previousVisibleItem < firstVisibleItem || firstVisibleItem == 0) {
            showBackToTopButton(false);
        }

        previousVisibleItem = firstVisibleItem;
    }

    private void showBackToTopButton(boolean value) {
        int visibility = value ? View.VISIBLE : View.GONE;
        if (backToTopButton != null && backToTopButton.getVisibility() != visibility)
            backToTopButton.setVisibility(visibility);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Image loading is paused while the list is scrolling or flinging and resumes when it
        // becomes idle.
        boolean on = (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        getBitmapHandler().setPaused(on);
        pauseImageLoading(absListView, on);
    }

    private void pauseImageLoading(ViewGroup vg, boolean pause) {
        for (int i = 0, childCount = vg.getChildCount(); i < childCount; i++) {
            View v = vg.getChildAt(i);
            if (v != null) {
                // Rows without a feed photo are skipped.
                LoadableImageView feedImage = (LoadableImageView) v.findViewById(com.pelnenix.appzKdGybuBUF.R.id.cc_social_feed_photo);
                if (feedImage != null)
                    feedImage.setPaused(pause);
            }
        }
    }

    /**
     * Shows the refresh indicator and reloads the social wall model.
     */
    private void refresh()
    {
        if (socialWallModel != null){
            // The indicator is stopped by SocialWallModelDelegate when the load ends, fails or is
            // cancelled.
            swipeRefreshLayout.setRefreshing(true);
            socialWallModel.loadWithMore(false);
        }
    }

    private ContentObserver contentObserver;
    private void registerContentObserver() {
        Event event = ActiveEventHelper.getActiveEvent(this);
        if (event == null) {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - no event selected");
            return;
        } else if (contentObserver == null) {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - contentObserver is not initialized");
            return;
        }

        Uri uri = EventContentProvider.buildListUri(event, "event-compass").build();
        // An empty uri is not registered. It is logged and the method returns.
        if (uri == null || TextUtils.isEmpty(uri.toString())) {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - uri = " + uri);
            return;
        }

        try {
            // Observes the list uri and everything under it, since notifyForDescendants is true.
            getActivity().getContentResolver().registerContentObserver(uri, true, contentObserver);
        } catch (IllegalArgumentException e) {
            CCLogger.error(TAG, "registerContentObserver", "Unable to register content observer.", e);
        }
    }

    private void unregisterContentObserver() {
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
    }

    ListBitmapHandler getBitmapHandler() {
        // The factory is created on first use and reused for the fragment's lifetime.
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
            bitmapHandlerFactory.setDefaultLoadable(R.drawable.pre_load);
        }
        return bitmapHandlerFactory.getListBitmapHandler();
    }

    /**
     * This module is in charge of maintaining the adapter for the slider. Since this a nested
     * viewpager, this module does not handle the children adapters in this slider.
     */
    private void setSliderAdapter(){
        if (slider != null) {
            try {
                // The pages are fragments held by the child fragment manager.
                // getChildFragmentManager throws IllegalStateException once the fragment is
                // detached, and the old adapter is then kept.
                sliderAdapter = new SmartContentSliderAdapter(getChildFragmentManager(), width);
                slider.setAdapter(sliderAdapter);
            } catch (IllegalStateException e) {
                CCLogger.warn(TAG, "setSliderAdapter", "Fragment no longer exists - likely switching tabs.");
            }
        }
    }

    /**
     * ModelDelegate subclass that stops the refresh indicator and updates the list
     * whenever a SocialWallModel load ends.
     */
    class SocialWallModelDelegate implements IModelDelegate {

        @Override
        public IModel getModel() {
            return socialWallModel;
        }

        private void doneRefreshing() {
            // Skipped once the view is gone, since swipeRefreshLayout belongs to that view.
            if (getActivity() != null && getView() != null) {
                CCLogger.verbose(TAG, "SocialWallModelDelegate:doneRefreshing", "Method called");
                swipeRefreshLayout.setRefreshing(false);
                if (socialWallAdapter != null)
                    socialWallAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void modelDidStartLoad(IModel model) {
        }

        @Override
        public void modelDidFinishLoad(IModel model) {
            // Failed and cancelled loads also end the refresh indicator.
            doneRefreshing();
        }

        @Override
        public void modelDidFailLoadWithError(IModel model, String error) {
            doneRefreshing();
        }

        @Override
        public void modelDidCancelLoad(IModel model) {
            doneRefreshing();
        }

        @Override
        public void modelDidChange(IModel model) {
        }
    }

    /**
     * This is an inner class that uses a modeldelegate to check on the status of
     * model load times.
     */
    class SmartContentSliderModelDelegate implements IModelDelegate {

        @Override
        public IModel getModel() {
            return sliderModel;
        }

        // Set the model in a loading state so that we know when it is
        // finished with a load or not.
        @Override
        public void modelDidStartLoad(IModel model) {
            // The time is read by modelDidFinishLoad to work out how long to wait before sliding.
            loadStarted = System.currentTimeMillis();
            sliderModel.setLoading();
            loadingSliderModel = true;

        }

        // Tries to reload adapter with the model.
        @Override
        public void modelDidFinishLoad(IModel model) {
            if (DEBUG)
                CCLogger.log(TAG, "SmartContentSliderModelDelegate:modelDidFinishLoad", "Method called");
            // A new adapter is built on every finished load, so the pager shows the newly loaded
            // items.
            setSliderAdapter();
            final long timeToLoad = System.currentTimeMillis() - loadStarted;

            // A saved page that still matches jumps there without animation. Otherwise the
            // first-to-second page slide starts no sooner than 1.5 s after the load started:
            // immediately if the load took 1.5 s or more, after the remainder if it took less.
            if (returningToPage())
                slideSmartContentToPage();
            else
            if (timeToLoad >= 1500)
                slideSmartContentSmoothly();
            else
                slideSmartContentDelayed(timeToLoad);
        }

        @Override
        public void modelDidFailLoadWithError(IModel model, String error) {
            CCLogger.warn(TAG, "SmartContentSliderModelDelegate#modelDidFailLoadWithError", error);

        }

        @Override
        public void modelDidCancelLoad(IModel model) {

        }

        @Override
        public void modelDidChange(IModel model) {

        }
    }
}
