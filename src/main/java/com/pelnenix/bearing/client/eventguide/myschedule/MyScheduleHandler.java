package com.pelnenix.bearing.client.eventguide.myschedule;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.myschedule.adapter.ABaseCallback;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * MyScheduleHandler
 * 
 * Handles all interaction between My Schedule and the UI.
 * 
 * This class is responsible for returning relevant data 
 * from the data store related to the My Schedule functionality.
 * 
 *
 */
public class MyScheduleHandler {
    private static final String TAG = MyScheduleHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    /**
     * Removal through this overload always reports the cancellation to analytics.
     */
    public static void removeFromSchedule(ScheduleItem scheduleItem) {
        removeFromSchedule(scheduleItem, true);
    }

    /**
     * A null item is a no-op. A failed local save is logged and swallowed, so analytics and the
     * server sync below still run for that item.
     */
    public static void removeFromSchedule(ScheduleItem scheduleItem, boolean notifyAnalytics) {
        if (null != scheduleItem) {
            try {
                // The row is kept and marked deleted rather than removed. The schedule queries in
                // this class filter on that status, and the sync helper still gets the item.
                scheduleItem.saveWithStatus(ScheduleItem.Status.deleted);
            } catch (Exception exception) {
                CCLogger.error(TAG, "removeFromSchedule", String.format("Error - Could not delete scheduled item. " +
                        "scheduleItem = %s. Error message = %s", scheduleItem, exception.getLocalizedMessage()), exception);
            }

            // log this scheduling action
            if (notifyAnalytics) {
                // Items tied to an entity table are logged as a cancelled entity schedule item.
                // Items without one, such as appointments, go through logAppointment instead.
                if(!TextUtils.isEmpty(scheduleItem.getEntityTableName())){
                    AnalyticsEngine.logEventScheduleItem(TrackedParameterContext.ACTION_CONTEXT_DETAIL, TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY, TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CANCELED, 0, scheduleItem);
                } else {
                    AnalyticsEngine.logAppointment(scheduleItem);
                }
            }

            // Sync with api here.
            MyScheduleSyncHelper.getInstance().deleteFromSchedule(scheduleItem);
        }
    }

    /**
     * Returns the respective Session
     *
     * @param tableName table that contains the entity
     * @param oid SyncObject'd Internal Database id
     *
     * @return Session object
     */
    public Session findSession(String tableName, String oid) {
        // This returns null unless both arguments are non-null and tableName is "activities" (any
        // case). So a lookup made with "schedule_items" never yields a Session, even when the item
        // has a backing activity.
        if (DEBUG) { CCLogger.log(String.format("%s.findSession : tablename %s oid : %s", TAG, tableName, oid)); }

        // initialize return value
        Session session = null;

        // check if tablename is valid and oid is not null
        if ((null != tableName && null != oid)) {

            // find the session object
            if (tableName.equalsIgnoreCase("activities")) {
                session = SyncObject.findFirstByOid(Session.class, oid);
            }
        }

        return session;
    }

    /**
     * Finds the respective Session and adds it to the schedule
     *
     * @param tableName table that contains the entity
     * @param oid SyncObject'd Internal Database id
     *
     * @return Session object
     */
    public static Session addToSchedule(String tableName, String oid) {
        // tableName must be non-null, because equalsIgnoreCase is called on it. The found session
        // is returned even when scheduling is disabled and nothing was added.
        if (DEBUG) { CCLogger.log(String.format("%s.addToSchedule : tablename %s oid : %s", TAG, tableName, oid)); }

        // initialize return value
        Session session = null;

        // check if tablename is the session table
        if (tableName.equalsIgnoreCase("activities")) {

            // attempt to find the session object
            session = SyncObject.findFirstByOid(Session.class, oid);

            // if we found a session object, then add it to the schedule
            if(null != session){
                addToSchedule(session);
            }
        }

        // return the session object
        return session;
    }

    /**
     * Takes a Session object and adds it to the schedule/schedule item list.
     *
     * @param session Activity/Session object to be saved to the schedule/schedule item list
     */
    public static ScheduleItem addToSchedule(Session session) {
        // This returns null when no event is selected or session scheduling is off. Otherwise
        // session must be non-null.
        ScheduleItem item = null;
        Event event = Event.getSelectedEvent();
        // Only do something if scheduling is enabled
        if (event != null && event.isSessionSchedulingEnabled()) {

            // Create the new object
            item = new ScheduleItem();

            // Add some info to the new object
            item.setEntityRecordOid(session.getOid());
            item.setEntityTableName("activities");
            item.setName(session.getName());
            item.setLocation(session.getLocationName());

            // Add the geo-info if available
            Location location = SyncObject.findFirstByOid(Location.class, session.getLocationOid());
            // Each coordinate is stored as text and only when present, so a location with one
            // known coordinate sets just that one.
            if(null != location) {
                if(null != location.getLongitude()){
                    item.setLongitude(Double.toString(location.getLongitude()));
                }
                if(null != location.getLatitude()){
                    item.setLatitude(Double.toString(location.getLatitude()));
                }
            }

            // Move the necessary date(s)
            item.copyDateValueFromSyncObject(session, "start_datetime", "start_datetime");
            item.copyDateValueFromSyncObject(session, "end_datetime", "end_datetime");

            // update the schedule status to added
            item.setStatus(ScheduleItem.Status.added);
            // This lookup has no status filter, so a previously deleted item for the same session
            // is found too.
            ScheduleItem existingItem = SyncObject.findFirstByCriteria(ScheduleItem.class, String.format("%s = ? and %s = ?", "entity_table_name", "entity_record_oid"), new String[] {item.getEntityTableName(), item.getEntityRecordOid()});

            if(null != existingItem){
                // Reusing the stored id and oid keeps a re-added session on its existing record
                // instead of creating a second item for it.
                item.setId(existingItem.getId());
                item.setOid(existingItem.getOid());
            }

            // Saves the object to the new table
            item.save();

            // Check with the api here.
            MyScheduleSyncHelper.getInstance().addToSchedule(item);

            // log this scheduling action
            AnalyticsEngine.logEventScheduleItem(TrackedParameterContext.ACTION_CONTEXT_DETAIL,
                    TrackedParameterValue.EVENT_SCHEDULE_ITEM_TYPE_ENTITY,
                    TrackedParameterValue.EVENT_SCHEDULE_ITEM_ACTION_CREATED,
                    0,
                    item);
        }

        return item;
    }

    /**
     * Performs an update on the item passed in and syncs it with the server.
     *
     * @param item
     *                  item with changes
     */
    public void updateScheduleItem(ScheduleItem item) {
        // A save failure skips the sync. Any exception, including one from a null item, is logged
        // and not rethrown.
        try {
            item.saveWithStatus(ScheduleItem.Status.updated);

            // Sync with the Server
            MyScheduleSyncHelper.getInstance().updateScheduleItem(item);
        } catch (Exception exception) {
            CCLogger.error(TAG, "updateScheduleItem", String.format("Error - Could not update scheduled item. " +
                    "scheduleItem = %s. Error message = %s", item, exception.getLocalizedMessage()), exception);
        }
    }

    /**
     * Updates a Meeting Invitee with the new State and Status,
     *
     * @param invitee
     *                  The Invitee with the changes
     * @param state
     *                  New Invitee State (accept / decline)
     */
    public void updateInvitee(ScheduleItemInvitee invitee, ScheduleItemInvitee.State state) {
        // Analytics and sync run only after the new state was saved. A failure at any step is
        // logged and stops the rest.
        try {
            invitee.saveWithState(state);

            // log this scheduling action
            AnalyticsEngine.logAppointment(invitee);

            // Sync with the Server
            MyScheduleSyncHelper.getInstance().updateInvitee(invitee);
        } catch (Exception exception) {
            CCLogger.error(TAG, "updateInvitee", String.format("Error - Could not update invitee. " +
                    "invitee = %s. Error message = %s", invitee, exception.getLocalizedMessage()), exception);
        }
    }


    /**
     * Answers the invitation of the user's invitee row with this pk; the callback hears the state
     * the server kept (context: for telling the user of a failure).
     */
    public void updateState(long inviteeId, ScheduleItemInvitee.State state, ABaseCallback callback, Context context) {
        ScheduleItemInvitee invitee = SyncObject.findFirstByCriteria(ScheduleItemInvitee.class, "pk = ?", new String[]{String.valueOf(inviteeId)});
        if (invitee != null) {
            AnalyticsEngine.logAppointment(invitee);
            MyScheduleSyncHelper.getInstance().updateInvitee(invitee, state, callback, context);
        }
    }

    /**
     * Calls into the data layer to get My Schedule, reaches into each ScheduleItem,
     * and filters them out if the GroupRestriction rule kicks in.
     *
     * @return schedule items
     */
    public List<ScheduleItem> getMySchedule(String searchDate){

        // Query return values
        List<ScheduleItem> data = null;

        // initalize criteria string builder
        StringBuilder criteriaBuilder = new StringBuilder();


        // The two status conditions are grouped in parentheses so that the optional date filter
        // below applies to both.
        criteriaBuilder.append("( ");

        // query items which are not deleted
        String criteriaString = String.format(" %s != '%s' ", "status", ScheduleItem.Status.deleted);
        criteriaBuilder.append(criteriaString);

        criteriaBuilder.append(" OR ");

        // query all null values
        criteriaString = String.format(" %s IS NULL ", "status");
        // This is needed because `status != 'deleted'` is not true for a NULL status, so rows with
        // no status would otherwise be dropped.
        criteriaBuilder.append(criteriaString);

        criteriaBuilder.append(") ");


        // check if string is valid and is not empty
        if(!TextUtils.isEmpty(searchDate)){
            // searchDate must be in year-month-day form to equal strftime('%Y-%m-%d',
            // start_datetime). A null or empty searchDate returns items of all days.
            criteriaBuilder.append(" and (")
                .append(" strftime('%Y-%m-%d', ")
                .append("start_datetime")
                .append(")")
                .append(" = '")
                .append(searchDate)
                .append("' ")
                .append(") ");
        }


        // Fetch the My Schedule data from the data layer

        // Get the schedule items
        data = SyncObject.findByCriteria(ScheduleItem.class, criteriaBuilder.toString(),
            String.format("%s ASC, %s ASC", "start_datetime", "end_datetime"));

        // Enforce and/or update group restriction for this schedule item
        List<ScheduleItem> items = new ArrayList<ScheduleItem>();
        for(ScheduleItem item : data) {
            // Items the user's group may not view are dropped. Only the kept items are refreshed
            // from their backing activity.
            if(GroupRestriction.isUserAllowedToViewEntity(item.getEntityTableName(), item.getEntityRecordOid())) {
                // Will update duplicated schedule items with their backing activity if it exists
                // .. allowing the app to play back updated data for activities
                item.updateWithBackingActivity();
                items.add(item);
            }
        }
        
        return items;
    }

    /**
     * Constructs and returns a NxURl for the parameter ScheduleItem
     * @param item
     * @return
     */
    public String getNxUrlForScheduleItem(final ScheduleItem item) {
        // initialize nx url
        String nxUrl = null;

        // check if the schedule item is valid and the oid is not null
        if ((null != item) && (null != item.getOid())) {

            CompassUriBuilder uriBuilder = new CompassUriBuilder();
            uriBuilder.encodedPath("nx://detail");
            uriBuilder.appendQueryParameter("tableName", "schedule_items");
            uriBuilder.appendQueryParameter("oid", item.getOid());

            nxUrl = uriBuilder.toString();
        }

        // log
        if (DEBUG) { CCLogger.log(String.format("%s.getNxUrlForScheduleItem : nx url : %s", TAG, nxUrl)); }

        return nxUrl;
    }

    /**
     * Constructs and returns a NxURl for the parameter ScheduleItem's respective Activity
     * @param item
     * @return
     */
    public String getNxUrlForActivity(final ScheduleItem item) {

        // initialize nx url
        String nxUrl = null;

        // check if the schedule item is valid and the oid is not null
        if ((null != item) && (null != item.getEntityRecordOid())) {

            CompassUriBuilder uriBuilder = new CompassUriBuilder();
            // This always targets the activities table with the item's entity record oid, whatever
            // entity table name the item holds.
            uriBuilder.encodedPath("nx://detail");
            uriBuilder.appendQueryParameter("tableName", "activities");
            uriBuilder.appendQueryParameter("oid", item.getEntityRecordOid());

            nxUrl = uriBuilder.toString();
        }

        // log
        if (DEBUG) { CCLogger.log(String.format("%s.getNxUrlForActivity : nx url : %s", TAG, nxUrl)); }

        return nxUrl;
    }

    /**
     * Removes a respective ScheduleItem
     *
     * @param tableName table that contains the entity
     * @param oid SyncObject'd Internal Database id
     *
     * @return true if the activity was removed successfully, false otherwise
     */
    public static boolean removeFromSchedule(String tableName, String oid) {

        // log the action
        if (DEBUG) { CCLogger.log(String.format("%s.removeFromSchedule : tablename %s oid : %s", TAG, tableName, oid)); }

        // initialize return value
        boolean bSuccessful = true;

        // initialize schedule item
        ScheduleItem scheduleItem = null;

        // check if the schedule item belongs to the Session Table Name
        if ("activities".equalsIgnoreCase(tableName)) {

            // find the schedule item
            scheduleItem = findScheduleItemBySessionOid(oid);

        }

        // check if the schedule item belongs to the Schedule Item table
        else if ("schedule_items".equals(tableName)) {

            // find the schedule item
            scheduleItem = SyncObject.findFirstByOid(ScheduleItem.class, oid);
        }

        // check if the scheduled item is valid
        if(null != scheduleItem){

            // remove the schedule item
            MyScheduleHandler.removeFromSchedule(scheduleItem);
        }

        // otherwise
        else {

            // log
            if (DEBUG) { CCLogger.log(String.format("%s.removeFromSchedule : tablename %s oid : %s. No schedule item was found", TAG, tableName, oid)); }

            // set return value
            bSuccessful = false;
        }


        // True means an item was found and removal was attempted. A failed local save is logged
        // inside removeFromSchedule(ScheduleItem) and still returns true. "activities" matches in
        // any case, "schedule_items" only exactly.
        return bSuccessful;
    }

    /**
     * Find the schedule item based on the session entity oid
     *
     * @param sessionOid entity record oid
     *
     * @return schedule item
     */
    public static ScheduleItem findScheduleItemBySessionOid(String sessionOid) {

        // This matches on entity_record_oid alone, with no table name or status, so it can return
        // a deleted item.
        StringBuilder criteriaBuilder = new StringBuilder();
        criteriaBuilder.append(String.format("%s = ?", "entity_record_oid"));

        return SyncObject.findFirstByCriteria(ScheduleItem.class, criteriaBuilder.toString(), new String[]{sessionOid});
    }

    /**
     * Returns the Next possible AvailableAction for the Schedule and Check-in buttons.
     *
     * @param tableName Session
     * @param oid Session's oid
     *
     * @return AvailableAction
     */
    public AvailableAction getNextAvailableCheckinUserAction(String tableName, String oid) {
        // log
        if (DEBUG) { Log.d(TAG, String.format("getNextAvailableCheckinUserAction : tablename : %s, oid : %s", tableName, oid)); }

        // The result is NO_AVAILABLE_ACTION unless check-in is enabled and a Session is found.
        AvailableAction nextAction = AvailableAction.NO_AVAILABLE_ACTION;

        // Get the current Event
        Event event = Event.getSelectedEvent();
        if (event != null && event.isCheckinEnabled()) {

            // try fetching a scheduled item first
            ScheduleItem item = getScheduleItem(tableName, oid);

            // decide which oid to use
            String sessionOid = oid;

            // if we have a sched item and we align with a given search type, the oid should
            // be what what's in the schedule item for the session oid -- this ensures consistency
            // when passed along to subsequent views, as well as when a Session is found.
            if(null != item){
                // The item's entity record oid is used, so later views and findSession work with
                // the activity's oid.
                sessionOid = item.getEntityRecordOid();
            }

            // else if we have an oid and we have a table type of session, use the oid as provided
            else if(tableName.equals("activities")){
                sessionOid = oid;
            }

            // else set our oid to null, findSession below returns null in that case.
            else {
                // With a null oid, findSession returns null, so the action stays
                // NO_AVAILABLE_ACTION.
                sessionOid = null;
            }

            // now, try fetching the activity based on the session id
            Session session = findSession(tableName, sessionOid);

            // a custom schedule item without a backing activity has no check-in
            if (session != null) {
                if (!session.userHasCheckedIn()) {
                    nextAction = AvailableAction.CHECKIN;
                }
                else {
                    nextAction = AvailableAction.CHECKED_IN;
                }
            }
        }

        return nextAction;
    }

    /**
     * Returns the Next possible AvailableAction for the Schedule and Check-in buttons.
     *
     * @param tableName Session
     * @param oid Session's oid
     *
     * @return AvailableAction
     */
    @SuppressWarnings("deprecation")
    public AvailableAction getNextAvailableScheduleUserAction(String tableName, String oid) {
        // log
        if (DEBUG) { Log.d(TAG, String.format("getNextAvailableScheduleUserAction : tablename : %s, oid : %s", tableName, oid)); }

        // The result is NO_AVAILABLE_ACTION unless session scheduling is enabled and an item or a
        // Session is found.
        AvailableAction nextAction = AvailableAction.NO_AVAILABLE_ACTION;

        // Get the current Event
        Event event = Event.getSelectedEvent();

        if (event != null && event.isSessionSchedulingEnabled()) {

            // try fetching a scheduled item first
            ScheduleItem item = getScheduleItem(tableName, oid);

            // decide which oid to use
            String sessionOid = oid;

            // if we have a sched item and we align with a given search type, the oid should
            // be what what's in the schedule item for the session oid -- this ensures consistency
            // when passed along to subsequent views, as well as when a Session is found.
            if(null != item){
                sessionOid = item.getEntityRecordOid();
            }

            // else if we have an oid and we have a table type of session, use the oid as provided
            else if(tableName.equals("activities")){
                sessionOid = oid;
            }

            // else set our oid to null, findSession below returns null in that case.
            else {
                sessionOid = null;
            }

            // now, try fetching the activity based on the session id
            Session session = findSession(tableName, sessionOid);

            // An item without a Session can only be removed when editable. An item with a Session
            // can always be removed. A Session alone can be added.
            if (item != null || session != null) {
                // A schedule item without a backing activity can only be removed if it is editable.
                if (item != null && session == null) {
                    if(item.isEditable()){
                        nextAction = AvailableAction.REMOVE_FROM_SCHEDULE;
                    }
                }
                else if (item != null) {
                    nextAction = AvailableAction.REMOVE_FROM_SCHEDULE;
                }
                else {
                    nextAction = AvailableAction.ADD_TO_SCHEDULE;
                }
            }
        }

        return nextAction;
    }

    /**
     * Based on where an activity or schedule item is listed, and based on the state of the activity and its schedule
     * item, return the sequentially correct action available to the user.
     *
     * @param tableName
     *                     The name of table this item came from.  Name of the table might be SESSIONS or SCHEDULE_ITEMS
     *                     in most cases.
     * @param oid
     *                     The OID of the item being considered.  If it comes from the SESSIONS table, then this should
     *                     be the activity's OID.  If it comes from the SCHEDULE_ITEMS table, it's the schedule item's
     *                     OID that we mean.
     *
     * @return AvailableAction object representing the appropriate action free to the user.
     */
    public AvailableAction getNextAvailableUserAction(String tableName, String oid) {
        if (DEBUG) { CCLogger.log(TAG, "getNextAvailableUserAction", String.format("tablename : %s, oid : %s", tableName, oid)); }
        // The result is NO_AVAILABLE_ACTION when no event is selected, when neither item nor
        // Session is found, or when the Session lies outside the event's dates.
        AvailableAction nextAction = AvailableAction.NO_AVAILABLE_ACTION;

        // The object we'll populate with the appropriate oid based on the info passed in, whether that's a schedule item oid or activity oid
        Session session = null;
        ScheduleItem schedItem = null;

        // Get the current Event
        Event event = Event.getSelectedEvent();
        if (event != null) {

            // try fetching a scheduled item first
            schedItem = getScheduleItem(tableName, oid);

            // decide which oid to use
            String sessionOid = oid;

            // if we have a sched item and we align with a given search type, the oid should
            // be what what's in the schedule item for the session oid -- this ensures consistency
            // when passed along to subsequent views, as well as when a Session is found.
            if(null != schedItem){
                sessionOid = schedItem.getEntityRecordOid();
            }

            // else if we have an oid and we have a table type of session, use the oid as provided
            else if(tableName.equals("activities")){
                sessionOid = oid;
            }

            // else set our oid to null, findSession below returns null in that case.
            else {
                sessionOid = null;
            }

            // now, try fetching the activity based on the session id
            session = findSession(tableName, sessionOid);

            // We might have a ScheduleItem, or it might come from Activity
            // First, let's get the states for each.
            if (schedItem != null || session != null) {
                // A Session outside the event's start/end gets no action, even if it is on the
                // schedule.
                if (session != null && (session.startsAfterEventEnds() || session.endsBeforeEventStarts())) {
                    // Activity is in this device's db, but lies outside the event's start/end, so
                    //  there are no more actions to be had!!
                }
                else {
                    // Now we want to determine if the item being considered is a ScheduleItem (versus a public Activity)
                    boolean isCustomScheduleItem = (schedItem != null && session == null);

                    if (isCustomScheduleItem) {
                        if(schedItem.isEditable()){
                            // Editable ScheduleItems can only be removed.
                            nextAction = AvailableAction.REMOVE_FROM_SCHEDULE;
                        }
                        else {
                            nextAction = AvailableAction.NO_AVAILABLE_ACTION;
                        }
                    }
                    else {
                        // These four flags and hasScheduleItem are the only inputs the three
                        // helpers below use.
                        boolean activityHasStarted = session.hasStarted();
                        boolean activityHasEnded = session.hasEnded();
                        boolean userCanCheckin = session.userCanCheckin();
                        boolean userHasCheckedIn = session.userHasCheckedIn();

                        // the activity is on the user's schedule if a schedule item was found
                        boolean hasScheduleItem = (schedItem != null);

                        // check if scheduling and checkins are disabled (return NO_AVAILABLE_ACTION), else perform the logic regarding scheduling/check-in
                        if (!event.isSessionSchedulingEnabled() && !event.isCheckinEnabled()) {
                            nextAction = AvailableAction.NO_AVAILABLE_ACTION;
                        }
                        else if (event.isSessionSchedulingEnabled() && !event.isCheckinEnabled()) {
                            nextAction = getAvailableActionWithCheckinDisabled(activityHasStarted, activityHasEnded,
                                    userCanCheckin, userHasCheckedIn, hasScheduleItem);
                        }
                        else if (!event.isSessionSchedulingEnabled() && event.isCheckinEnabled()) {
                            nextAction = getAvailableActionWithSchedulingDisabled(activityHasStarted, activityHasEnded,
                                    userCanCheckin, userHasCheckedIn, hasScheduleItem);
                        }
                        else if (event.isSessionSchedulingEnabled() && event.isCheckinEnabled()) {
                            nextAction = getAvailableActionWithSchedulingAndCheckinEnabled(activityHasStarted, activityHasEnded,
                                    userCanCheckin, userHasCheckedIn, hasScheduleItem);
                        }
                    }
                }
            }
        }

        return nextAction;
    }

    private ScheduleItem getScheduleItem(String tableName, String oid) {
        ScheduleItem schedItem = null;

        // A null tableName or oid, or a table other than the two named exactly, yields null.
        if ((tableName != null) && (oid != null)) {
            if (tableName.equals("schedule_items")) {
                schedItem = getScheduleItemByOid(oid);
            } else if (tableName.equals("activities")) {
                schedItem = getScheduleItemFromSessionOid(oid);
            }
        }

        return schedItem;
    }

    protected AvailableAction getAvailableActionWithCheckinDisabled(boolean activityHasStarted,
            boolean activityHasEnded, boolean userCanCheckin, boolean userHasCheckedIn,
            boolean isScheduledActivity) {

        // With check-in off, only the schedule state matters. The time and check-in flags are
        // ignored.
        AvailableAction nextAction = AvailableAction.NO_AVAILABLE_ACTION;

        // check if they have a schedule item
        nextAction = isScheduledActivity ? AvailableAction.REMOVE_FROM_SCHEDULE : AvailableAction.ADD_TO_SCHEDULE;

        return nextAction;
    }


    protected AvailableAction getAvailableActionWithSchedulingDisabled(boolean activityHasStarted,
            boolean activityHasEnded, boolean userCanCheckin, boolean userHasCheckedIn,
            boolean isScheduledActivity) {

        AvailableAction nextAction = AvailableAction.NO_AVAILABLE_ACTION;

        // A check-in wins first. A running activity offers CHECKIN when allowed, and otherwise
        // MARK_AS_ATTENDED, as does an ended one. Before the start, nothing is offered.
        if (userHasCheckedIn) {
            nextAction = AvailableAction.CHECKED_IN;
        } else if (activityHasStarted && !activityHasEnded && userCanCheckin && !userHasCheckedIn) {
            nextAction = AvailableAction.CHECKIN;
        } else if (activityHasStarted && !activityHasEnded && !userCanCheckin && !userHasCheckedIn) {
            nextAction = AvailableAction.MARK_AS_ATTENDED;
        } else if (activityHasEnded && !userHasCheckedIn) {
            nextAction = AvailableAction.MARK_AS_ATTENDED;
        }

        return nextAction;
    }


    protected AvailableAction getAvailableActionWithSchedulingAndCheckinEnabled(
            boolean activityHasStarted, boolean activityHasEnded, boolean userCanCheckin,
            boolean userHasCheckedIn, boolean isScheduledActivity) {

        AvailableAction nextAction = AvailableAction.NO_AVAILABLE_ACTION;

        // Branches are tested in order, so an activity open for check-in reports check-in state
        // before any end-of-activity state.
        if (isScheduledActivity) {
            // this is a scheduled activity
            if (!activityHasStarted && !userCanCheckin) {
                nextAction = AvailableAction.REMOVE_FROM_SCHEDULE;
            } else if (userCanCheckin && !userHasCheckedIn) {
                nextAction = AvailableAction.CHECKIN;
            } else if (userCanCheckin && userHasCheckedIn) {
                nextAction = AvailableAction.CHECKED_IN;
            } else if (activityHasEnded && !userHasCheckedIn) {
                nextAction = AvailableAction.MARK_AS_ATTENDED;
            } else if (activityHasEnded && userHasCheckedIn) {
                nextAction = AvailableAction.CHECKED_IN;
            }
        } else {
            // Same order for an unscheduled activity, with ADD_TO_SCHEDULE replacing removal
            // before the start.
            if (!activityHasStarted && !userCanCheckin) {
                nextAction = AvailableAction.ADD_TO_SCHEDULE;
            } else if (userCanCheckin && !userHasCheckedIn) {
                nextAction = AvailableAction.CHECKIN;
            } else if (userCanCheckin && userHasCheckedIn) {
                nextAction = AvailableAction.CHECKED_IN;
            } else if (activityHasEnded && !userHasCheckedIn) {
                nextAction = AvailableAction.MARK_AS_ATTENDED;
            } else if (activityHasEnded && userHasCheckedIn) {
                nextAction = AvailableAction.CHECKED_IN;
            }
        }

        return nextAction;
    }

    /**
     * Only non-deleted items pointing at the activities table match. Unlike getMySchedule, rows
     * with a NULL status do not match, because `status != 'deleted'` is not true for NULL.
     */
    private ScheduleItem getScheduleItemFromSessionOid(String sessionOid) {
        ScheduleItem schedItem;

        StringBuilder criteriaBuilder = new StringBuilder();
        criteriaBuilder.append(String.format("%s = '%s'", "entity_table_name", "activities"));
        criteriaBuilder.append(" and ");
        criteriaBuilder.append(String.format("%s = ?", "entity_record_oid"));
        criteriaBuilder.append(" and ");
        criteriaBuilder.append(String.format("%s != '%s'", "status", ScheduleItem.Status.deleted));
        schedItem = SyncObject.findFirstByCriteria(ScheduleItem.class, criteriaBuilder.toString(), new String[]{sessionOid});

        return schedItem;
    }

    /**
     * Rows with a deleted or NULL status do not match, for the same reason as above.
     */
    private ScheduleItem getScheduleItemByOid(String oid) {
        ScheduleItem schedItem;

        StringBuilder criteriaBuilder = new StringBuilder();
        criteriaBuilder.append(String.format("%s = ?", "oid"));
        criteriaBuilder.append(" and ");
        criteriaBuilder.append(String.format("%s != '%s'", "status", ScheduleItem.Status.deleted));
        schedItem = SyncObject.findFirstByCriteria(ScheduleItem.class, criteriaBuilder.toString(), new String[]{oid});

        return schedItem;
    }

}
