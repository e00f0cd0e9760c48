package com.pelnenix.bearing.client.navigation.access;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.Hashtable;
import java.util.List;

public class IntentBuilder {

    public static Location location;

    private static final String TAG = IntentBuilder.class.getSimpleName();

    public Intent buildEventDirectoryIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK lets this intent start from a non-Activity context. The home intent below sets
        // only CLEAR_TOP, so it needs an Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String uriScheme = context.getResources().getString(R.string.cc_url_scheme);
        // The fixed URL has no query, so encodedQuery receives null and the data is just
        // <scheme>://eventDirectory.
        String host = Uri.parse("nx://eventDirectory").getHost();
        String query = Uri.parse("nx://eventDirectory").getQuery();

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(uriScheme)
                .authority(host)
                .encodedQuery(query);

        intent.setDataAndNormalize(builder.build());

        return intent;
    }

    public Intent buildEventGuideReturnIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String uriScheme = context.getResources().getString(R.string.cc_url_scheme);
        String host = Uri.parse("nx://home").getHost();
        String query = Uri.parse("nx://home").getQuery();

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(uriScheme)
                .authority(host)
                .encodedQuery(query);

        intent.setDataAndNormalize(builder.build());

        return intent;
    }

    public Intent buildBaseActivityIntentFromNxUrl(Context context, String urlString) {
        Intent intent = new Intent();
        // Only a GuideActivity context has an active event to pass along; from any other context
        // the intent carries only the URL's extras.
        if (context instanceof GuideActivity) {
            Bundle newBundle = new Bundle();
            newBundle.putParcelable("com.pelnenix.activeEvent", ((GuideActivity) context).getIntent().getParcelableExtra("com.pelnenix.activeEvent"));
            intent.putExtras(newBundle);
        }

        Hashtable<String, String> queryParams = NavigatorUrl.parseQueryParameters(urlString);
        // Query extras are written after the active-event bundle, so a parameter with the key
        // "com.pelnenix.activeEvent" would replace it. Hashtable iteration order is
        // unspecified.
        for (String key : queryParams.keySet()) {
            String value = queryParams.get(key);
            intent.putExtra(key, value);
        }

        // The rebuilt data Uri below keeps no path, so for click URLs the clickShortName extra is
        // the only place the last path segment survives.
        if (NavigationType.isClickUrl(urlString)) {

            String clickShortName = Uri.parse(urlString).getLastPathSegment();
            intent.putExtra("clickShortName", clickShortName);
        }

        intent.setAction(Intent.ACTION_VIEW);

        // Rebuild the Uri with the app's own scheme, keeping host and query
        String uriScheme = context.getResources().getString(R.string.cc_url_scheme);
        String host = Uri.parse(urlString).getHost();
        String query = Uri.parse(urlString).getQuery();

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(uriScheme)
                .authority(host)
                .encodedQuery(query);

        intent.setDataAndNormalize(builder.build());

        return intent;
    }

    public Intent buildIntentFromUrl(Context context, String urlString) {
        Intent handleBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        // The result is null when no installed activity matches with the default category, so
        // callers must check it before startActivity.
        List<ResolveInfo> browserList = context.getPackageManager().queryIntentActivities(
                handleBrowserIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        boolean isIntentSafe = browserList.size() > 0;

        // Only return the intent if some activity can handle it
        return isIntentSafe ? handleBrowserIntent : null;
    }

    /**
     * context must be a FragmentActivity, or the cast below throws ClassCastException.
     */
    public void showAccountSettings(Context context) {
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(context);
        } else {
            String url = String.format("%s/?%s=%s", "nx://userEdit", "url", "account");
            AccessHandler accessHandler = (AccessHandler) ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("access_handler");
            // With no selected event the page starts directly, and if the access_handler fragment
            // also exists it handles the same URL as well. With a selected event only the handler
            // acts, and nothing happens when the handler is absent.
            if (Event.getSelectedEvent() == null) {
                // no event selected: open the account page directly
                context.startActivity(buildBaseActivityIntentFromNxUrl(context, url));
            }

            if (accessHandler != null) {
                accessHandler.handleAccessToAccountSettings(url, context);
            }
        }
    }

    public void showProfileSettings(String anchor, String linkTo, Context context) {
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(context);
        } else {
            String url = String.format("%s/?%s=%s", "nx://userEdit", "url", "profile");
            if (!TextUtils.isEmpty(anchor)) {
                url = String.format("%s&%s=%s", url, "anchor", anchor);
            } else if (!TextUtils.isEmpty(linkTo)) {
                url = String.format("%s&%s=%s", url, "link_to", linkTo);
            }

            Intent intent = buildBaseActivityIntentFromNxUrl(context, url);
            Hashtable<String, String> queryParams = NavigatorUrl.parseQueryParameters(url);
            for (String key : queryParams.keySet()) {
                String value = queryParams.get(key);
                intent.putExtra(key, value);
            }

            context.startActivity(intent);
        }
    }

    /**
     * True for any URL whose NavigationType is anything other than INVALID.
     */
    public static boolean isSupportedURL(String urlString) {
        return !NavigationType.typeForUrl(urlString).equals(NavigationType.INVALID);
    }
}
