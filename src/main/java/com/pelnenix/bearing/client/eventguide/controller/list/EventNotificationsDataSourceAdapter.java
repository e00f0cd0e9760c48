/*
 * Builds and recycles the rows of a notification list, choosing a reminder row or a message row by
 * parsing each notification's entity table name as a NotificationType. getView reuses a recycled
 * row when its layout type matches and otherwise builds one through setupViewDataByLayoutType. It
 * then marks the card container selected when the shared ListItemSelectionHandler holds that
 * notification. isEnabled reads the same handler, so while anything is selected only reminder rows
 * stay clickable. Both row classes extend TimeElapsedView, which shows a notification's age as
 * moments, minutes, hours or a creation date.
 */
package com.pelnenix.bearing.client.eventguide.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.model.list.ListItem;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.pelnenix.bearing.client.notifications.EventNotificationsHandler.NotificationType;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.StyledLinearLayout;
import com.pelnenix.view.StyledTextView;

import java.text.SimpleDateFormat;

public class EventNotificationsDataSourceAdapter extends ADataSourceAdapter {
    public static final String TAG = EventNotificationsDataSourceAdapter.class.getSimpleName();

    protected ILoadableHandler loadableHandler;

    /**
     * Multi-select state; getView checks it for null before use, and isEnabled uses it to restrict
     * which rows can be clicked.
     */
    private ListItemSelectionHandler<EventNotification> _handler;


    public EventNotificationsDataSourceAdapter(ListItemSelectionHandler<EventNotification> handler){
        super();
        this._handler = handler;
    }

    public void setLoadableHandler(ILoadableHandler loadableHandler) {
        this.loadableHandler = loadableHandler;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (DebugConstants.DEBUG) {
            CCLogger.log(TAG, "getView", String.format("position = %s, convertView = %s, parent = %s", position, convertView, parent));
        }

        // The model holds ListItem wrappers; the row content is the wrapped EventNotification.
        EventNotification notification = (EventNotification) ((ListItem) getModel().getItem(position)).getData();

        // No recycled view: build a fresh row of the right subclass, which
        // setupViewDataByLayoutType already fills in.
        if (convertView == null){
            TimeElapsedView row = setupViewDataByLayoutType(parent.getContext(), notification);
            convertView = row;
        } else {
            TimeElapsedView row = (TimeElapsedView)convertView;
            // valueOf throws IllegalArgumentException when the table name matches no
            // NotificationType constant, so every notification's table name must be an enum
            // constant name such as reminders or notifications.
            NotificationType layoutType = NotificationType.valueOf(notification.getEntityTableName());
            // A recycled row may be the other subclass, e.g. a ScheduleReminderView arriving for a
            // notifications entry, so it is replaced rather than reused; the new row is then
            // filled again by the setupView call below.
            if(layoutType != row.getLayoutType()){
                //layout type has changed we need to construct a representative view and use that.
                row = setupViewDataByLayoutType(parent.getContext(), notification);
                convertView = row;
            }
            row.setupView(notification);
        }

        // Only layouts with the card container get highlighting; the state is set to false
        // explicitly when the handler lacks this notification because recycled rows keep their
        // previous selected state.
        if(convertView.findViewById(R.id.cc_list_item_card_container) != null){
            if(_handler != null && !_handler.isEmpty() && _handler.containsItem(notification)){
                convertView.findViewById(R.id.cc_list_item_card_container).setSelected(true);
            } else {
                convertView.findViewById(R.id.cc_list_item_card_container).setSelected(false);
            }
        }

        return convertView;
    }

    /**
     * View types are reported relative to getViewTypeCount(): section headers get the count itself
     * and every other item gets count minus one, and isEnabled compares against the count to
     * detect headers.
     */
    @Override
    public int getItemViewType(int position) {
        ListItem<EventNotification> scheduleItem = (ListItem) getModel().getItem(position);
        if(scheduleItem.getListItemType() == ListItem.ListItemType.SECTION_HEADER)
            return getViewTypeCount();
        else
            return getViewTypeCount() - 1;
    }

    /**
     * Override to prevent dividers from being enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        boolean retVal;

        // Rules in order: headers are disabled; a notifications entry with a null or empty URL is
        // disabled; while any item is selected only reminders stay enabled; otherwise the row is
        // enabled. Example: with one reminder selected, a message that has a URL returns false.
        if(getItemViewType(position) == getViewTypeCount())
            retVal = false;
        else {
            EventNotification notification = (EventNotification) ((ListItem) getModel().getItem(position)).getData();
            NotificationType layoutType = NotificationType.valueOf(notification.getEntityTableName());

            //if there is no url to go to for a notification, it should be unclickable.  Otherwise, we want it clickable.
            if(layoutType == NotificationType.notifications && StringUtility.isNullOrEmpty(notification.getNotificationUrl())){
                retVal = false;
            }
            else if(!_handler.isEmpty()){
                //if we have any of the items selected... only reminders are selectable.
                retVal = layoutType == NotificationType.reminders;
            }
            else
                retVal = true;
        }
        return retVal;
    }

    /**
     * Reminders get ScheduleReminderView; notifications and any other constant fall back to
     * EventMessageView, and the row is filled before it is returned.
     */
    private TimeElapsedView setupViewDataByLayoutType(Context context, EventNotification notification) {
        TimeElapsedView row;
        NotificationType layoutType = NotificationType.valueOf(notification.getEntityTableName());
        switch (layoutType) {
            case reminders:
                row = new ScheduleReminderView(context);
                break;
            case notifications:
                row = new EventMessageView(context);
                break;
            default:
                row = new EventMessageView(context);
                break;
        }
        row.setupView(notification);
        return row;
    }

    /**
     * Layout that displays the event message text and a weblink or message icon.
     */
    public static class EventMessageView extends TimeElapsedView {
        public static int LAYOUT_RESOURCE_ID = R.layout.list_item_event_notification_message;

        public StyledTextView eventMessage;
        public StyledImageView eventMessageIcon;

        public EventMessageView(Context context) {
            super(context);
            // Inflated with this view as the attached root, so the lookups below search the row's
            // own children; notificationTimeElapsed must be bound here because setTimeElapsed
            // writes to it.
            LayoutInflater.from(context).inflate(LAYOUT_RESOURCE_ID, this);
            eventMessage = (StyledTextView) findViewById(R.id.cc_event_notification_message_text);
            eventMessageIcon = (StyledImageView) findViewById(R.id.cc_event_notification_list_message);
            notificationTimeElapsed = (StyledTextView) findViewById(R.id.cc_event_notification_message_time_elapsed);
        }

        @Override
        public void setupView(EventNotification notification) {
            // The icon mirrors the clickability rule in isEnabled: a weblink icon for a non-empty
            // URL, a message icon otherwise.
            String nxUrl = notification.getNotificationUrl();
            if (!StringUtility.isNullOrEmpty(nxUrl)) {
                eventMessageIcon.setImageResource(com.pelnenix.bearing.R.drawable.ic_list_weblink);
            } else {
                eventMessageIcon.setImageResource(com.pelnenix.bearing.R.drawable.ic_list_message);
            }

            eventMessage.setText(notification.getEventMessage());
            setTimeElapsed(notification);
        }

        @Override
        public NotificationType getLayoutType() {
            return NotificationType.notifications;
        }
    }

    /**
     * Layout that displays the reminded activity's name and start time.
     */
    public static class ScheduleReminderView extends TimeElapsedView {
        public static int LAYOUT_RESOURCE_ID = R.layout.list_item_event_notification_reminder;

        public StyledTextView activityName;
        public StyledTextView startDateTime;
        private String startDateTimeFormat;

        public ScheduleReminderView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(LAYOUT_RESOURCE_ID, this);
            activityName = (StyledTextView) findViewById(R.id.cc_event_notification_schedule_reminder_event_name);
            startDateTime = (StyledTextView) findViewById(R.id.cc_event_notification_schedule_reminder_date);
            notificationTimeElapsed = (StyledTextView) findViewById(R.id.cc_event_notification_schedule_reminder_time_elapsed);
            // The date pattern is read from a string resource once per row, while the formatter
            // itself is rebuilt on each setupView.
            startDateTimeFormat = getContext().getString(com.pelnenix.bearing.R.string.notification_schedule_date_format);
        }

        @Override
        public void setupView(EventNotification notification) {
            activityName.setText(notification.getActivityName());
            activityName.setTag(notification);

            // For the bearing notification message we need to reformat the start datetime
            SimpleDateFormat dateFormat = new SimpleDateFormat(startDateTimeFormat);
            // Formatted in the selected event's time zone rather than the device's.
            dateFormat.setTimeZone(Event.getSelectedEventTimeZone());
            String startTimestamp = DateUtility.formattedStringForDateStringUsingFormat(
                    notification.getActivityStartDateTime(),
                    dateFormat);

            startDateTime.setText(startTimestamp);
            setTimeElapsed(notification);
        }

        @Override
        public NotificationType getLayoutType() {
            return NotificationType.reminders;
        }
    }


    /**
     * Maintains a set of time-relative constants in seconds.
     */
    public static abstract class TimeElapsedView extends StyledLinearLayout {
        /**
         * Thresholds in seconds: 60 for a minute, 3600 for an hour, 86400 for a day;
         * setTimeElapsed picks its wording by the first one the notification's age falls under.
         */
        static long SECONDS_IN_MINUTE = 60;
        static long SECONDS_IN_HOUR = SECONDS_IN_MINUTE * 60;
        static long SECONDS_IN_DAY = SECONDS_IN_HOUR * 24;

        /**
         * Each subclass constructor must assign this before setupView runs, since setTimeElapsed
         * writes to it and loads its strings through its resources.
         */
        public StyledTextView notificationTimeElapsed;

        public TimeElapsedView(Context context) {
            super(context, null);
        }

        abstract public void setupView(EventNotification notification);

        abstract public NotificationType getLayoutType();


        /**
         * The bucket is chosen from the age in seconds. Examples: 45 seconds gives the moments-ago
         * string; 90 seconds is under 3600, so the minutes count is passed with singular and
         * plural formats; 7200 seconds is under 86400 and uses the hours count; 86400 or more
         * shows the creation date in the shared notification pattern.
         */
        protected void setTimeElapsed(EventNotification notification) {
            String timeElapsed;
            long secsElapsed = notification.getElapsedTimeInSecondsSinceCreation();
            if (secsElapsed < SECONDS_IN_MINUTE) {
                timeElapsed = notificationTimeElapsed.getResources().getString(com.pelnenix.bearing.R.string.notification_moments_ago);
            } else if (secsElapsed < SECONDS_IN_HOUR) {
                long minsElapsed = notification.getElapsedTimeInMinutesSinceCreation();
                String minsElapsedFormatPlural = notificationTimeElapsed.getResources().getString(com.pelnenix.bearing.R.string.notification_mins_elapsed_format_plural);
                String minsElapsedFormatSingluar = notificationTimeElapsed.getResources().getString(com.pelnenix.bearing.R.string.notification_mins_elapsed_format_singular);
                timeElapsed = StringUtility.getFormattedStringForPluralNumbers(minsElapsed, minsElapsedFormatSingluar, minsElapsedFormatPlural);
            } else if (secsElapsed < SECONDS_IN_DAY) {
                long hoursElapsed = notification.getElapsedTimeInHoursSinceCreation();
                String hoursElapsedFormatPlural = notificationTimeElapsed.getResources().getString(com.pelnenix.bearing.R.string.notification_hours_elapsed_format_plural);
                String hoursElapsedFormatSingluar = notificationTimeElapsed.getResources().getString(com.pelnenix.bearing.R.string.notification_hours_elapsed_format_singular);

                timeElapsed = StringUtility.getFormattedStringForPluralNumbers(
                        hoursElapsed,
                        hoursElapsedFormatSingluar,
                        hoursElapsedFormatPlural);
            } else {
                timeElapsed = DateUtility.PATTERN_NOTIFICATION_ELAPSED_TIME.format(notification.getCreatedAt());
            }
            notificationTimeElapsed.setText(timeElapsed);
        }
    }
}
