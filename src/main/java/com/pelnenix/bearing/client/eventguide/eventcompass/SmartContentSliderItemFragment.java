/*
 * Renders one page of the smart-content slider from the shared model held in
 * ActivityFeedFragment.sliderModel. Page 0 is a starting card whose text switches between loading,
 * loaded and event-over messages. Every other page shows the model item at position minus one,
 * with header, title, time and location, and a tap opens that activity's detail screen. Both card
 * views are kept in fields and reused when the view is re-created, after being detached from any
 * old parent. Only page 0 registers as the model's delayed-load delegate, between onStart and
 * onStop, and its onStartLoad and onDelayedLoad callbacks switch the starting card between the
 * loading and loaded states.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.controller.ActivityFeedFragment;
import com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableFragment;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.view.StyledLinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartContentSliderItemFragment extends ThemeUpdateableFragment implements ISmartContentSliderModelDelegate {

    private final static String TAG = SmartContentSliderItemFragment.class.getSimpleName();
    private static boolean DEBUG = DebugConstants.DEBUG_SMART_CONTENT;

    /**
     * Slider page index read from the "pos" argument; 0 selects the starting card, and any other
     * value shows model item position - 1.
     */
    int position;
    /**
     * Width in pixels written into the root view's layout params in onCreateView.
     */
    int width;

    /**
     * Kept across onCreateView calls so model callbacks can still change its text and progress bar
     * after the view is built; null until a position-0 view is first created.
     */
    StyledLinearLayout startingCard; // use a global variable so it can reload data
    /**
     * Tinted card background made when the starting card is inflated and passed to every
     * starting-card message; it is set at the same moment as startingCard, so showStartingCard
     * never uses it before inflation.
     */
    Drawable background;

    /**
     * Item-card view, kept across onCreateView calls and refilled from the model each time; null
     * until a non-zero position first creates a view.
     */
    StyledLinearLayout itemCard; // Use a global variable so it can be changed as data comes into model

    /**
     * Reads the static field on every call instead of caching it, so each caller sees whatever
     * model is currently assigned there and must handle null.
     */
    private SmartContentSliderModel getModel() {
        return ActivityFeedFragment.sliderModel;
    }

    /**
     * Stores position and width in the argument Bundle so they survive the framework re-creating
     * the fragment; onCreate reads them back under the same "pos" and "width" keys.
     */
    static SmartContentSliderItemFragment newInstance(int position, int width) {
        SmartContentSliderItemFragment f = new SmartContentSliderItemFragment();

        // Supply position and width as arguments.
        Bundle args = new Bundle();
        args.putInt("pos", position);
        args.putInt("width", width);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DEBUG) CCLogger.log(TAG, "onCreate", "Creating fragment.");

        // Without arguments both fields keep their default of 0, which makes this a starting card
        // with width 0.
        Bundle args = getArguments();
        if (args != null) {
            position = args.getInt("pos");
            width = args.getInt("width");
            if (DEBUG) CCLogger.log(TAG, "onCreate", "position = " + position + ", width = " + width);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DEBUG) CCLogger.log(TAG, "onCreateView", "Creating view.");

        View view;
        if (position == 0) {
            if (startingCard == null) {
                // Inflate starting card layout
                startingCard = (StyledLinearLayout)inflater.inflate(R.layout.list_item_smart_content_starting_card, container, false);
                // The tint is applied once per inflation; 100 is the alpha out of 255, and
                // SRC_ATOP draws the colour only where the white card is already opaque.
                background = startingCard.getResources().getDrawable(com.pelnenix.bearing.R.drawable.white_card);
                background.setColorFilter(Color.argb(100, 253, 252, 200), PorterDuff.Mode.SRC_ATOP);
            } else {
                // Already exists so detach it from its previous parent before reuse
                ViewGroup parent = (ViewGroup)startingCard.getParent();
                // A view can have only one parent, and adding a cached card that still belongs to
                // the old container throws, so it is removed first.
                if (parent != null) {
                    parent.removeView(startingCard);
                }

            }
            // The event-over check runs first and, if the event has ended, already sets its own
            // message; otherwise the loading message is shown only when a model exists, and with
            // no model the card keeps its earlier or default text.
            if (!showEventOverStartingCard() && getModel() != null)
                showLoadingStartingCard();
            view = startingCard;
            if (DEBUG) CCLogger.log(TAG, "onCreateView", "Created starting card.");
        } else {
            if (itemCard == null) {
                // Inflate item layout
                itemCard = (StyledLinearLayout) inflater.inflate(R.layout.list_item_smart_content, container, false);
            } else {
                // Already exists so detach it from its previous parent before reuse
                ViewGroup parent = (ViewGroup)itemCard.getParent();
                if (parent != null) {
                    parent.removeView(itemCard);
                }
            }

            // Refills the reused card with the current model item on every view creation, so data
            // that arrived while the view was gone is shown.
            showItemCard();
            view = itemCard;
            if (DEBUG) CCLogger.log(TAG, "onCreateView", "Created item card.");
        }

        // Also applied to cached cards, whose layout params come from their first inflation.
        setWidth(view, width);

        return view;
    }

    public int getPosition() {
        return position;
    }

    private void setWidth(View convertView, int width) {
        // Layout params exist only if inflate was given a non-null container; without them the
        // width is left unset and a warning is logged.
        ViewGroup.LayoutParams params = convertView.getLayoutParams();
        if (params == null)
            CCLogger.warn(TAG, "setWidth", "Unable to set width. No params set.");
        else {
            if (DEBUG) CCLogger.log(TAG, "setWidth", "Setting width to " + width);
            params.width = width;
            convertView.setLayoutParams(params);
        }
    }

    /**
     * Does nothing before the starting card is inflated or if the layout has no progress view.
     */
    private void showProgressBar(boolean isVisible) {
        if (startingCard != null) {
            View progressBar = startingCard.findViewById(R.id.smart_content_progress);
            if (progressBar != null) {
                progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Shared by the loading, loaded and event-over states: it makes the text visible with the
     * given message and sets the card background, while each caller decides the progress bar.
     */
    @SuppressLint("NewApi")
    private void showStartingCard(String message, Drawable background) {
        if (startingCard == null) {
            CCLogger.warn(TAG, "showStartingCard", "Unable to show starting card. Starting card not initialized.");
            return;
        }

        TextView tv = (TextView) startingCard.findViewById(R.id.smart_content_text);
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(message);
        } else {
            CCLogger.warn(TAG, "showStartingCard", "Unable to show starting card. TextView could not be found.");
        }
        View card = startingCard.findViewById(R.id.smart_content_card);
        if (card != null)
            card.setBackground(background);
    }

    private void showLoadingStartingCard() {
        // Skipped when the event is over, so a later start-load callback cannot replace the
        // event-over message.
        if (!showEventOverStartingCard()) {
            if (DEBUG) CCLogger.log(TAG, "showLoadingStartingCard", "Showing loading card");
            String message = getResources().getString(com.pelnenix.bearing.R.string.smart_content_loading_text);
            showStartingCard(message, background);
            showProgressBar(true);
        }
    }

    private void showLoadedStartingCard() {
        // Same guard as the loading card, so the ended-event message wins over the loaded one.
        if (!showEventOverStartingCard()) {
            if (DEBUG) CCLogger.log(TAG, "showLoadedStartingCard", "Showing loaded card");
            String message = getResources().getString(com.pelnenix.bearing.R.string.smart_content_loaded_text);
            showStartingCard(message, background);
            showProgressBar(false);
        }
    }

    /**
     * Has a side effect: besides reporting whether the selected event has ended, it shows the
     * event-over message and hides the progress bar when it has, so callers use it as both test
     * and renderer.
     */
    private boolean showEventOverStartingCard() {
        Event event = Event.getSelectedEvent();
        if (event != null && event.hasEnded()) {
            // Event has ended, show event over message
            String message = getResources().getString(com.pelnenix.bearing.R.string.smart_content_event_over_text);
            showStartingCard(message, background);
            showProgressBar(false);
            return true;
        }

        return false;
    }

    private void setText(TextView tv, JSONObject data, String key) {
        // Missing data, key or entry leaves the view untouched; a JSONException while reading is
        // logged and also leaves it untouched.
        if (data == null || key == null || !data.has(key)) return;

        try {
            String value = data.getString(key);
            if (DEBUG) CCLogger.log(TAG, "setText", "Setting text to " + value + " for " + key);
            setText(tv, value);
        } catch (JSONException e) {
            CCLogger.error(TAG, "Unable to set text for " + key + " - " + e.getMessage());
        }
    }

    private void setText(TextView tv, String value) {
        // A null value leaves the view as it was, an empty string hides it, and any other value
        // shows it.
        if (tv == null || value == null) return;

        if (!StringUtility.isNullOrEmpty(value)) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(value);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    @SuppressLint("NewApi")
    private void showItemCard() {

        // Also reached from onCreateView before a model exists; the card then keeps its previous
        // contents.
        if (getModel() == null || itemCard == null) {
            CCLogger.warn(TAG, "showItemCard", "Unable to show item card. Cannot access model or itemCard.");
            return;
        }

        // Page 0 is the starting card, so model indexes are shifted by one: position 3 shows model
        // item 2.
        final int itemNum = position - 1;
        if (DEBUG) CCLogger.log(TAG, "showItemCard", "Showing item card " + itemNum);

        Object obj = getModel().getItem(itemNum);
        // Only JSONObject items are drawn; any other item leaves the card as it was, without a
        // click listener being set here.
        if (obj instanceof JSONObject) {
            JSONObject data = (JSONObject)obj;

            try {
                // getString throws when "header" is absent, which skips both the header text and
                // the theme update but still fills the fields below.
                String type = data.getString("header");
                // Only the exact value "now" picks the happening-now label; any other value, such
                // as "later", shows the upcoming label.
                String header = type != null && type.equals("now") ? getResources().getString(com.pelnenix.bearing.R.string.smart_content_happening_now) : getResources().getString(com.pelnenix.bearing.R.string.smart_content_upcoming);
                updateTheme();
                TextView tvHeader = (TextView) itemCard.findViewById(R.id.smart_content_header);
                setText(tvHeader, header);
            } catch (JSONException e) {
                CCLogger.warn(TAG, "showItemCard", "Unable to set header - " + e.getMessage());
            }

            TextView tvTitle = (TextView) itemCard.findViewById(R.id.smart_content_title);
            setText(tvTitle, data, "name");
            TextView tvDate = (TextView) itemCard.findViewById(R.id.smart_content_date);
            setText(tvDate, data, "startAndEndTime");
            TextView tvLocation = (TextView) itemCard.findViewById(R.id.smart_content_location);
            setText(tvLocation, data, "location_name");

            // The listener keeps only the index; redirectToActivityDetail looks the item up again
            // on tap, so it opens whatever the model holds at that index then.
            itemCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    redirectToActivityDetail(itemNum);
                }
            });
        }
    }

    /**
     * Builds a detail URL for the "activities" table from the item's "oid" and starts the intent
     * built from it; nothing happens if the model is missing or empty or the item is not a
     * JSONObject.
     */
    private synchronized void redirectToActivityDetail (int index) {
        if (getModel() != null && !getModel().isEmpty()) {
            String urlToNavigateTo;
            Object obj;

            obj = getModel().getItem(index);
            if (obj instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) obj;
                String objectOid = jsonObject.optString("oid");

                urlToNavigateTo = NavigatorUrl.detailUrlWithTableNameAndOid("activities", objectOid);

                // Build the intent for the detail url
                IntentBuilder intentBuilder = new IntentBuilder();
                startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), urlToNavigateTo));
            }
        }
    }

    /**
     * Start listening to data model loading updates.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (DEBUG) CCLogger.log(TAG, "onStart", "starting for position " + position);

        // Only the starting card registers, because page 0 is the only page whose card the load
        // callbacks change.
        if (getModel() != null && position == 0) {
            if (DEBUG) CCLogger.log(TAG, "onStart", "Setting delayed load delegate");
            getModel().setDelayedLoadDelegate(this);
        }
    }

    /**
     * Stop listening to data model loading updates.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (DEBUG) CCLogger.log(TAG, "onStop", "stopping for position " + position);

        // Paired with the registration in onStart and limited to page 0 in the same way.
        if (getModel() != null && position == 0) {
            if (DEBUG) CCLogger.log(TAG, "onStop", "Clearing delayed load delegate");
            getModel().clearDelayedLoadDelegate();
        }
    }

    /**
     * Called once loading completes: switches the starting card to the loaded message and hides
     * the progress bar, unless the event is over.
     */
    @Override
    public void onDelayedLoad() {
        if (DEBUG) CCLogger.log(TAG, "onDelayedLoad", "delayed load");
        showLoadedStartingCard();
    }

    /**
     * Called when loading starts: shows the loading message with the progress bar, unless the
     * event is over.
     */
    @Override
    public void onStartLoad() {
        if (DEBUG) CCLogger.log(TAG, "onStartLoad", "start delayed load");
        showLoadingStartingCard();
    }

    /**
     * Colours the item header with the hosting activity's action-bar title colour at 95% opacity,
     * which requires the activity to be an AViewController; showItemCard also calls it, so
     * refilled items pick up the current theme.
     */
    @Override
    protected void updateTheme() {
        if (itemCard != null) {
            TextView tvHeader = (TextView) itemCard.findViewById(R.id.smart_content_header);
            tvHeader.setTextColor(((AViewController)getActivity()).getActionBarTitleColor());
            tvHeader.setAlpha(0.95f);
        }
    }
}
