package com.pelnenix.bearing.client.eventguide.eventextras;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;

import java.util.ArrayList;

/**
 * Ordered list of side navigation entries; add order is display order, and reload rebuilds the
 * whole list.
 */
public class SideNavSettingsModel extends ArrayList<SideNavSettingsModel.SideNavSetting> {

    private boolean revealDiagnosticTool = false;


    /**
     * Reloads at once, so a new instance is already filled for the current sign-in state.
     */
    public SideNavSettingsModel(boolean showDiagnosticTool) {
        this.revealDiagnosticTool = showDiagnosticTool;

        this.reload();
    }


    /**
     * Clears first, so repeated calls never duplicate entries. The selected event may be null; the
     * game and badge entries are then left out.
     */
    public void reload() {


        this.clear();
        Event event = Event.getSelectedEvent();

        //if there is no authenticated user
        if (!AuthenticationHelper.isAuthenticated()) {
            this.add(new SideNavSetting(R.id.action_signin, com.pelnenix.bearing.R.string.cc_sign_in));
            if (this.revealDiagnosticTool) {
                this.add(new SideNavSetting(R.id.action_diagnostic_tools, com.pelnenix.bearing.R.string.cc_diagnostic_tools));
            }

            //If feature is enabled and the event allows for game feature
            if (ApplicationSettings.isFeatureEnabled("game")) {
                if (event != null) {
                    if (event.featureEnabled(Event.Feature.GAME)) {
                        this.add(new SideNavSetting(R.id.action_settings, com.pelnenix.bearing.R.string.cc_settings));
                    }
                }
            }

            this.add(new SideNavSetting(R.id.action_back_to_all_events, com.pelnenix.bearing.R.string.cc_back_to_all_events));

        }

        //If there is an authenticated user
        else {

            //If feature is enabled and the event allows for lead scanning
            if (ApplicationSettings.isFeatureEnabled("lead_retrieval")) {
                if (event != null) {
                    if (event.featureEnabled(Event.Feature.LEAD_SCANNING)) {
                        // Signed-in order: my badge when lead scanning applies, sharing settings,
                        // account settings, edit photo, sign out, optional diagnostic tools,
                        // settings, and back to all events as the last entry.
                        this.add(new SideNavSetting(R.id.action_my_badge, com.pelnenix.bearing.R.string.cc_my_badge));
                    }
                }
            }

            this.add(new SideNavSetting(R.id.action_profile_setting, com.pelnenix.bearing.R.string.cc_sharing_settings));

            // Account settings are hidden whenever the login_update feature is on.
            if (!ApplicationSettings.isFeatureEnabled("login_update")) {
                this.add(new SideNavSetting(R.id.action_account_setting, com.pelnenix.bearing.R.string.cc_account_settings));
            }
            this.add(new SideNavSetting(R.id.action_edit_profile_photo, com.pelnenix.bearing.R.string.edit_profile_photo));

            this.add(new SideNavSetting(R.id.action_signout, com.pelnenix.bearing.R.string.cc_sign_out));
            if (this.revealDiagnosticTool) {
                this.add(new SideNavSetting(R.id.action_diagnostic_tools, com.pelnenix.bearing.R.string.cc_diagnostic_tools));
            }

            //If feature is enabled and the event allows for game feature
            if (ApplicationSettings.isFeatureEnabled("game")) {
                if (event != null) {
                    if (event.featureEnabled(Event.Feature.GAME)) {
                        this.add(new SideNavSetting(R.id.action_settings, com.pelnenix.bearing.R.string.cc_settings));
                    }
                }
            }

            this.add(new SideNavSetting(R.id.action_back_to_all_events, com.pelnenix.bearing.R.string.cc_back_to_all_events));
        }
    }

    /**
     * Sets whether an item for the diagnostic tool is shown.
     */
    protected void setRevealDiagnosticTool(boolean shouldReveal) {
        // Takes effect only on the next reload; the current list is not changed.
        this.revealDiagnosticTool = shouldReveal;
    }

    protected boolean getRevealDiagnosticTool() {
        return this.revealDiagnosticTool;
    }


    //region Embedded Classes

    /**
     * This class represents the model for a side navigation setting.
     * When displayed, each setting will be represented as:
     * <ul>
     * <li>a String message representing the setting name</li>
     * <li>an integer code representing the setting action</li>
     * </ul>
     */
    public static class SideNavSetting {

        /**
         * The action id of the setting
         */
        private int action;

        /**
         * The display text for the setting
         */
        private String title;


        /**
         * The title is resolved once, here, from the application context, so it stays in the
         * language in use when reload built this entry.
         */
        public SideNavSetting(int action, int stringIdForTitle) {
            this.action = action;
            this.title = ApplicationDelegate.getContext().getResources().getString(stringIdForTitle);
        }


        public int getAction() {
            return this.action;
        }

        public String getTitle() {
            return this.title;
        }

    } //EOC: SideNavSetting

    //endregion
}
