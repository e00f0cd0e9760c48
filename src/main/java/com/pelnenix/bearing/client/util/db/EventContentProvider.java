package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.schedule.schema.IGeneratedScheduleView;
import com.pelnenix.bearing.client.eventguide.schedule.schema.VActivitiesSchema;
import com.pelnenix.bearing.client.eventguide.schedule.schema.VMyScheduleSchema;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventContentProvider extends ContentProvider
{
    private static final String TAG = EventContentProvider.class.getSimpleName();
    
    /**
     * Match codes returned by uriMatcher and switched on by query and notifyForUri; several routes
     * use bare numbers instead (3 activities, 15 schedule-items, 16 group-restrictions).
     */
    private static final int CUSTOM_LISTS = 100;
    private static final int MULTI_LEVEL_LIST = 200;
    private static final int LOCATIONS = 300;
    private static final int ACTIVITY_TRACKS = 400;
    private static final int MY_SCHEDULE = 600;
    private static final int INVITATIONS = 700;
    private static final int ANY = 1000;

    /**
     * notifyForUri resolves the matched URI to one of these names; a hit also notifies the event's
     * activity-tracks list. Its switch only ever yields "group-restrictions".
     */
    public static final String[] activityTracksTypes = {"group-restrictions", "schedule-items", "activities"};

    /**
     * Columns of the invitations list (the user's rows of the my-schedule view).
     */
    public static final class Columns
    {
        public static final String ACCEPT_STATUS = "my_invitation_state";
    }

    /**
     * Values of Columns.ACCEPT_STATUS: an invitation not answered yet needs action.
     */
    public static final class AcceptanceTypes
    {
        public static final String NEEDS_ACTION = "pending";
    }

	/*
	 * Mappings for UriMatcher instances
	 */
	public static final String AUTHORITY = getAuthority();
	/**
	 * In each pattern the leading "*" stands for the event oid segment; query reads that same
	 * segment as the database oid.
	 */
	private static final UriMatcher uriMatcher;
	static {

		// URIs that match nothing return NO_MATCH (-1), which query sends to its default branch.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "*/organizations",            1);
		uriMatcher.addURI(AUTHORITY, "*/activities",               3);
		uriMatcher.addURI(AUTHORITY, "*/people",                   5);
		uriMatcher.addURI(AUTHORITY, "*/pages",			           7);
		uriMatcher.addURI(AUTHORITY, "*/maps",			           12);
		uriMatcher.addURI(AUTHORITY, "*/attendees",		           14);
        uriMatcher.addURI(AUTHORITY, "*/group-restrictions",       16);
        uriMatcher.addURI(AUTHORITY, "*/translations",             17);

		uriMatcher.addURI(AUTHORITY, "*/organizations/*",  2);
		uriMatcher.addURI(AUTHORITY, "*/activities/*",     4);
		uriMatcher.addURI(AUTHORITY, "*/people/*",         6);
		uriMatcher.addURI(AUTHORITY, "*/pages/*",	       8);
		uriMatcher.addURI(AUTHORITY, "*/maps/*",	       11);
		uriMatcher.addURI(AUTHORITY, "*/locations/*",      10);
		uriMatcher.addURI(AUTHORITY, "*/attendees/*",      13);
		uriMatcher.addURI(AUTHORITY, "*/multi-level-lists", MULTI_LEVEL_LIST);
        uriMatcher.addURI(AUTHORITY, "*/activity-tracks", ACTIVITY_TRACKS);
        // The list and item forms share one code, so query treats both alike; the trailing segment
        // is not used as a filter, and any row restriction must come through selection.
        uriMatcher.addURI(AUTHORITY, "*/activity-tracks/*", ACTIVITY_TRACKS);
        uriMatcher.addURI(AUTHORITY, "*/schedule-items", 15);
        uriMatcher.addURI(AUTHORITY, "*/schedule-items/*", 15);
        uriMatcher.addURI(AUTHORITY, "*/my-schedule", MY_SCHEDULE);
        uriMatcher.addURI(AUTHORITY, "*/my-schedule/*", MY_SCHEDULE);
        uriMatcher.addURI(AUTHORITY, "*/invitations", INVITATIONS);


		uriMatcher.addURI(AUTHORITY, "*/custom-lists",       CUSTOM_LISTS);
		uriMatcher.addURI(AUTHORITY, "*/multi-level-lists/*", MULTI_LEVEL_LIST);

		uriMatcher.addURI(AUTHORITY, "*/custom-lists/*",           CUSTOM_LISTS);
		uriMatcher.addURI(AUTHORITY, "*/map*/locations*/",         LOCATIONS);

		// Catches a URI with only the event oid segment; query has no case for ANY, so it falls to
		// the default branch.
		uriMatcher.addURI(AUTHORITY, "*/", ANY);
	}

    /**
     * Runs during static initialisation of AUTHORITY, before the matcher is filled, and is also
     * used directly by getType and the URI builders.
     */
    private static String getAuthority()
    {
        return "com.pelnenix.appzKdGybuBUF" + ".event.provider";
    }

	@Override
	public boolean onCreate()
	{
		// No setup is done here; query fetches its helper from StorageManager on every call.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
        // The event oid is read before matching, so a URI with no path segments throws
        // IndexOutOfBoundsException rather than reaching the default branch.
        String eventOid = uri.getPathSegments().get(0);

        DBContext dbContext = new DBContext.EventDb(eventOid);

        Cursor resultCursor = null;

        switch ( uriMatcher.match(uri) )
		{
            case 3:

            // Queries for any event other than the active one, or made while no event is active
            // (equals(null) is false), break out and return null.
            if (eventOid.equals(StorageManager.getEventDatabaseOid())) {
                DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
                resultCursor = queryHelper.query(dbContext, false, "activities", projection, selection, selectionArgs, null, null, sortOrder, null);
                if (resultCursor != null) {
                    // Lets notifyChange on this URI, for example from notifyForUri, mark the
                    // cursor's content as changed.
                    resultCursor.setNotificationUri(getContext().getContentResolver(), uri);
                    return resultCursor;
                }
            }
            break;

            case ACTIVITY_TRACKS:
                if (eventOid.equals(StorageManager.getEventDatabaseOid())) {
                    IGeneratedScheduleView viewSchema = new VActivitiesSchema();
                    DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
                    // Unlike the other cases this passes "oid" right after selectionArgs, the slot
                    // SQLiteDatabase.query uses for groupBy.
                    resultCursor = queryHelper.query(dbContext, false, viewSchema.getTableName(), projection, selection, selectionArgs, "oid", null, sortOrder, null);
                    if (resultCursor != null) {
                        resultCursor.setNotificationUri(getContext().getContentResolver(), uri);
                        return resultCursor;
                    }
                }
                return null;

            // Both schedule-items forms land here and query the schedule_items table with the
            // caller's selection unchanged.
            case 15:
                if (eventOid.equals(StorageManager.getEventDatabaseOid())) {
                    DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
                    resultCursor = queryHelper.query(dbContext, false, "schedule_items", projection, selection, selectionArgs, null, null, sortOrder, null);
                    if (resultCursor != null) {
                        resultCursor.setNotificationUri(getContext().getContentResolver(), uri);
                        return resultCursor;
                    }
                }
                return null;

            case MY_SCHEDULE:

                if (eventOid.equals(StorageManager.getEventDatabaseOid())) {
                    IGeneratedScheduleView viewSchema = new VMyScheduleSchema();
                    DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();

                    // Restrict to items without an invitation or invited for the current user
                    String modifiedSelection = "( my_invitation_ident IS NULL OR my_invitation_ident = ? )";
                    // Example: selection "day = ?" becomes "day = ? AND ( my_invitation_ident IS
                    // NULL OR my_invitation_ident = ? )"; an empty or null selection becomes the
                    // clause alone.
                    if (TextUtils.isEmpty(selection)) {
                        selection = modifiedSelection;
                    } else {
                        selection = selection.concat(" AND " + modifiedSelection);
                    }
                    // Signed out, the ident is the empty string, so rows match only when the
                    // invitation ident is NULL or empty.
                    String ident = User.getInstance().getIdent() != null ? User.getInstance().getIdent() : "";
                    String[] modifiedSelectionArgs = {ident};
                    if (selectionArgs != null) {
                        // Add User ident to the selection arguments
                        List<String> args = new ArrayList<String>(Arrays.asList(selectionArgs));
                        args.add(ident);
                        // The ident goes last because the added clause's placeholder follows the
                        // caller's; {"42"} becomes {"42", ident}. The list is one longer than
                        // selectionArgs, so toArray allocates a new array and the caller's array
                        // is left unchanged.
                        modifiedSelectionArgs = args.toArray(selectionArgs);
                    }

                    resultCursor = queryHelper.query(dbContext, false, viewSchema.getTableName(), projection, selection, modifiedSelectionArgs, null, null, sortOrder, null);
                    if (resultCursor != null) {
                        resultCursor.setNotificationUri(getContext().getContentResolver(), uri);
                        return resultCursor;
                    }
                }
                return null;

            case INVITATIONS:
                // The items others invited the user to: rows of the my-schedule view with the
                // user's invitee row (none while signed out).
                if (eventOid.equals(StorageManager.getEventDatabaseOid())) {
                    // Unlike MY_SCHEDULE there is no IS NULL branch, so rows without an invitation
                    // are excluded; the ident is again bound as the last argument.
                    String mine = "my_invitation_ident = ?";
                    List<String> args = new ArrayList<String>();
                    if (selectionArgs != null) {
                        args.addAll(Arrays.asList(selectionArgs));
                    }
                    String ident = User.getInstance().getIdent();
                    args.add(ident != null ? ident : "");
                    resultCursor = StorageManager.getInstance().getDatabaseQueryHelper().query(dbContext, false, new VMyScheduleSchema().getTableName(), projection,
                            TextUtils.isEmpty(selection) ? mine : selection + " AND " + mine, args.toArray(new String[args.size()]), null, null, sortOrder, null);
                    if (resultCursor != null) {
                        resultCursor.setNotificationUri(getContext().getContentResolver(), uri);
                        return resultCursor;
                    }
                }
                return null;

			default:
				// Any other match code, including -1, is logged and the method returns null.
				CCLogger.warn(TAG, "query: ", "implementation not defined and will be ignored.  uri=" + uri);
				break;
		}

        return null;
	}

	@Override
	public String getType(Uri uri)
	{
		// The type is chosen from the second segment (after the event oid); URIs with fewer than
		// two segments get null.
		List<String> pathSegments = uri.getPathSegments();
		if ( pathSegments == null || pathSegments.size() < 2)
		{
			return null;
		}

		Object type = pathSegments.get(1);
		String prefix = EventContentProvider.getAuthority();

        String result = null;

        if ( "custom-lists".equals(type) )
        {
            result = "vnd.android.cursor.dir/" + prefix + ".custom-lists";
        }
        else if ( "locations".equals(type) )
        {
            result = "vnd.android.cursor.dir/" + prefix + ".locations";
        }
        else if ( "maps".equals(type) )
        {
            // Example: E1/maps/a/b/locations has "locations" at index 4 and reports the locations
            // type; E1/maps/M1/locations has only four segments and reports the maps type.
            if ( pathSegments.size() >= 5  &&  "locations".equals(pathSegments.get(4)) )
            {
                result = "vnd.android.cursor.dir/" + prefix + ".locations";
            }
            else
            {
                result = "vnd.android.cursor.dir/" + prefix + ".maps";
            }
        }

        // Types other than custom-lists, locations and maps return null.
        return result;
	}

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }


    private static Uri.Builder getBaseAuthority(Event event)
    {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("content");
        builder.authority(EventContentProvider.getAuthority());
        builder.appendPath(event.getOid());

        return builder;
    }

    public static Uri.Builder buildListUri(Event event, String type)
    {
        return buildBasicList(event, type);
    }

    /**
     * The list URI of the stored event with this row id (Event.getId()); without such an event,
     * an empty builder, like buildListUri for a null event.
     */
    public static Uri.Builder buildFullListUri(long eventId, String type)
    {
        // The id is bound as a string argument against the pk column; no match gives a null event
        // and hence an empty builder.
        Event event = SyncObject.findFirstByCriteria(Event.class, "pk = ?", new String[]{String.valueOf(eventId)});
        return buildBasicList(event, type);
    }

    public static Uri.Builder buildEntityUri(Event event, String type)
    {
        return buildBasicList(event, type);
    }

    public static boolean canRegisterWith(Uri uri)
    {
        // An empty builder from buildBasicList has no authority, so this rejects URIs built for a
        // null event.
        return uri != null && uri.getAuthority() != null;
    }

    private static Uri.Builder buildBasicList(Event event, String type)
    {
        Uri.Builder builder;

        // A null event yields an empty builder instead of throwing; canRegisterWith detects such
        // results.
        if ( event == null )
        {
            builder = new Uri.Builder();
        }
        else
        {
            builder = getBaseAuthority(event);
            builder.appendPath(type);
        }

        return builder;
    }

    public static void notifyForUri(Uri uri, Event event, ContentResolver contentResolver)
    {
        String notified = null;

        // The given URI is always notified first; the switch below only decides on an extra
        // notification.
        contentResolver.notifyChange(uri, null);

        switch ( uriMatcher.match(uri) )
        {
            case 16:
                notified = "group-restrictions";
            break;

            default:
                notified = null;
            break;
        }

        // Unmatched URIs leave notified null, which the list does not contain; a
        // group-restrictions URI also notifies the same event's activity-tracks list URI.
        if ( Lists.newArrayList(activityTracksTypes).contains(notified) )
        {
            contentResolver.notifyChange(EventContentProvider.buildListUri(event, "activity-tracks").build(), null);
        }
    }
}
