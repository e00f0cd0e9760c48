/*
 * Shows one event session as a single scrolling list assembled from data binders: a main section
 * first, then, where they have content or are enabled, live Q&A, description, speakers, polls,
 * surveys, subsessions, photos, related sessions, documents and tags. onCreate restores the cached
 * related lists and game state from saved state. buildOtherObjects queries whatever is still
 * missing from the session model and stores a new adapter; onFinishFetchingAllRelatedObjects
 * attaches that adapter, restores the scroll position and starts the live Q&A and user-photo
 * requests. Between onStart and onStop the fragment listens for local broadcasts and active-event
 * content changes and refreshes the list. Bottom-button actions change bookmarks, schedule
 * entries, reminders, notes and photos, then update relatedMainData and redraw adapter position 0.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.detail.SnappingLinearLayoutManager;
import com.pelnenix.bearing.client.eventguide.detail.SubsessionHelper;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.AlertBannerDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DescriptiveTextDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DocsDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.LiveQADataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PresenterDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionPhotoDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionRowDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SurveyPollDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.TagDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.AlertBannerActions;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.AlertBannerCallback;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.SurveyPollAlertBanner;
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState;
import com.pelnenix.bearing.client.eventguide.detail.net.SessionUserPhotosFetcher;
import com.pelnenix.bearing.client.eventguide.detail.net.UserPhotosWatcher;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.reminders.SessionDetailReminderDialogFrag;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.model.Presenter;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SessionDetailMainSection;
import com.pelnenix.bearing.client.model.SessionRow;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.client.model.Track;
import com.pelnenix.bearing.client.socialsharing.SharedItem;
import com.pelnenix.bearing.client.socialsharing.SocialSharingListener;
import com.pelnenix.bearing.client.util.ImageFilePath;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.game.GameState;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment encapsulates the session detail view and retrieving its main
 * data.
 */
public class SessionDetailFragment extends ShareableDetailFragment<Session> implements
        SessionDetailMainCallback, UserPhotosWatcher {
    /**
     * Log tag passed to every CCLogger call in this class.
     */
    private static final String TAG = SessionDetailFragment.class.getSimpleName();
    /**
     * Only gates the photo-count log in photosFinishedDownloading.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_DETAIL;

    /**
     * Model behind the main section binder, which is always the first binder added. Bookmark,
     * schedule and reminder changes mutate this object and then redraw adapter item 0 instead of
     * rebuilding the list.
     */
    private SessionDetailMainSection relatedMainData;
    /**
     * Cached lazily. Null means "not built yet", so buildOtherObjects queries it. An empty list
     * means "built, nothing to show" and its section is skipped. These fields are written to and
     * read back from the saved-state bundle, so a recreated fragment does not query the database
     * again.
     */
    private ExpandableText descriptionData;
    private List<Presenter> relatedPresenters;
    private List<SessionRow> relatedSubsessions;
    private List<SessionRow> relatedSessions;
    private List<Tag> relatedTags;
    private List<Survey> relatedPolls;
    private List<Survey> relatedSurveys;

    /**
     * Helper for managing add/remove bookmark operations.
     */
    private BookmarkHelper bookmarkHelper;

    /**
     * Helper for handling content updates.
     */
    private ContentObserver contentObserver;

    /**
     * {@link android.content.BroadcastReceiver} which listens for global
     * application communication such as app wide updates to the user or being
     * added to another's attendee list.
     */
    private BroadcastReceiver broadcastReceiver;

    /**
     * Holds both planner-created and user-created photos. Its loaded flags decide whether
     * buildOtherObjects reloads planner photos and whether fetchUserGeneratedPhotos goes back to
     * the network.
     */
    private DetailPhotosModel relatedPhotos;
    /**
     * Replaced on every network fetch. onStop detaches this fragment only from the most recent
     * instance.
     */
    private SessionUserPhotosFetcher photosFetcher;
    /**
     * Stays null until onFinishFetchingAllRelatedObjects finds the view, which is why onPause
     * checks it.
     */
    private RecyclerView recyclerView;
    /**
     * Path of the photo picked through request code 100. It is kept in the bundle as a string so
     * the deferred share dialog still has it after recreation.
     */
    private Uri imagePath = null;
    /**
     * Tracks whether viewing this detail should still register a game player action. It is created
     * fresh from the active event or restored from the bundle.
     */
    private GameState gameState;

    /**
     * Set in onActivityResult and consumed once in onResume. The share dialog therefore opens only
     * after the fragment has resumed.
     */
    private boolean launchPhotoSharingDialog;
    /**
     * Created lazily by getPhotoSharingListener and reused on later calls.
     */
    private SocialSharingListener photoSharingListener;
    
    /**
     * Layout-manager scroll state. It is captured in onPause, kept in the bundle, and reapplied
     * after the adapter is attached.
     */
    private Parcelable listState;

    /**
     * Replaced only at the end of a successful buildOtherObjects. Broadcasts, the content observer
     * and live Q&A refresh it through notifications.
     */
    private RecyclerViewListBindAdapter adapter;

    /**
     * Non-null only when the photos section was added. Every loading and photo update checks for
     * null, so those calls do nothing when the section is hidden.
     */
    private SessionPhotoDataBinder photoDataBinder;

    /**
     * Both fields are non-null only when the live_qa feature flag was on during the build.
     * loadLiveQaState requires both before it fills them in.
     */
    private SectionHeaderDataBinder liveQASectionHeaderBinder;
    private LiveQADataBinder liveQaDataBinder;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each cached list is saved as a typed array, or as null when it was never built. A null
        // array makes onCreate leave the field null, so buildOtherObjects queries it again.
        super.onSaveInstanceState(outState);
        outState.putParcelable("session_main_data", relatedMainData);
        outState.putParcelable("description_data", descriptionData);
        outState.putParcelableArray("session_tags",
                relatedTags != null ? relatedTags.toArray(new Tag[relatedTags.size()]) : null);
        outState.putParcelableArray(
                "session_presenters",
                relatedPresenters != null ? relatedPresenters
                        .toArray(new Presenter[relatedPresenters.size()]) : null);
        outState.putParcelableArray("polls",
                relatedPolls != null ? relatedPolls.toArray(new Survey[relatedPolls.size()]) : null);
        outState.putParcelableArray(
                "surveys",
                relatedSurveys != null ? relatedSurveys.toArray(new Survey[relatedSurveys.size()])
                        : null);
        outState.putParcelableArray(
                "subsessions",
                relatedSubsessions != null ? relatedSubsessions.toArray(new SessionRow[relatedSubsessions.size()])
                        : null);
        outState.putParcelableArray(
                "related_sessions",
                relatedSessions != null ? relatedSessions.toArray(new SessionRow[relatedSessions
                        .size()]) : null);
        outState.putParcelable("recycler_layout_position", listState);
        // Stored only when present. onCreate parses it back only when the string key exists.
        if (imagePath != null) {
            outState.putString("imagePath", imagePath.toString());
        }
        outState.putParcelable("allRelatedPhotos", relatedPhotos);
        // Clears the flag before saving, so onStart skips the VIEW_SESSION_DETAIL registration
        // from then on. That holds for the restored copy, provided GameState parcels the flag, and
        // for this live object on its next start.
        gameState.setRegisterPlayerAction(false);
        outState.putParcelable("game_state", gameState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With saved state, every cached field is restored and nothing is queried here. Without
        // it, only a new GameState is created and the lists stay null for buildOtherObjects to
        // fill.
        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("recycler_layout_position");
            relatedMainData = savedInstanceState.getParcelable("session_main_data");
            descriptionData = savedInstanceState.getParcelable("description_data");

            relatedPhotos = savedInstanceState.getParcelable("allRelatedPhotos");
            Parcelable[] presenters = savedInstanceState.getParcelableArray("session_presenters");
            if (presenters != null) {
                // A list is restored only when its array was saved non-null. A missing key also
                // leaves the field null.
                relatedPresenters = SyncObject.restoreObjectFromParcelableArray(presenters,
                        Presenter.class);
            }
            Parcelable[] polls = savedInstanceState.getParcelableArray("polls");
            if (polls != null) {
                relatedPolls = SyncObject.restoreObjectFromParcelableArray(polls,
                        Survey.class);
            }
            Parcelable[] surveys = savedInstanceState.getParcelableArray("surveys");
            if (surveys != null) {
                relatedSurveys = SyncObject.restoreObjectFromParcelableArray(surveys,
                        Survey.class);
            }
            Parcelable[] subsessions = savedInstanceState.getParcelableArray("subsessions");
            if (subsessions != null) {
                relatedSubsessions = SyncObject.restoreObjectFromParcelableArray(subsessions,
                        SessionRow.class);
            }
            Parcelable[] relSessions = savedInstanceState.getParcelableArray("related_sessions");
            if (relSessions != null) {
                relatedSessions = SyncObject.restoreObjectFromParcelableArray(relSessions,
                        SessionRow.class);
            }
            Parcelable[] tags = savedInstanceState.getParcelableArray("session_tags");
            if (tags != null) {
                relatedTags = SyncObject.restoreObjectFromParcelableArray(tags, Tag.class);
            }
            if (savedInstanceState.getString("imagePath") != null) {
                imagePath = Uri.parse(savedInstanceState.getString("imagePath"));
            }

            // Restored from the bundle and not rebuilt, so a restored fragment keeps the register
            // flag that was cleared in onSaveInstanceState.
            gameState = savedInstanceState.getParcelable("game_state");
        } else {
            // A first creation starts a GameState for the current active event.
            gameState = new GameState(ActiveEventHelper.getActiveEvent(this));
        }
        // Created on both paths because toggleBookmark uses it for single-session changes.
        bookmarkHelper = new BookmarkHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates the layout. The list is made visible, and the progress bar hidden, in
        // onFinishFetchingAllRelatedObjects.
        return inflater.inflate(
                R.layout.view_detail_main_list, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position so that reattaching the list, or recreating the fragment,
        // returns to the same row.
        if (recyclerView != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        super.onFinishFetchingAllRelatedObjects();

        // With no view, nothing is attached and neither network request starts.
        View view = getView();

        if (view != null) {
            recyclerView = (RecyclerView) view.findViewById(R.id.view_detail_main_recyclerview);
            RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
            // Turns off the change animation that SimpleItemAnimator plays on item changes. The
            // frequent notifyItemChanged(0) and notifyDataSetChanged calls then redraw rows
            // without a cross-fade.
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }
            // Attaches whatever adapter buildOtherObjects last stored, then shows the list.
            recyclerView.setLayoutManager(new SnappingLinearLayoutManager(getActivity()));
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);

            // The scroll state is restored after the adapter is set, so the layout manager has
            // items to position.
            if (listState != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(listState);
            }
            ((ProgressBar) view.findViewById(R.id.view_detail_main_progressbar))
                    .setVisibility(View.GONE);

            // Uses the same feature flag under which buildOtherObjects created the live Q&A
            // binders, so the request runs only when those binders exist.
            if (ApplicationSettings.isFeatureEnabled("live_qa")) {
                loadLiveQaState();
            }

            if (getDataModel() != null) {
                // Passes false, so cached user photos are reused when relatedPhotos already has
                // them loaded.
                fetchUserGeneratedPhotos(false);
            }
        }
    }

    /**
     * Builds the binders for the objects related to the session once the
     * session has been loaded.
     *
     * @param arguments Saved state passed on to the superclass
     */
    @Override
    protected void buildOtherObjects(Bundle arguments) {
        super.buildOtherObjects(arguments);

        // getString and the fragment state checks can throw IllegalStateException once the
        // activity is gone. The catch below logs that case and leaves the previous adapter in
        // place.
        try {
            // Requires a loaded model and an attached fragment. Otherwise no adapter is built and
            // the field keeps its old value.
            if (getDataModel() != null && isAdded()) {
                // The order of this list is the order of rows on screen. Later code inserts
                // banners at index 1 to place them just below the main section.
                List<RecyclerViewDataBinder> binders = new ArrayList<RecyclerViewDataBinder>();
                RecyclerViewListBindAdapter sessionDetailAdapter = new RecyclerViewListBindAdapter();
                Event event = ActiveEventHelper.getActiveEvent(this);
                // Session main section (schedule +, bookmark, photo, etc.)
                if (relatedMainData == null) {
                    // Built only once. After restoration the saved section is reused.
                    relatedMainData = buildMainSection();
                }
                // The callback, bookmark flag and next schedule action are refreshed on every
                // build, including for a restored section, because they can change while the
                // screen is away.
                relatedMainData.setSessionDetailMainCallback(this);
                relatedMainData.setIsBookmarked(Bookmark.isBookmark(getTableName(), getOid()));
                relatedMainData.setAvailableScheduleAction(new MyScheduleHandler().getNextAvailableScheduleUserAction(
                        getTableName(), getOid()));
                // Added first, so the main section is what notifyItemChanged(0) redraws elsewhere
                // in this class.
                binders.add(new SessionMainSectionDataBinder(sessionDetailAdapter, this, relatedMainData));

                if (ApplicationSettings.isFeatureEnabled("live_qa")) {
                    // Starts with an empty header and a null state. The section only gets a title
                    // and content once loadLiveQaState confirms live Q&A is enabled for this
                    // session.
                    liveQASectionHeaderBinder = new SectionHeaderDataBinder(sessionDetailAdapter, ""); // Use an empty string and set the text after knowing live qa is enabled in loadLiveQaState
                    binders.add(liveQASectionHeaderBinder);

                    liveQaDataBinder = new LiveQADataBinder(sessionDetailAdapter, getOid(), null); // Use null when we don't know the live qa state yet
                    binders.add(liveQaDataBinder);
                }

                // Description
                if (descriptionData == null) {
                    // Wrapped once and cached, so it is also saved and restored with the fragment.
                    descriptionData = new ExpandableText(getDataModel().getSessionDescription());
                }
                // TextUtils.isEmpty is true for both null and "", so a session with no description
                // gets neither the header nor the text row.
                if (!TextUtils.isEmpty(descriptionData.getText())) {
                    binders.add(new SectionHeaderDataBinder(sessionDetailAdapter,
                            getString(R.string.cc_description)));
                    binders.add(new DescriptiveTextDataBinder(sessionDetailAdapter, descriptionData));
                }

                // Presenters
                if (relatedPresenters == null) {
                    // An empty result hides the speakers header as well as the rows.
                    relatedPresenters = buildPresenters();
                }
                if (!relatedPresenters.isEmpty()) {
                    binders.add(new SectionHeaderDataBinder(sessionDetailAdapter,
                            getString(R.string.cc_speakers)));
                    binders.add(new PresenterDataBinder(sessionDetailAdapter, relatedPresenters));
                }

                // Tags are built before polls and surveys because their names filter which polls
                // and surveys relate to this session.
                if (relatedTags == null) {
                    relatedTags = buildTags();
                }

                // Only names are kept. Two tags with the same name count once.
                Set<String> tags = new HashSet(relatedTags.size());
                for (Tag tag : relatedTags) {
                    tags.add(tag.getName());
                }

                if (relatedPolls == null) {
                    // event is passed straight to buildPolls, which returns an empty list when it is null.
                    relatedPolls = buildPolls(tags, event);
                }
                // The header binder is kept in a final local so the banner can scroll to it later.
                if (!relatedPolls.isEmpty()) {
                    final SectionHeaderDataBinder headerDataBinder = new SectionHeaderDataBinder(sessionDetailAdapter,
                            getString(R.string.cc_polls));
                    binders.add(headerDataBinder);
                    binders.add(new SurveyPollDataBinder(sessionDetailAdapter, relatedPolls,
                            getDataModel()));
                    // Restored polls can be non-empty even when there is now no active event,
                    // which is why the empty-string fallback exists here.
                    final String eventOid = event == null ? "" : event.getOid();
                    // Type 0 marks the poll banner. It receives both start and end times, while
                    // the survey banner below receives only the end time.
                    final AlertBannerActions pollsBanner = new SurveyPollAlertBanner.Builder()
                            .eventOid(eventOid)
                            .sessionOid(getDataModel().getOid())
                            .startDateTime(getDataModel().getStartDatetime())
                            .endDateTime(getDataModel().getEndDatetime())
                            .type(0)
                            .build();
                    // Inserted at index 1, directly under the main section. If the survey banner
                    // is also shown it is inserted later at index 1 too, giving the order [main,
                    // survey banner, poll banner, ...].
                    if (pollsBanner.shouldDisplay()) {
                        binders.add(1, new AlertBannerDataBinder(sessionDetailAdapter,
                                        getString(R.string.session_detail_poll_alert),
                                        new AlertBannerCallback() {
                                            @Override
                                            public void onBannerClick() {
                                                // Looks up the position at tap time through the
                                                // adapter field. The scroll target therefore
                                                // includes any banners inserted above the header.
                                                int position = adapter.getPosition(headerDataBinder, 0);
                                                recyclerView.smoothScrollToPosition(position);
                                                AnalyticsEngine.logEventAlertAction(
                                                        TrackedParameterValue.ALERT_POLL,
                                                        TrackedParameterValue.ALERT_TAPPED_ACTION,
                                                        SessionDetailFragment.this.getOid(),
                                                        SessionDetailFragment.this.getTableName()
                                                );
                                            }

                                            @Override
                                            public void onDismiss() {
                                                // Dismisses the banner first and then records the
                                                // dismissal in analytics.
                                                pollsBanner.dismiss();
                                                AnalyticsEngine.logEventAlertAction(
                                                        TrackedParameterValue.ALERT_POLL,
                                                        TrackedParameterValue.ALERT_DISMISSED_ACTION,
                                                        SessionDetailFragment.this.getOid(),
                                                        SessionDetailFragment.this.getTableName()
                                                );
                                            }
                                        }
                                )
                        );
                    }
                }

                // Like polls, this is empty when there is no active event.
                if (relatedSurveys == null) {
                    // Uses the same tag-name set and event as the polls.
                    relatedSurveys = buildSurveys(tags, event);
                }
                if (!relatedSurveys.isEmpty()) {
                    final SectionHeaderDataBinder headerDataBinder = new SectionHeaderDataBinder(sessionDetailAdapter,
                            getString(R.string.cc_surveys));
                    binders.add(headerDataBinder);
                    binders.add(new SurveyPollDataBinder(sessionDetailAdapter, relatedSurveys, getDataModel()));

                    final String eventOid = event == null ? "" : event.getOid();
                    // Type 1 marks the survey banner. No start time is passed.
                    final AlertBannerActions surveysBanner = new SurveyPollAlertBanner.Builder()
                            .eventOid(eventOid)
                            .sessionOid(getDataModel().getOid())
                            .endDateTime(getDataModel().getEndDatetime())
                            .type(1)
                            .build();
                    if (surveysBanner.shouldDisplay()) {
                        binders.add(1, new AlertBannerDataBinder(sessionDetailAdapter,
                                        getString(R.string.session_detail_survey_alert),
                                        new AlertBannerCallback() {
                                            @Override
                                            public void onBannerClick() {
                                                int position = adapter.getPosition(headerDataBinder, 0);
                                                recyclerView.smoothScrollToPosition(position);
                                                AnalyticsEngine.logEventAlertAction(
                                                        TrackedParameterValue.ALERT_SURVEY,
                                                        TrackedParameterValue.ALERT_TAPPED_ACTION,
                                                        SessionDetailFragment.this.getOid(),
                                                        SessionDetailFragment.this.getTableName()
                                                );
                                            }

                                            @Override
                                            public void onDismiss() {
                                                surveysBanner.dismiss();
                                                AnalyticsEngine.logEventAlertAction(
                                                        TrackedParameterValue.ALERT_SURVEY,
                                                        TrackedParameterValue.ALERT_DISMISSED_ACTION,
                                                        SessionDetailFragment.this.getOid(),
                                                        SessionDetailFragment.this.getTableName()
                                                );
                                            }
                                        }
                                )
                        );
                    }
                }

                // Subsessions
                if (relatedSubsessions == null) {
                    // A session with no subsessions gets neither header nor rows.
                    relatedSubsessions = buildSubsessions();
                }
                if (!relatedSubsessions.isEmpty()) {
                    binders.add(new SectionHeaderDataBinder(sessionDetailAdapter,
                            getString(R.string.cc_subsessions)));
                    binders.add(new SessionRowDataBinder(sessionDetailAdapter, relatedSubsessions));
                }

                // Planner photos are loaded when there is no model, or when a restored model has
                // not loaded them yet. A restored model that already has them is reused as it is.
                if (relatedPhotos == null || !relatedPhotos.isPlannerPhotosLoaded()) {
                    if (relatedPhotos == null) {
                        relatedPhotos = new DetailPhotosModel();
                    }
                    relatedPhotos.setPlannerCreatedPhotos(buildPlannerCreatedPhotos());
                }

                // The callback is set on every build, including when the model came from saved
                // state.
                relatedPhotos.setSessionDetailMainCallback(this);

                // The section appears when users could add photos because social sharing is
                // enabled, or when planner photos exist. Otherwise photoDataBinder stays null.
                if (isSocialSharingEnabledForEvent() || relatedPhotos.plannerPhotosCount() > 0) {
                    binders.add(new SectionHeaderDataBinder(sessionDetailAdapter,
                            getString(R.string.cc_photos)));
                    photoDataBinder = new SessionPhotoDataBinder(sessionDetailAdapter,
                            relatedPhotos,
                            "activities", getOid(), getActivity());
                    binders.add(photoDataBinder);
                }

                // Related sessions
                if (relatedSessions == null) {
                    relatedSessions = buildRelatedActivities();
                }
                if (!relatedSessions.isEmpty()) {
                    binders.add(new SectionHeaderDataBinder(sessionDetailAdapter,
                            getString(R.string.cc_related_sessions)));
                    binders.add(new SessionRowDataBinder(sessionDetailAdapter, relatedSessions));
                }

                // Documents are not cached in a field, so this list is rebuilt on every build and
                // is not saved.
                List<Asset> docsList = buildDocuments();
                if (!docsList.isEmpty()) {
                    binders.add(new SectionHeaderDataBinder(sessionDetailAdapter,
                            getString(R.string.cc_documents)));
                    binders.add(new DocsDataBinder(sessionDetailAdapter, docsList));
                }

                if (relatedTags != null && !relatedTags.isEmpty()) {
                    // Tags come last. Their links use getSessionTagBaseUrl, chosen from the
                    // feature flags at build time.
                    binders.add(new TagDataBinder(sessionDetailAdapter, relatedTags, getSessionTagBaseUrl(), getTableName()));
                }

                // The adapter receives all binders at once and is published to the field only
                // after the whole list is assembled.
                sessionDetailAdapter.addAllBinder(binders);
                adapter = sessionDetailAdapter;
            }
        } catch (IllegalStateException e) {
            // The exception is logged as a warning only. Any binders built so far are discarded.
            CCLogger.warn(TAG, "buildOtherObjects", "Activity might be destroyed - " + e.getMessage());
        }
    }

    private void loadLiveQaState() {
        // An asynchronous GET. Its callbacks can arrive after the fragment has left the screen, so
        // the success path checks isAdded again.
        CompassHttpClient.getInstance().get(getLiveQaStateUrl(), new HttpClientResultCallback() {
            @Override
            public void didStartRequest() { }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // Only an HTTP 200 response with a String body is parsed. Any other status, and
                // the error callback, leave the section hidden with its empty header.
                if (statusCode == HttpURLConnection.HTTP_OK && result instanceof String) {
                    try {
                        JSONObject resultJson = JSONObjectInstrumentation.init((String) result);
                        SessionLiveQAState liveQaState = new SessionLiveQAState(resultJson);
                        // A state that is not enabled changes nothing. The binder checks cover a
                        // fragment that was detached, or a build that did not create the live Q&A
                        // binders.
                        if (liveQaState.isEnabled() && isAdded() && adapter != null
                                && liveQaDataBinder != null && liveQASectionHeaderBinder != null) {
                            liveQaDataBinder.updateLiveQaState(liveQaState);
                            liveQASectionHeaderBinder.setHeaderText(getString(R.string.live_qa_title));
                            // A full refresh, because the header text and the Q&A rows both
                            // change.
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        // A parse failure is logged and the section stays in its initial hidden
                        // state.
                        CCLogger.error(TAG, "loadLiveQaState", "Unable to get json", e);
                    }
                }
            }

            @Override
            public void didFinishWithError(HubError hubError) { }
        });
    }

    private String getLiveQaStateUrl() {
        // Builds the endpoint URL with the session oid as a path segment.
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_LIVE_QA_STATE);
        builder.appendPath(getOid());
        // The access token is appended only when a local token exists. Signed-out users call the
        // endpoint without it.
        if (!TextUtils.isEmpty(AuthenticationHelper.getLocalAccessToken())) {
            builder.appendAccessToken();
        }
        return builder.toString();
    }

    private String getSessionTagBaseUrl() {
        Event activeEvent = ActiveEventHelper.getActiveEvent(this);
        // The activities link is used only when the app-wide flag is on, there is an active event,
        // and that event enables the updated format. Failing any of the three falls back to the
        // multilevel list. Both templates leave %s for a tag oid and request 20 items per page.
        return ApplicationSettings.isFeatureEnabled("updated_schedule_format")
                && activeEvent != null
                && activeEvent.featureEnabled(Event.Feature.UPDATED_SCHEDULE_FORMAT)
                        ? "nx://activities/?tag_oid=%s&queryPageSize=20"
                        : "nx://multilevelList/?listName=ScheduleByTopic&listLevel=2&tag_oid=%s&queryPageSize=20";
    }

    @Override
    protected String getDetailContentTitle() {
        // Null when the model is not loaded yet.
        return getDataModel() != null ? getDataModel().getName() : null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            Uri dataUri;
            switch (requestCode) {
                case 100:
                    if (data != null) {
                        dataUri = data.getData();
                        if (getActivity() != null) {
                            //Wait for onResume to show Share Dialog
                            launchPhotoSharingDialog = true;
                            // Converts the picked content Uri into a file path before parsing it
                            // back into a Uri for sharing. The flag set above makes onResume show
                            // the dialog.
                            imagePath = Uri.parse(ImageFilePath.getPath(getActivity(), dataUri));
                        }
                    }
                    break;
                // Request code 555 means a live Q&A question was submitted. A short snackbar
                // confirms it when the view exists.
                case 555:
                    if (getView() != null) {
                        Snackbar snackbar = Snackbar.make(getView(), R.string.live_qa_question_submitted_toast, Snackbar.LENGTH_SHORT);
                        snackbar.show();
                    }
                    break;
                // Request code 9001 is the reminder dialog, set as target in bottomButtonClicked.
                // A missing CREATED_OR_UPDATED extra reads as false.
                case 9001:
                    if (getView() != null) {
                        boolean reminderCreatedOrUpdated =  data.getBooleanExtra("CREATED_OR_UPDATED",false);
                        if (relatedMainData != null) {
                            relatedMainData.setHasReminder(reminderCreatedOrUpdated);
                            if(adapter != null) {
                                // Redraws only the main section row, so its reminder indicator
                                // updates.
                                adapter.notifyItemChanged(0);
                            }
                        }
                    }
                // Case 9001 has no break and falls into default, which only breaks.
                default:
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister call in onStop. A new receiver and observer are created on
        // every start.
        registerBroadcastReceiverAndContentObserver();
        // The view is registered as a player action only while the flag is still set and the host
        // is a GuideActivity.
        if (gameState.shouldRegisterPlayerAction() && getActivity() instanceof GuideActivity) {
            ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.VIEW_SESSION_DETAIL);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the dialog is shown, so it appears once per picked photo.
        if (launchPhotoSharingDialog) {
            launchPhotoSharingDialog = false;
            showPhotoShareDialog(imagePath);
        }
    }


    private void showPhotoShareDialog(Uri imagePath) {
        // Describes the share as a photo attached to this session's table and oid, then hands it
        // to the shared dialog flow.
        SharedItem sharedItem = new SharedItem();
        sharedItem.setEntityTableName(getTableName());
        sharedItem.setEntityOid(getOid());
        sharedItem.setShareType(CompassItem.ShareType.PHOTO);
        sharedItem.setImagePath(imagePath);

        showShareDialog(sharedItem);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the broadcast and content notifications that would otherwise refresh a stopped
        // screen.
        unregisterBroadcastReceiverAndContentObserver();
        if (photosFetcher != null) {
            // Detaches from the most recent fetcher, so its results no longer reach this fragment
            // after onStop.
            photosFetcher.removeWatcher(this);
        }
    }

    /**
     * Constructs the main session detail section.
     *
     * @return SessionDetailMainSection containing main session data.
     */
    private SessionDetailMainSection buildMainSection() {
        // Eagerly fetch the main asset
        Asset asset = getDataModel().imageMainAsset();

        // Eagerly fetch track and parent session
        Track track = Track.findFirstByOid(Track.class, getDataModel().getTrackOid());
        // parentSession is null for a top-level session, which leaves parentName null. parentOid
        // is still passed through as stored.
        Session parentSession = SyncObject.findFirstByOid(Session.class,
                getDataModel().getParentSessionOid());

        // The table name is fixed to "activities", and the time range is formatted in the selected
        // event's time zone. The bookmark flag captured here is set again on every
        // buildOtherObjects.
        return new SessionDetailMainSection.Builder()
                .oid(getDataModel().getOid())
                .tableName("activities")
                .sessionName(getDataModel().getName())
                .time(DateUtility.formatDisplayableStartAndEndDate(
                        getDataModel().getStartDatetime(),
                        getDataModel().getEndDatetime(), Event.getSelectedEventTimeZone(),
                        true))
                .imageUrl(asset != null ? asset.getAssetUrl() : null)
                .locationName(getDataModel().getLocationName())
                .locationOid(getDataModel().getLocationOid())
                .parentName(parentSession != null ? parentSession.getName() : null)
                .parentOid(getDataModel().getParentSessionOid())
                .trackName(track != null ? track.getName() : null)
                .trackColor(track != null ? track.getColor() : null)
                .codeName(getDataModel().getSessionCode())
                .isSubsession(SubsessionHelper.isSubsession(getDataModel()))
                .hasSubsessions(SubsessionHelper.hasSubsessions(getDataModel()))
                .hasReminder(Reminder.reminderExistsFor(getDataModel()))
                .isBookmarked(Bookmark.isBookmark(getTableName(),
                        getOid()))
                .build();
    }

    /**
     * Builds list of presenters related to this session's oid.
     * 
     * @return List of related presenters.
     */
    private List<Presenter> buildPresenters() {
        // Looks up the presenters by the session's oid.
        return Presenter.getPresentersForActivityWithRelatedItems(getDataModel().getOid());
    }

    private List<Survey> buildPolls(Set<String> relatedTags, Event event) {
        // An empty list when there is no event or the event has polls turned off.
        if (event == null || !event.featureEnabled(Event.Feature.POLL)) return Collections.emptyList();
        // POLLING-type surveys related to this session or to any of its tag names.
        return Survey.getRelatedSurveys(getDataModel(), relatedTags, Survey.SurveyType.POLLING);
    }

    private List<Survey> buildSurveys(Set<String> relatedTags, Event event) {
        // An empty list when there is no event or the event has surveys turned off.
        if (event == null || !event.featureEnabled(Event.Feature.SURVEY)) return Collections.emptyList();
        // STANDARD-type surveys use the same session and tag matching as polls.
        return Survey.getRelatedSurveys(getDataModel(), relatedTags, Survey.SurveyType.STANDARD);
    }

    /**
     * Builds list of session subsession 
     * 
     * @returns List of subsessions
     */
    private List<SessionRow> buildSubsessions() {
        // Subsession rows keyed by this session's oid.
        return SessionRow.getSessions(SessionRow.SessionType.SUBSESSION, getDataModel().getOid());
    }

    /**
     * Builds list of related sessions 
     * 
     * @returns List of related sessions 
     */
    private List<SessionRow> buildRelatedActivities() {
        // Same lookup as subsessions, but with the RELATED row type.
        return SessionRow.getSessions(SessionRow.SessionType.RELATED, getDataModel().getOid());
    }

    /**
     * Builds list of photos created by the planner.
     * 
     * @return list of planner created assets
     */
    private List<Asset> buildPlannerCreatedPhotos() {
        // Planner photos are the model's detail image assets.
        return getDataModel().imageDetailAssets();
    }

    /**
     * Gets a list of only those assets that are of type DOCUMENT.
     * 
     * @return list of assets which represent documents.
     */
    private List<Asset> buildDocuments() {
        // The model's document assets are filtered again by exact type. For example, ["DOCUMENT",
        // "document", null] keeps only the first: equals is case-sensitive, and calling it on the
        // literal returns false for a null type.
        List<Asset> assets = new ArrayList<Asset>();
        for (Asset asset : getDataModel().documentAssets()) {
            if ("DOCUMENT".equals(asset.getAssetType())) {
                assets.add(asset);
            }
        }

        return assets;
    }

    /**
     * Builds list of related tags
     * @return List of tags
     */
    private List<Tag> buildTags() {
        // SQL ordering by name that ignores case, so "alpha" sorts before "Beta".
        String orderBy = "name COLLATE NOCASE ASC";
        return Tag.getRelatedTagsForEntity("activities", getDataModel().getOid(), orderBy);
    }

    /**
     * Set up message handlers
     */
    private void registerBroadcastReceiverAndContentObserver() {
        // The filter covers the five actions handled in the switch below. Other actions never
        // reach the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.userAddedToAttendeeList");
        filter.addAction("com.pelnenix.messagingChange");
        filter.addAction("com.pelnenix.userUpdated");
        filter.addAction("com.pelnenix.userChanged");
        filter.addAction("com.pelnenix.photo.shareFinished");

        // Update any views on the screen because the user
        // has either messaged someone, or they've been added to another
        // person's list.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The first three actions only redraw the list from its current data.
                switch (intent.getAction()) {
                    case "com.pelnenix.userAddedToAttendeeList":
                    case "com.pelnenix.messagingChange":
                    case "com.pelnenix.userUpdated":
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    // A user change resets the one-time offline photo dialog for the active event,
                    // so the new user can be warned once.
                    case "com.pelnenix.userChanged":
                        Event event = ActiveEventHelper.getActiveEvent(SessionDetailFragment.this);
                        if (event != null) {
                            PreferencesHelper.setBooleanUserOneTimePreferenceForEvent(
                                    event.getOid(),
                                    "photosDialog", false);
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    // Forces a network refetch even when user photos are already loaded, so a
                    // just-shared photo appears.
                    case "com.pelnenix.photo.shareFinished":
                        fetchUserGeneratedPhotos(true);
                        break;
                    default:
                         break;
                }
            }
        };
        // Registered through LocalBroadcastManager with the application context, so it only
        // receives broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .registerReceiver(broadcastReceiver, filter);

        // Create an observer for the event content provider info
        contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

            @Override
            public void onChange(boolean selfChange) {
                // The one-argument overload delegates to the Uri overload, so both notification
                // paths trigger the same redraw.
                onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        };

        // Register the observer for the event
        Event event = ActiveEventHelper.getActiveEvent(this);
        if (event != null && contentObserver != null) {
            Uri uri = AppContentProvider.getEventUri(event);

            // Registered only for a non-empty event Uri. With notifyForDescendants set to false,
            // only changes reported for that exact Uri trigger a redraw.
            if (uri != null && !TextUtils.isEmpty(uri.toString())) {
                getActivity().getContentResolver().registerContentObserver(
                        uri, false, contentObserver);
            }
        }
    }

    /**
     * Remove message handlers
     */
    private void unregisterBroadcastReceiverAndContentObserver() {
        // Clearing the field makes a second unregister of the receiver do nothing.
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                    .unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        // The observer is unregistered unconditionally, even when no event Uri was registered in
        // onStart.
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);

    }

    @Override
    protected SocialSharingListener getPhotoSharingListener() {
        // One listener instance is created and reused for all later share flows.
        if (photoSharingListener == null) {
            photoSharingListener = new SocialSharingListener() {

                @Override
                public void onPhotoShareStarted() {
                    if (getActivity() != null) {
                        // Posted to the UI thread, so the binder's loading state changes there
                        // whatever thread reports the start.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (photoDataBinder != null) {
                                    photoDataBinder.setLoading(true);
                                }
                            }
                        });
                    }
                }

                // Nothing happens here. The loading state is cleared only when populatePhotos
                // runs, for example after the shareFinished broadcast forces a refetch.
                @Override
                public void onPhotoShareFinished() { }

                @Override
                public void onNoteShared() { }

                @Override
                public void onNoteDeleted() { }
            };
        }
        return photoSharingListener;
    }

    private void fetchUserGeneratedPhotos(boolean forceFetch) {
        // Without forcing, already loaded user photos are shown again without a request.
        if (!forceFetch && relatedPhotos.isUserPhotosLoaded()) {
            populatePhotos();
        } else if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            Event event = ActiveEventHelper.getActiveEvent(this);
            // The warning appears only when planner photos exist, an activity and event are
            // present, and it has not been shown yet for this event. For example, offline with two
            // planner photos and the preference false: the dialog shows and the preference becomes
            // true, so the next offline visit stays quiet.
            if (relatedPhotos.plannerPhotosCount() > 0 && getActivity() != null && event != null
                    && !(PreferencesHelper
                            .getBooleanUserOneTimePreferenceForEvent(event.getOid(),
                                    "photosDialog"))) {
                SimpleAlertDialogBuilder.showSingleButtonDialog(getActivity(),
                        R.string.cc_no_network,
                        R.string.detail_user_photo_fetching_error_message,
                        R.string.detail_user_photo_fetching_error_button);
                PreferencesHelper.setBooleanUserOneTimePreferenceForEvent(
                        event.getOid(),
                        "photosDialog", true);
            }
        } else {
            // Online path. The spinner is shown before deciding whether a request is needed.
            if (photoDataBinder != null) {
                photoDataBinder.setLoading(true);
            }
            boolean isAuthenticated = AuthenticationHelper.isAuthenticated();
            // Only a signed-in user at an event with social sharing gets a network fetch.
            // Otherwise the current photos are shown, which also clears the spinner.
            if ((isAuthenticated && isSocialSharingEnabledForEvent())) {
                // Old user photos are dropped before the request, so stale ones do not survive a
                // refetch.
                relatedPhotos.clearUserCreatedPhotos();
                photosFetcher = new SessionUserPhotosFetcher();
                // The watcher is added before the fetch starts. Results come back through
                // photosFinishedDownloading or photosFinishedDownloadingWithError.
                photosFetcher.addWatcher(this);
                photosFetcher.fetchPhotosFor(getOid());
            } else {
                populatePhotos();
            }

        }
    }

    @Override
    protected String getTableName() {
        // Table name used for bookmark lookups, schedule queries, analytics and shared items.
        return "activities";
    }

    @Override
    Class getDataModelClass() {
        return Session.class;
    }

    @Override
    protected String setupTitleBarText() {
        // Returns null without an activity and "" without a model. In either of those last two
        // cases the activity title is set to match.
        String title = null;
        if (getActivity() != null) {
            title = getDataModel() != null ? getDataModel().getName() : "";

            getActivity().setTitle(getDataModel() != null ? getDataModel().getName() : "");
        }
        return title;
    }

    @Override
    public void bottomButtonClicked(int buttonIndex) {
        // The button index selects the action: 0 notes, 1 reminder, 2 schedule, 3 bookmark, 4
        // camera. Any other index does nothing.
        switch (buttonIndex) {
            case 0:
                // The notes editor opens only when actionRedirected returns false for NOTE.
                if (!actionRedirected(SyncableAction.NOTE)) {
                    showDetailEditNotesFragment();
                }
                break;
            case 1:
                SessionDetailReminderDialogFrag reminderDialog = new SessionDetailReminderDialogFrag();
                // Request code 9001 sends the dialog's result to onActivityResult, which updates
                // the reminder indicator.
                reminderDialog.setTargetFragment(this, 9001);
                reminderDialog.setRemindable(getDataModel());
                reminderDialog.show(getFragmentManager(), "SESSION_DETAIL_REMINDER_DIALOG_TAG");
                break;
            case 2:
                // A signed-out user is offered login unless the loginToSyncSchedule setting is
                // enabled. Dialog type 1 maps back to the schedule toggle in
                // onOptionalLoginIgnored.
                if (!AuthenticationHelper.isAuthenticated()
                        && !AppSetting
                                .settingEnabledForKey("loginToSyncSchedule")) {
                    showLoginOptionDialog("loginToSyncSchedule", 1);
                } else {
                    handleToggleScheduleButtonClick();
                }
                break;
            case 3:
                if (!AuthenticationHelper.isAuthenticated()
                        && !AppSetting
                                .settingEnabledForKey("loginToSyncBookmarks")) {
                    // Dialog type 0 maps back to the bookmark toggle in onOptionalLoginIgnored.
                    showLoginOptionDialog("loginToSyncBookmarks", 0);
                } else {
                    handleToggleBookmark();
                }
                break;
            case 4:
                // Analytics is logged before the redirect check, so a tap is counted even when the
                // camera does not open.
                AnalyticsEngine.logDetailPageMetrics(TrackedActionType.EVENT_PHOTO_TAKEN,
                        getTableName(), getOid());
                if (!actionRedirected(SyncableAction.PHOTO)) {
                    CameraHandler cameraHandler = new CameraHandler(getActivity());
                    cameraHandler.captureImage(this);
                }
                break;
        }
    }

    @Override
    protected void onOptionalLoginIgnored(AlertDialogFragment dialog) {
        // Resumes the action the user was about to take when they declined to log in.
        Bundle bundle = dialog.getArguments();
        if (bundle != null) {
            // Bundle.getInt returns 0 for a missing key, so a dialog without this argument falls
            // through to the bookmark toggle.
            int dialogType = bundle.getInt("optionalLoginDialogType");
            switch (dialogType) {
                case 0:
                    handleToggleBookmark();
                    break;
                case 1:
                    handleToggleScheduleButtonClick();
                    break;
            }
        }
    }

    /**
     * Toggles the bookmark state of the session. For a sub-session the user
     * is asked whether the change applies to the single sub-session or to the
     * whole group.
     */
    private void handleToggleBookmark() {
        // Without main section data there is no current star state, so the tap is ignored.
        if (relatedMainData != null) {
            final boolean intentToBookmark; // On/off state for the user
            // The target state is the opposite of the current star. A bookmarked session becomes
            // unbookmarked.
            if (!relatedMainData.isBookmarked()) {
                intentToBookmark = true;
            } else {
                intentToBookmark = false;
            }

            if (relatedMainData.isSubsession()) {
                // Dialog mode 0 asks about adding a bookmark and mode 2 about removing one. The
                // first callback changes the whole group and the second changes only this session.
                SubsessionHelper.showSubsessionDialog(
                        intentToBookmark ? 0 : 2,
                        getActivity(),
                        new Runnable() {
                            @Override
                            public void run() {
                                toggleBookmark(false, intentToBookmark);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                toggleBookmark(true, intentToBookmark);
                            }
                        });
            } else {
                // A non-subsession changes only itself unless it has subsessions, in which case
                // the group path also covers them.
                toggleBookmark(!relatedMainData.hasSubsessions(), intentToBookmark);
            }
        }
    }

    /**
     * This method performs the guts of changing the bookmark state.
     *
     * If only a single session needs to be bookmarked, the toggle goes to
     * BookmarkHelper. Otherwise it goes to SubsessionHelper, since we may have
     * to deal with a collection of subsessions.
     *
     * Either way, the UI is updated afterwards.
     *
     * @param isSingle
     *            True if only the session is to have it's bookmark changed,
     *            false if we have to deal with it's associated subsessions.
     * @param intent
     *            The intended change, aka On/Off state.
     */
    private void toggleBookmark(boolean isSingle, boolean intent) {
        // The single path needs an oid and goes through bookmarkHelper. The group path needs the
        // loaded model.
        if (isSingle && getOid() != null) {
            bookmarkHelper.toggleBookmarkSingleAsync(getTableName(), getOid(), intent);
        } else if (getDataModel() != null) {
            SubsessionHelper.toggleBookmarkGroupAsync(getDataModel(), intent);
        }

        // Update the star on the session detail main section.
        relatedMainData.setIsBookmarked(intent);
        // The star is updated right away, without waiting for the asynchronous bookmark change to
        // complete.
        adapter.notifyItemChanged(0);
    }

    /**
     * We got a "toggle" button event on the session detail main section.
     * Depending on the state of the button, we either add to schedule or
     * remove from schedule. If we have a subsession, we may have to do a
     * check with the user to make sure they really intend to schedule the
     * session/subssion
     */
    private void handleToggleScheduleButtonClick() {
        if (relatedMainData != null) {
            AvailableAction buttonState = relatedMainData.getAvailableScheduleAction();
            // When no schedule action is available, the tap changes nothing and nothing is
            // redrawn.
            if (buttonState == AvailableAction.NO_AVAILABLE_ACTION) {
                return;
            }

            // Any state other than ADD_TO_SCHEDULE is treated as a removal.
            final boolean isIntendedToAddToSchedule = buttonState == AvailableAction.ADD_TO_SCHEDULE;

            // Check for sub-session
            if (relatedMainData.isSubsession()) {
                // Dialog mode 1 asks about adding and mode 3 about removing. The first callback
                // changes the group and the second changes only this session.
                SubsessionHelper
                        .showSubsessionDialog(
                                isIntendedToAddToSchedule ? 1 : 3,
                                getActivity(),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        toggleSchedule(false, isIntendedToAddToSchedule);
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        toggleSchedule(true, isIntendedToAddToSchedule);
                                    }
                                });
            } else {
                // As with bookmarks, a parent session with subsessions takes the group path.
                toggleSchedule(!relatedMainData.hasSubsessions(), isIntendedToAddToSchedule);
            }
        }
    }

    /**
     * Actual worker method for changing the schedule state for the session
     * detail.
     *
     * @param isSingle
     *            If true, only the main session detail has it's schedule
     *            touched. Otherwise, it's subsessions may be involved in the
     *            changes.
     * @param isIntendedToAddToSchedule
     *            The action to take, True to add the session to the schedule,
     *            False to remove it.
     */
    private void toggleSchedule(boolean isSingle, boolean isIntendedToAddToSchedule) {
        if (isSingle) {
            // The single path passes the model directly, with no null check.
            SubsessionHelper.toggleScheduleSingleAsync(getDataModel(),
                    isIntendedToAddToSchedule);
        } else if (getDataModel() != null) {
            SubsessionHelper.toggleScheduleGroupAsync(getDataModel(),
                    isIntendedToAddToSchedule);
        }

        // Only additions to the schedule count as a player action.
        if (getActivity() instanceof GuideActivity && isIntendedToAddToSchedule) {
            ((GuideActivity) getActivity())
                    .registerPlayerAction(PlayerAction.TriggerName.ADD_SESSION);
        }
        // The button flips to the opposite action. After an add it offers REMOVE_FROM_SCHEDULE,
        // and after a removal it offers ADD_TO_SCHEDULE.
        relatedMainData.setAvailableScheduleAction(isIntendedToAddToSchedule
                ? AvailableAction.REMOVE_FROM_SCHEDULE : AvailableAction.ADD_TO_SCHEDULE);
        // Update the schedule button on session main section.
        adapter.notifyItemChanged(0);
    }    

    @Override
    public void photosFinishedDownloading(List<Asset> photoList) {
        // Logs only in debug builds of this detail screen.
        if (DEBUG) {
            CCLogger.log(TAG, "photosFinishedDownloading",
                    String.format("Finished downloading %d photos", photoList.size()));
        }
        Event event = ActiveEventHelper.getActiveEvent(this);
        // A successful download resets the offline warning preference, so a later offline visit
        // can warn once again.
        if (event != null) {
            PreferencesHelper.setBooleanUserOneTimePreferenceForEvent(
                    event.getOid(), "photosDialog", false);
        }

        // Covers results that arrive before buildOtherObjects created the model. The new model
        // also gets the callback.
        if (relatedPhotos == null) {
            relatedPhotos = new DetailPhotosModel();
            relatedPhotos.setSessionDetailMainCallback(this);
        }

        relatedPhotos.setUserCreatedPhotos(photoList);
        // Pushes the merged planner and user photos to the binder and clears the spinner.
        populatePhotos();
    }

    @Override
    public void photosFinishedDownloadingWithError(String message) {
        CCLogger.error(TAG, "photosFinishedDownloadingWithError", message);

        // On failure, user photos are set to an empty list, or a new model is created when there
        // was none, so only planner photos remain.
        if (relatedPhotos == null) {
            relatedPhotos = new DetailPhotosModel();
            relatedPhotos.setSessionDetailMainCallback(this);
        } else {
            relatedPhotos.setUserCreatedPhotos(Collections.<Asset>emptyList());
        }

        populatePhotos();
    }

    private void populatePhotos() {
        // Does nothing while the photos section is hidden. Otherwise it stops the spinner first
        // and then hands the binder the current model.
        if (photoDataBinder != null) {
            photoDataBinder.setLoading(false);
            photoDataBinder.setPhotos(relatedPhotos);
        }
    }
}
