package com.pelnenix.bearing.client.navigation;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Hashtable;

/**
 * This class is responsible for parsing and building NX urls
 */
public class NavigatorUrl {

    private static final String TAG = NavigatorUrl.class.getSimpleName();

    /**
     * Builds the detail url with the table name and oid of the model object.
     *
     * @param tableName The model object's table name
     * @param oid       The model object's oid.
     * @return An NX detail url
     */
    public static String detailUrlWithTableNameAndOid(String tableName, String oid) {
        // Returns an empty string, not null, when either argument is empty, the table name maps to
        // no model class, or no row with that oid exists locally.
        String toReturn = "";
        if (!TextUtils.isEmpty(tableName) && !TextUtils.isEmpty(oid)) {
            Class<? extends SyncObject> clazz = new EntityMetadata().getModelClassForTableName(tableName);
            // A url is built only for an object that can be found on the device, so the link never
            // names a missing row.
            if ((clazz != null) && SyncObject.findFirstByOid(clazz, oid) != null) {
                CompassUriBuilder builder = new CompassUriBuilder();
                builder.encodedPath("nx://detail");
                builder.appendQueryParameter("tableName", tableName);
                builder.appendQueryParameter("oid", oid);
                toReturn = builder.toString();
            }
        }
        return toReturn;
    }

    /**
     * Creates a detail NX with map and location information.
     *
     * @param mapOid          The map to reference.
     * @param locationOids    The locations on the map to highlight. If null or empty, just opens the map
     *                        without any highlighted regions.
     * @return An NX detail url, or null if no valid map or location was found.
     */
    public static String detailMapUrlWithTableNameAndOid(String mapOid, String... locationOids) {
        // Returns null when both arguments are null, when no location oid exists and no map oid is
        // given, or when a given map oid is not found.
        String url = null;
        // Called with no location arguments, Java passes an empty array rather than null, so this
        // test passes whenever a map oid is given.
        if (locationOids != null || mapOid != null) {
            StringBuilder oids = new StringBuilder();
            if (locationOids != null) {
                for (String theOid : locationOids) {
                    // Location oids with no local row are dropped silently. The rest keep their
                    // order and are joined with commas.
                    if (Location.findFirstByOid(Location.class, theOid) != null) {
                        if (oids.length() > 0) oids.append(",");
                        oids.append(theOid);
                    }
                }
            }

            if (oids.length() != 0 || mapOid != null) {
                // A map oid, when given, must exist. With no map oid the url carries locations
                // alone.
                if (mapOid == null || Map.findFirstByOid(Map.class, mapOid) != null) {
                    String encodedMapUrl = "nx://detail";
                    Uri.Builder uri = Uri.parse(encodedMapUrl).buildUpon();
                    uri.appendQueryParameter("tableName", "maps");

                    if (mapOid != null) {
                        uri.appendQueryParameter("oid", mapOid);
                    }
                    uri.appendQueryParameter("locationOids", oids.toString());
                    url = uri.toString();
                }
            }
        }
        return url;
    }

    /**
     * Parses the query parameters of a url into a table of parameter names and values.
     *
     * @param urlString The url to parse.
     * @return The query parameters of the url, empty if the url is null.
     */
    public static Hashtable<String, String> parseQueryParameters(String urlString) {
        Hashtable<String, String> toReturn = new Hashtable<String, String>();
        if (urlString != null) {
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
            sanitizer.setAllowUnregisteredParamaters(true);
            sanitizer.setUnregisteredParameterValueSanitizer(UrlQuerySanitizer.getUrlAndSpaceLegal());
            // Surrounding whitespace is trimmed before parsing. Every parameter name is accepted,
            // and each value is passed through the URL-and-space-legal sanitizer, so characters
            // outside that set are not kept as they were. A repeated name yields one entry.
            sanitizer.parseUrl(urlString.trim());
            for (final String param : sanitizer.getParameterSet()) {
                toReturn.put(param, sanitizer.getValue(param));
            }
        }
        return toReturn;
    }

    /*
     * -------------------- Interception -----------------------
     */

    public static String interceptScheduleRelatedUrl(String urlString, Event activeEvent) {
        if (shouldModifyUrlToScheduleUrl(urlString, activeEvent)) {
            Uri uri = Uri.parse(urlString);
            Uri.Builder builder = uri.buildUpon();
            builder.authority("activities");
            if (NavigationType.isSameAuthorityUrl(urlString, "nx://invitations")) {
                builder.appendQueryParameter("tab",
                        ApplicationDelegate.getContext().getResources().getString(R.string.tab_invitations));
            }
            else {
                builder.appendQueryParameter("tab",
                        ApplicationDelegate.getContext().getResources().getString(R.string.tab_my_schedule));
            }
            urlString = builder.toString();
        }
        return urlString;
    }

    /**
     * All four must hold: an active event, a matching host, the app-level setting and the event's
     * own feature.
     */
    private static boolean shouldModifyUrlToScheduleUrl(String urlString, Event activeEvent) {
        return activeEvent != null &&
                (NavigationType.isSameAuthorityUrl(urlString, "nx://invitations") ||
                        NavigationType.isSameAuthorityUrl(urlString, "nx://mySchedule")) &&
                ApplicationSettings.isFeatureEnabled("updated_schedule_format") &&
                activeEvent.featureEnabled(Event.Feature.UPDATED_SCHEDULE_FORMAT);
    }

    /**
     * Does nothing when the asset or the context is null. The viewer is launched from the
     * manager's callback, which is skipped once the download dialog has been cancelled.
     */
    public void openPdfAsset(final Asset asset, final Context context) {
        if (asset != null && context != null) {
            PdfOpenManager mgr = new PdfOpenManager(asset) {
                @Override
                public void onAssetReady(String assetDownloadPath) {
                    NavigatorUrl.this.onAssetReady(assetDownloadPath, context);
                }
            };

            mgr.open(context);
        }
    }

    /**
     * Callback after the asset has been downloaded or has been available on device. Create intent to open up PDF viewer. If there is none, suggest one from android market
     *
     * @param assetDownloadPath path to the asset on the device local storage
     * @param theContext        current context.
     */
    /* package */ void onAssetReady(String assetDownloadPath, final Context theContext) {
        Intent intent = null;
        // check if it's local PDF file
        File localPdfFile = new File(assetDownloadPath);
        // An existing file at the path is opened as a local PDF. Any other string is parsed as an
        // intent URI.
        if (localPdfFile.exists()) {
            intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(localPdfFile);
            intent.setDataAndType(uri, "application/pdf");
            // NEW_TASK lets startActivity work from a context that is not an Activity. CLEAR_TOP
            // closes activities above an existing instance of the target in its task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            // try using intent to parse just in case this is really an online PDF
            try {
                intent = Intent.parseUri(assetDownloadPath, Intent.URI_INTENT_SCHEME);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } catch (URISyntaxException e) {
                CCLogger.warn(TAG, "openPdfUrl", String.format("Error launching online PDF. urlString =%s, theContext = %s. Error message = %s",
                        assetDownloadPath, theContext, e.getLocalizedMessage()));
                return;
            }
        }

        try {
            theContext.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            CCLogger.warn(TAG, "openPdfUrl", String.format("Error launching PDF file. urlString =%s, theContext = %s. Error message = %s",
                    assetDownloadPath, theContext, anfe.getLocalizedMessage()));

            // Reached when no installed app handles the intent. The dialog offers a store search
            // for PDF apps. Building and showing it needs a context that can host a window, such
            // as an Activity.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(theContext);
            dialogBuilder.setTitle(R.string.cc_no_pdf_viewer);
            dialogBuilder.setMessage(R.string.download_pdf_viewer);
            dialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://search?q=pdf&c=apps"));
                    try {
                        theContext.startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        CCLogger.warn(TAG, "error suggest an pdf app on market due to market not installed");
                    }

                }
            });
            dialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Strips a particular query parameter out of a urlString
     *
     * @param url   The url to strip the query parameter from.
     * @param match The query parameter name to match.
     * @return A url string without the specified query parameter
     */
    public static String strip(String url, String match) {
        return url.replaceAll("\\?" + match + "=[^&]*&", "?")
                .replaceAll("\\?" + match + "=.*", "")
                .replaceAll("&" + match + "=[^&]*&", "&")
                .replaceAll("&" + match + "=.*", "");
    }
}
