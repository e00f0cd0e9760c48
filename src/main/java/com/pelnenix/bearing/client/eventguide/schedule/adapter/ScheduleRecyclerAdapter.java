/*
 * Binds rows of a database Cursor to schedule list items in a RecyclerView, one row per item. A
 * Model maps logical field names such as name, start or track color to the column names of one of
 * two generated schema views. The ViewHolder reads each row through that mapping to fill text, a
 * track color circle, start and end times, optional multi-day dates and a Glide-loaded image. All
 * holders share the adapter's single cursor, which getItem moves to the bound position before
 * setItem reads it. Toggle-button clicks go to one shared listener that reads a Bundle tag and
 * records the change in a ChangesTracker, which is replaced whenever a different cursor is set.
 * Row clicks go to a ScheduleListClickListener, which opens either an edit screen or a detail URL.
 */
package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragment;
import com.pelnenix.bearing.client.eventguide.schedule.schema.IGeneratedScheduleView;
import com.pelnenix.bearing.client.eventguide.schedule.schema.VActivitiesSchema;
import com.pelnenix.bearing.client.eventguide.schedule.schema.VMyScheduleSchema;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.RGBColor;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.Circle;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import net.sqlcipher.CursorIndexOutOfBoundsException;

public class ScheduleRecyclerAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    // date formatting fields
    private final String multiDayPattern;
    /**
     * Parses start and end column values in the fixed "yyyy-MM-dd HH:mm:ss.SSS" layout; its time
     * zone, set in the constructor, is also copied onto each parsed Calendar.
     */
    private final SimpleDateFormat eventDateParser;
    /**
     * Formats the start and end time labels; may be null, in which case formatDate yields an empty
     * string.
     */
    private final DateFormat startEndTimePattern;
    private static final String TAG = ScheduleRecyclerAdapter.class.getSimpleName();
    /**
     * Shared by every ViewHolder: getItem moves it to a row and the holder reads that row, so it
     * must stay on the bound row for the whole of setItem.
     */
    private Cursor cursor;
    private final Model model;
    /**
     * Mirrors DebugConstants.DEBUG_SCHEDULE and only gates verbose click logging.
     */
    private static boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;
    /**
     * Records pending add/remove toggles keyed by row position; setCursor swaps in a fresh
     * instance for a different cursor, so toggles recorded against the old result set's positions
     * are dropped.
     */
    private ChangesTracker tracker;
    /**
     * Pushed into every holder on bind; when false, the toggle button of non-appointment rows is
     * hidden.
     */
    private boolean scheduleAddEnabled = true;
    private ChangesTracker.OnToggleListener onToggleListener;
    private final  View.OnClickListener scheduleToggleListener;
    /**
     * The multi-day pattern is resolved once here from the current locale, so a later locale
     * change is not picked up until a new adapter is built.
     */
    public ScheduleRecyclerAdapter(Cursor cursor, TimeZone tz, DateFormat timeFormat, Model model) {
        this.cursor = cursor;
        this.model = model;
        startEndTimePattern = timeFormat;
        multiDayPattern = getMultiDayPattern();
        eventDateParser =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        eventDateParser.setTimeZone(tz);

        // One listener instance serves all toggle buttons; everything it needs about the row comes
        // from the Bundle tag that initAccessoryImage attaches, not from a holder.
        scheduleToggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle tag =  (Bundle) v.getTag();
                int pos = tag.getInt("pos");
                String oid;
                // For the my-schedule view the activity oid (entity_oid) identifies the item; a
                // tag without one is ignored.
                if (model.getTableName().equals("a_v_my_schedule_activity_tracks")) {
                    oid = tag.getString("entity_oid");
                    if (oid == null) {
                        return;
                    }
                } else {
                    oid = tag.getString("oid");
                }
                if (tracker != null && oid != null) {
                    // The tracker decides whether the change took effect; the button's selected
                    // state flips only when it returns true, so a refused toggle leaves the icon
                    // as it was.
                    boolean createdAppoitment = tracker.toggle(pos, oid, tag.getBoolean("init_as_enabled"));
                    if (createdAppoitment) {
                        v.setSelected(!v.isSelected());
                    }
                }
            }
        };
    }

    public void setOnToggleListener(ChangesTracker.OnToggleListener onToggleListener) {
        this.onToggleListener = onToggleListener;
    }

    /**
     * Re-setting the same cursor instance keeps the current tracker and its pending toggles; a
     * different instance starts a new tracker built with the current toggle listener, so
     * setOnToggleListener must come first for that listener to be used. Always notifies, even when
     * the cursor is unchanged.
     */
    public void setCursor(Cursor cursor) {
        if (this.cursor != cursor) {
            setTracker(new ChangesTracker(onToggleListener));
        }
        this.cursor = cursor;
        this.notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return  this.cursor;
    }
    /**
     * Enable/disable the add/remove from my schedule icon/button. If disabled it will be hidden
     * @param enable
     */
    public void enableScheduleAdd(boolean enable) {
        // Skips the full rebind when the value is unchanged.
        if (scheduleAddEnabled != enable) {
            scheduleAddEnabled = enable;
            this.notifyDataSetChanged();
        }

    }
    @TargetApi(18)
    protected String getMultiDayPattern() {
        // Below API 18 the order comes from the device's date format order: if its first element
        // is 'd', e.g. order d, M, y, the result is "d MMM", otherwise "MMM d". From API 18 the
        // locale picks the best pattern for the MMMd skeleton.
        if (Build.VERSION.SDK_INT < 18) {
            return 'd' == android.text.format.DateFormat.getDateFormatOrder(ApplicationDelegate.getContext())[0] ? "d MMM" : "MMM d";
        } else {
            return android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMd");
        }
    }

    /**
     * Only reaches holders when they are next bound; holders already on screen keep the old
     * tracker until onBindViewHolder runs again for them.
     */
    public void setTracker(ChangesTracker tracker) {
        this.tracker = tracker;
    }

    //region model
    public interface Model {
        public String getTableName();
        public String getNameColumn();
        public String getOidColumn();
        public String getEntityOidColumn();
        public String getLocationColumn();
        public String getTrackColumn();
        public String getTrackColorColumn();
        public String getAssetUrlColumn();
        public String getEndColumn();
        public String getStartColumn();
        /**
         * Resolves any logical field name to its column name; initAccessoryImage uses it directly
         * for schedule_item_oid.
         */
        public String getField(String field);
    }

    /**
     * Model for the activities view; it has no entity oid column, so getEntityOidColumn returns
     * null and no entity_oid is put into toggle tags.
     */
    public static class ScheduleAdapterModel extends GeneratedViewAdapterModel {
        public ScheduleAdapterModel() {
            super(new VActivitiesSchema());
        }

        @Override
        public String getOidColumn() {
            return "oid";
        }

        @Override
        public String getEntityOidColumn() {
            return  null;
        }


    }
    /**
     * Model for the my-schedule view; activity_oid serves as the entity oid column, and when the
     * table is a_v_my_schedule_activity_tracks an empty value there marks a row as an appointment.
     */
    public static class MyScheduleAdapterModel extends GeneratedViewAdapterModel {
        public MyScheduleAdapterModel() {
            super(new VMyScheduleSchema());
        }

        @Override
        public String getOidColumn() {
            return "oid";
        }

        @Override
        public String getEntityOidColumn() {
            return "activity_oid";
        }

    }
    /**
     * Takes column names from a generated schema's field map; getField returns null when no view
     * was given or the field is absent, and each column getter delegates to it with a fixed
     * logical name.
     */
    public static abstract class GeneratedViewAdapterModel implements Model {
        private IGeneratedScheduleView view;
        @Override
        public String getField(String field) {
            return view != null ? view.getFields().get(field) : null;
        }
        public GeneratedViewAdapterModel(IGeneratedScheduleView view) {
            this.view = view;
        }
        @Override
        public String getNameColumn() {
            return getField("name");
        }

        @Override
        public String getTableName() {
            return view.getTableName();
        }

        @Override
        public String getLocationColumn() {
            return getField("location_name");
        }

        @Override
        public String getTrackColumn() {
            return getField("track_name");
        }

        @Override
        public String getTrackColorColumn() {
            return getField("track_color");
        }

        @Override
        public String getAssetUrlColumn() {
            return getField("asset_url");
        }

        @Override
        public String getEndColumn() {
            return getField("end");
        }

        @Override
        public String getStartColumn() {
            return getField("start");
        }

    }

    // endregion

    // region implementation

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_schedule_nue, parent, false);
        ViewHolder vh = new ViewHolder(model, view, multiDayPattern, scheduleToggleListener);
        // The tracker is set again on every bind, since setCursor can replace it after the holder
        // is created.
        vh.setChangesTracker(tracker);
        return vh;
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // These three setters must run before setItem, because initAccessoryImage reads the
            // tracker, listener and add flag while binding.
            viewHolder.setChangesTracker(tracker);
            viewHolder.setScheduleToggleListener(scheduleToggleListener);
            viewHolder.enableScheduleAdd(scheduleAddEnabled);
            viewHolder.setItem(getItem(position));
        }
    }

    @Override
    public int getItemCount() {
        // A closed or null cursor shows an empty list instead of being queried.
        return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
    }
    /**
     * Returns the adapter's own cursor moved to position, not a copy, or null when it is null or
     * closed.
     */
    protected Cursor getItem(int position) {
        Cursor coveredCursor = null;
        if (cursor != null && !cursor.isClosed()) {
            coveredCursor = cursor;
           coveredCursor.moveToPosition(position);

        }
        return coveredCursor;
    }

    /**
     * Holds the views of one row plus values captured at bind time (detail URL, oid, edit flag)
     * that onClick uses later, after the shared cursor may have moved elsewhere.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView name;
        TextView location;
        TextView track;
        Circle circle;
        TextView startTime;
        TextView endTime;

        ImageView icon;
        ImageButton scheduleToggle;

        private View.OnClickListener scheduleToggleListener;

        /**
         * Detail URL computed in setItem for onClick.
         */
        String nxUrl;
        /**
         * Oid column value of the bound row, passed to both click-listener callbacks.
         */
        String scheduleOid;
        private int position;

        private boolean schedAddEnabled;
        /**
         * True only for editable appointments in the my-schedule view; makes onClick open the edit
         * screen instead of the detail screen.
         */
        private boolean editScheduleEnabled;

        private final Model model;

        private ChangesTracker changesTracker;

        TextView startDate;

        TextView endDate;
        String multidayFormat;



        public ViewHolder(Model m, View itemView, String multidayFormat, View.OnClickListener scheduleToggleListener) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.list_name);
            location = (TextView) itemView.findViewById(R.id.list_location);
            track = (TextView) itemView.findViewById(R.id.list_track);
            circle = (Circle) itemView.findViewById(R.id.list_track_circle);
            startTime = (TextView) itemView.findViewById(R.id.list_start_time);
            startDate = (TextView) itemView.findViewById(R.id.list_start_date);
            endTime = (TextView) itemView.findViewById(R.id.list_end_time);
            endDate = (TextView) itemView.findViewById(R.id.list_end_date);

            icon = (ImageView) itemView.findViewById(R.id.list_item_async_image);
            scheduleToggle =  (ImageButton) itemView.findViewById(R.id.list_add_schedule);

            // The whole row is clickable; the toggle button gets its own listener in
            // initAccessoryImage.
            itemView.setOnClickListener(this);
            this.multidayFormat = multidayFormat;
            this.model = m;
            this.scheduleToggleListener = scheduleToggleListener;
        }

        /**
         * Appointments link to schedule_items by their own oid through Uri.Builder, which encodes
         * the value; other rows link to activities with the oid from getOidFromCurrentColumn,
         * formatted without encoding, e.g. oid abc gives the query tableName=activities&oid=abc.
         */
        private String generateUrl(Cursor cursor) {
            String nxUrl;

            if (isAppointment(cursor)) {
                Uri.Builder uriBuilder = Uri.parse("nx://detail").buildUpon();
                uriBuilder.appendQueryParameter("tableName", "schedule_items");
                uriBuilder.appendQueryParameter("oid", cursor.getString(cursor.getColumnIndex(model.getOidColumn())));
                nxUrl = uriBuilder.toString();
            } else {
                String baseTableName = "activities";
                // getOidFromCurrentColumn re-positions the adapter cursor at this row and, for the
                // my-schedule view, reads activity_oid rather than oid.
                nxUrl = "nx://detail" + String.format("?tableName=%s&oid=%s", baseTableName, getOidFromCurrentColumn(cursor.getPosition()));
            }
            return nxUrl;
        }

        /**
         * Only rows of the my-schedule view can be appointments: a row is one when its entity oid
         * column is null or empty, i.e. it is tied to no activity.
         */
        private boolean isAppointment(Cursor c) {
            boolean isAppointment = false;

            if (model.getTableName().equals("a_v_my_schedule_activity_tracks")) {
                String oid = c.getString(c.getColumnIndex(model.getEntityOidColumn()));
                isAppointment = TextUtils.isEmpty(oid);
            }
            return isAppointment;
        }

        /**
         * Private: editable and no invitations sent (count zero or below).
         */
        private boolean isPrivateAppointment(Cursor c) {
            boolean isPrivate = false;

            if (isAppointment(c)) {
                boolean isEditable = DatabaseQueryHelper.convertStringToBoolean(c.getString(c.getColumnIndex("is_editable")));
                int numInvitees = c.getInt(c.getColumnIndex("sent_invitees_count"));
                isPrivate = (isEditable && numInvitees <= 0);
            }
            return isPrivate;
        }

        /**
         * Host: editable and at least one invitation sent, the complement of isPrivateAppointment
         * among editable appointments.
         */
        private boolean isAppointmentHost(Cursor c) {
            boolean isHost = false;

            if (isAppointment(c)) {
                boolean isEditable = DatabaseQueryHelper.convertStringToBoolean(c.getString(c.getColumnIndex("is_editable")));
                int numInvitees = c.getInt(c.getColumnIndex("sent_invitees_count"));
                isHost = (isEditable && numInvitees > 0);
            }
            return isHost;
        }

        /**
         * Planner-created: not editable and with no organizer value.
         */
        private boolean isPlannerCreatedAppointment(Cursor c) {
            boolean isPlannerCreated = false;

            if (isAppointment(c)) {
                boolean isEditable = DatabaseQueryHelper.convertStringToBoolean(c.getString(c.getColumnIndex("is_editable")));
                boolean hasOrganizer = !TextUtils.isEmpty(c.getString(c.getColumnIndex("organizer")));
                isPlannerCreated = !isEditable && !hasOrganizer;
            }
            return isPlannerCreated;
        }

        /**
         * Fills all views from the current row of c and caches the values onClick needs; a null
         * cursor leaves the holder as it was, and a CursorIndexOutOfBoundsException is logged,
         * leaving the views partly updated.
         */
        private void setItem(Cursor c) {
            try {
                if (c != null) {
                    position = c.getPosition();

                    name.setText(c.getString(c.getColumnIndex(model.getNameColumn())));
                    location.setText(c.getString(c.getColumnIndex(model.getLocationColumn())));

                    // Track and color are optional per model; an empty column name skips the view,
                    // which then keeps the text from its previous binding.
                    if (!TextUtils.isEmpty(model.getTrackColumn())) {
                        String trackNameField = model.getTrackColumn();
                        String trackName = c.getString(c.getColumnIndex(trackNameField));
                        track.setText(trackName);
                    }

                    if (!TextUtils.isEmpty(model.getTrackColorColumn())) {
                        String colorField = model.getTrackColorColumn();
                        int colorFieldCol = c.getColumnIndex(colorField);

                        // A missing color column is logged rather than read, so the circle keeps
                        // its previous color.
                        if (colorFieldCol >= 0) {
                            String rgbColorString = c.getString(colorFieldCol);
                            circle.setColor(RGBColor.colorFromString(rgbColorString));
                        } else {
                            CCLogger.warn(TAG, "setItem: ", "could not get index for track color field.");
                        }
                    }

                    // parseDate yields null for an unparsable value, and formatDate turns null
                    // into an empty label.
                    Calendar start = parseDate(c.getString(c.getColumnIndex(model.getStartColumn())));
                    startTime.setText(formatDate(start));

                    Calendar end = parseDate(c.getString(c.getColumnIndex(model.getEndColumn())));
                    endTime.setText(formatDate(end));

                    // Date labels appear only for multi-day items: when both ends exist and fall
                    // on different days, each side shows its date in the multi-day pattern, e.g.
                    // "d MMM"; otherwise both are hidden. Both views are switched together based
                    // on startDate's visibility alone.
                    if (DateUtility.isSameDay(start, end) || start == null || end == null) {
                        if (startDate.getVisibility() != View.GONE) {
                            startDate.setVisibility(View.GONE);
                            endDate.setVisibility(View.GONE);
                        }
                    } else {
                        // android.text.format.DateFormat reads the Calendar's own fields, so these
                        // dates follow the parser's time zone copied onto the Calendar.
                        startDate.setText(android.text.format.DateFormat.format(multidayFormat, start));
                        endDate.setText(android.text.format.DateFormat.format(multidayFormat, end));
                        if (startDate.getVisibility() != View.VISIBLE) {
                            startDate.setVisibility(View.VISIBLE);
                            endDate.setVisibility(View.VISIBLE);
                        }
                    }

                    // Captured now because onClick runs later, when the shared cursor may point at
                    // another row.
                    nxUrl = generateUrl(c);
                    scheduleOid = c.getString(c.getColumnIndex(model.getOidColumn()));
                    editScheduleEnabled = isEditScheduleEnabled(c);


                    String imageUrl = null;
                    if (!TextUtils.isEmpty(model.getAssetUrlColumn())) {
                        String assetUrlField = model.getAssetUrlColumn();
                        imageUrl = c.getString(c.getColumnIndex(assetUrlField));
                    }


                    // A null URL (no asset column, or a null value) hides the icon; otherwise the
                    // icon is made visible before loading.
                    if (imageUrl != null) {
                        if (icon.getVisibility() != View.VISIBLE) {
                            icon.setVisibility(View.VISIBLE);
                        }

                        try {
                            // BucketUtil.parseBucketFlag turns the stored value into the load
                            // source; an IllegalArgumentException during the load is logged and
                            // the icon stays visible.
                            Glide.with(icon.getContext())
                                    .load(BucketUtil.parseBucketFlag(imageUrl))
                                    .fitCenter()
                                    .crossFade()
                                    .into(icon);
                        } catch (IllegalArgumentException exception) {
                            CCLogger.warn(TAG, "setItem: " + exception.getMessage());
                        }
                    } else if (icon.getVisibility() != View.GONE) {
                        icon.setVisibility(View.GONE);
                    }
                    initAccessoryImage(c);
                }
            } catch (CursorIndexOutOfBoundsException ex) {
                CCLogger.error(TAG, "setItem: ", ex.getMessage());
            }
        }

        /**
         * Uses the same table check as isAppointment; the row must be both editable and an
         * appointment.
         */
        private boolean isEditScheduleEnabled(Cursor c) {
            boolean editModeEnabled = false;

            if (model.getTableName().equals("a_v_my_schedule_activity_tracks")) {
                boolean isEditable = DatabaseQueryHelper.convertStringToBoolean(c.getString(c.getColumnIndex("is_editable")));
                editModeEnabled = isEditable && isAppointment(c);
            }
            return editModeEnabled;
        }

        /**
         * Decides the toggle button for one row. Clickability is reset first so that a recycled
         * button from an appointment row ignores taps; setOnClickListener in the add branch makes
         * it clickable again. Non-appointments with add enabled get the add/remove selector,
         * appointments get a status icon, and anything else hides the button.
         */
        protected void initAccessoryImage(Cursor c) {

            scheduleToggle.setClickable(false);
            scheduleToggle.setVisibility(View.VISIBLE);
            if (schedAddEnabled && c != null && !isAppointment(c)) {

                // A non-null schedule_item_oid means the activity is already on the schedule; a
                // pending toggle at this position inverts that, e.g. a scheduled row that was
                // toggled shows as unselected.
                String scheduleOid = c.getString(c.getColumnIndex(model.getField("schedule_item_oid")));
                boolean schedLevelEnabled = scheduleOid != null;
                boolean enabled = schedLevelEnabled;
                if (changesTracker != null) {
                    if (changesTracker.has(c.getPosition())) {
                        enabled = !enabled;
                    }
                }
                scheduleToggle.setSelected(enabled);
                scheduleToggle.setVisibility(View.VISIBLE);

                // The tag carries everything the shared click listener needs: position, the stored
                // state and the oid values, of which entity_oid is present only when the model
                // defines that column.
                Bundle toggleData = new Bundle();
                toggleData.putInt("pos", c.getPosition());
                toggleData.putBoolean("init_as_enabled", schedLevelEnabled);
                if (!TextUtils.isEmpty(model.getOidColumn())) {
                    toggleData.putString("oid", c.getString(c.getColumnIndex(model.getOidColumn())));
                }
                if (!TextUtils.isEmpty(model.getEntityOidColumn())) {
                    toggleData.putString("entity_oid", c.getString(c.getColumnIndex(model.getEntityOidColumn())));
                }
                scheduleToggle.setTag(toggleData);
                scheduleToggle.setOnClickListener(scheduleToggleListener);
                scheduleToggle.setImageResource(com.pelnenix.bearing.R.drawable.selector_list_schedule_add);

            }
            else if (c!= null && isAppointment(c)) {

                // Checks run in order: planner-created, host, private; what remains is a
                // non-editable appointment with an organizer, shown by the user's invitation
                // state, with the accepted icon as fallback.
                if (isPlannerCreatedAppointment(c)) {
                    scheduleToggle.setImageResource(com.pelnenix.bearing.R.drawable.icon_accepted);
                }
                else if (isAppointmentHost(c)) {
                    scheduleToggle.setImageResource(com.pelnenix.bearing.R.drawable.icon_appointment);
                }
                else if (isPrivateAppointment(c)) {
                    scheduleToggle.setVisibility(View.GONE);
                }
                else {
                    String invitationState = c.getString(c.getColumnIndex("my_invitation_state"));
                    ScheduleItemInvitee.State state = ScheduleItemInvitee.State.from(invitationState);

                    int imgResId;
                    switch (state) {
                        case PENDING:
                            imgResId = com.pelnenix.bearing.R.drawable.icon_tentative;
                            break;
                        case ACCEPTED:
                            imgResId = com.pelnenix.bearing.R.drawable.icon_accepted;
                            break;
                        case DECLINED:
                            imgResId = com.pelnenix.bearing.R.drawable.icon_declined;
                            break;
                        default:
                            imgResId = com.pelnenix.bearing.R.drawable.icon_accepted;
                            break;
                    }
                    scheduleToggle.setImageResource(imgResId);
                }

            } else {
                // Add disabled or no row: the button is hidden.
                scheduleToggle.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {

            if (DEBUG) { CCLogger.verbose(TAG, "onClick: ", "position " + Integer.toString(getAdapterPosition()));  }

            // show proper screen for the current item (editable appointment or detail)
            if (editScheduleEnabled && scheduleListClickListener != null) {
                scheduleListClickListener.showAddEventScreen(scheduleOid);

            }
            else  if (scheduleListClickListener != null) {
                scheduleListClickListener.launchSessionDetail(nxUrl, scheduleOid);
            }
        }

        public void setChangesTracker(ChangesTracker tracker) {
            this.changesTracker = tracker;
        }

        public void setScheduleToggleListener(View.OnClickListener scheduleToggleListener) {
            this.scheduleToggleListener = scheduleToggleListener;
        }

        public void enableScheduleAdd(boolean scheduleAddEnabled) {
            this.schedAddEnabled = scheduleAddEnabled;
        }
    }


    // endregion

    //region interface

    private ScheduleFragment.ScheduleListClickListener scheduleListClickListener;
    /**
     * Must be set for row clicks to do anything; holders read it at click time, so it may be set
     * after binding.
     */
    public void setShowAddEventScreenListener(ScheduleFragment.ScheduleListClickListener addEventScreenListener) {
        this.scheduleListClickListener = addEventScreenListener;
    }
    // endregion
    //region helpers

    public String formatDate(Calendar date) {

        // Empty string when no time format was given or the date failed to parse.
        return startEndTimePattern != null && date != null ? startEndTimePattern.format(date.getTime()) : "";
    }

    /**
     * Returns a Calendar in the parser's time zone, or null after logging when the text does not
     * match the pattern.
     */
    public Calendar parseDate(String date) {

        Calendar calendar = null;

        try {
            Date parseDate = eventDateParser.parse(date);
            calendar = GregorianCalendar.getInstance();
            calendar.setTimeZone(eventDateParser.getTimeZone());
            calendar.setTime(parseDate);
        }
        catch (ParseException e) {
            CCLogger.error(TAG, "parseDate: ", e.getMessage());
        }

        return calendar;
    }

    /**
     * targetColumn is used as a row position: a non-negative value moves the adapter's cursor
     * there, and a negative one reads wherever the cursor already is.
     */
    public String getOidFromCurrentColumn(int targetColumn) {
        String oidToReturn;

        if (targetColumn >= 0) {
            cursor.moveToPosition(targetColumn);
        }

        // The my-schedule view keys activities by their entity oid, the other view by oid.
        if (model.getTableName().equals("a_v_my_schedule_activity_tracks")) {
            oidToReturn = cursor.getString(cursor.getColumnIndex(model.getEntityOidColumn()));
        } else {
            oidToReturn = cursor.getString(cursor.getColumnIndex(model.getOidColumn()));
        }

        return oidToReturn;
    }


    //endregion
}
