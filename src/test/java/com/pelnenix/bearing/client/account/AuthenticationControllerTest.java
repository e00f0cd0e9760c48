/*
 * Tests the sign-in controller end to end against the hub the tests run with. One test follows the
 * directory's sign-in row to the web page, submits the form and passes the callback URL back to
 * the web view. Another hands the controller a callback carrying a code that was never issued. The
 * third opens the sign-up page and the inactivity time-out version of the sign-in page. Each test
 * checks the activity's result code and whether AuthenticationHelper then reports a signed-in
 * user.
 */
package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryTest;
import com.pelnenix.bearing.client.eventdirectory.controller.MyAccountFragmentTest;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in: the account rows of the directory open the hub's sign-in page; the page's
 * callback gets the token and the user stored.
 */
public class AuthenticationControllerTest extends AppTest
{
    @Test
    public void signInPageCallbackStoresTheTokenAndTheUser() throws Exception
    {
        EventDirectoryController directory = EventDirectoryTest.openDirectory();
        MyAccountFragmentTest.tap(directory, R.string.cc_sign_in);
        // The sign-in row starts the controller for a result, and launchNext builds the activity
        // the directory started.
        AuthenticationController auth = AppHost.launchNext(directory);

        // The web view's last loaded URL must be the hub's authorize page for this app's client
        // id.
        WebView web = AppHost.find(auth.getWindow().getDecorView(), WebView.class);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.contains("/accounts.eventguide.example/oauth/event_site/authorize?client_id=appzKdGybuBUF"));
        // a form sent without a password is answered with the page again, not with the callback
        assertNull(AppHost.submitSignInForm(page, "jane@example.com", ""));

        // A complete form returns the callback URL. shouldOverrideUrlLoading returning true shows
        // the controller takes over that URL instead of loading it.
        String callback = AppHost.submitSignInForm(page, "jane@example.com", "pw");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
        // The token exchange finishes in the background, so the test polls for up to 15 seconds
        // until the controller is finishing.
        AppHost.waitFor("the sign-in to finish", auth::isFinishing, 15000);

        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertTrue(AuthenticationHelper.isAuthenticated());
        // Reloads the shared user so the checks see what the sign-in stored.
        User.getInstance().reload();
        assertEquals("jane@example.com", User.getInstance().getIdent());
        assertTrue(User.getInstance().isAuthenticatedAsAppUser());
    }

    @Test
    public void callbackWithAnUnknownCodeSignsNobodyIn()
    {
        // Started directly with the login action instead of through the directory.
        AuthenticationController auth = AppHost.launch(new Intent(AppHost.app(), AuthenticationController.class)
                .putExtra("auth_action", "login"));
        // The callback is passed in directly; its code was never issued, so the exchange fails.
        auth.handleHubCallback(Uri.parse("nxappzkdgybubuf://authenticate?code=not-issued&auth_method=pelnenix"));
        AppHost.waitFor("the sign-in to end", auth::isFinishing, 15000);

        // A failed exchange ends with RESULT_CANCELED and the failure toast, and leaves no token
        // behind.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
        assertEquals(auth.getString(R.string.cc_authentication_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(AuthenticationHelper.isAuthenticated());
    }

    @Test
    public void signUpOpensTheSignUpPageAndLeavingAfterAnInactivityTimeOutSignsOut() throws Exception
    {
        // A name unique to each run gives a fresh user, and signing in first gives the later back
        // press a token to clear.
        AppHost.signIn("timeout" + System.nanoTime());

        AuthenticationController signUp = AppHost.launch(new Intent(AppHost.app(), AuthenticationController.class)
                .putExtra("auth_action", "signup"));
        String page = shadowOf(AppHost.find(signUp.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        // The signup action loads the same authorize page, with action=signup appended at the end.
        assertTrue(page, page.contains("/oauth/event_site/authorize?") && page.endsWith("&action=signup"));

        AuthenticationController timedOut = AppHost.launch(new Intent(AppHost.app(), AuthenticationController.class)
                .putExtra("auth_action", "login").putExtra("inactivityTimeout", true));
        page = shadowOf(AppHost.find(timedOut.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        assertTrue(page, page.contains("&inactivity_timeout=true"));
        assertTrue(AuthenticationHelper.isAuthenticated());
        // Pressing back on the time-out page clears the token in the background and finishes the
        // controller, so the test polls for up to 10 seconds.
        timedOut.onBackPressed();
        AppHost.waitFor("the token to be cleared", () -> !AuthenticationHelper.isAuthenticated(), 10000);
        assertTrue(timedOut.isFinishing());
    }
}
