/*
 * Translates menu item ids into calls on a MenuItemSelectionActions implementation, such as
 * GuideActivity. The implementation is held through a weak reference, so this handler does not
 * keep it reachable.
 */
package com.pelnenix.bearing.widget;

import com.pelnenix.appzKdGybuBUF.R;

import java.lang.ref.WeakReference;

public class MenuItemSelectionHandler {

    private WeakReference<MenuItemSelectionActions> actionsRef;

    public MenuItemSelectionHandler(MenuItemSelectionActions actions) {
        actionsRef = new WeakReference<>(actions);
    }

    /**
     * Returns true only when the target still exists and the id matched one of the nine actions.
     * It returns false for unknown ids, or once the target has been garbage-collected, and the
     * caller then sees the item as unhandled.
     */
    public boolean handleMenuItemSelection(int menuItemId) {
        MenuItemSelectionActions actions = actionsRef.get();
        if (actions != null) {
            switch (menuItemId) {
                case R.id.action_settings:
                    actions.showSettings();
                    break;
                case R.id.action_back_to_all_events:
                    actions.backToAllEvents();
                    break;
                case R.id.action_signin:
                    actions.logIn();
                    break;
                case R.id.action_profile_setting:
                    actions.showProfileSettings();
                    break;
                case R.id.action_account_setting:
                    actions.showAccountSettings();
                    break;
                case R.id.action_my_badge:
                    actions.showMyBadge();
                    break;
                case R.id.action_edit_profile_photo:
                    actions.editProfilePhoto();
                    break;
                case R.id.action_signout:
                    actions.logOut();
                    break;
                case R.id.action_diagnostic_tools:
                    actions.showDiagnosticTool();
                    break;
                default:
                    return false;
            }
            return true;

        }
        return false;
    }

    public interface MenuItemSelectionActions {

        void showSettings();

        void backToAllEvents();

        void logIn();

        void showProfileSettings();

        void showAccountSettings();

        void showMyBadge();

        void editProfilePhoto();

        void logOut();

        void showDiagnosticTool();

    }
}
