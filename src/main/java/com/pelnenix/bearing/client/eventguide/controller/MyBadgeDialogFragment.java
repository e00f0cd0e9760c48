/*
 * Shows the user's badge: a name, an organization and a code, with the code drawn as a QR bitmap
 * using ZXing. badge() reuses the cached badge only when its "event_oid" matches the selected
 * event. Otherwise it builds a new badge from the User, the Organization and the attendee oid, and
 * stores it in the cache under the user's ident. qrCode turns the ZXing BitMatrix into black and
 * white ARGB pixels.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.user.MyBadgeCache;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's badge for the selected event (nx://myBadge): name, organization and the code
 * that lead scanning reads for them (their attendee oid, else their ident), as text and as a QR
 * code. The badge is kept in MyBadgeCache under the user's ident.
 */
public class MyBadgeDialogFragment extends DialogFragment
{
    private static final String TAG = MyBadgeDialogFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The cache is read, and possibly written and saved, on the main thread while the view is
        // created.
        JSONObject badge = badge();
        View view = inflater.inflate(R.layout.view_my_badge, container, false);
        ((TextView) view.findViewById(R.id.my_badge_name)).setText(badge.optString("name"));
        ((TextView) view.findViewById(R.id.my_badge_organization)).setText(badge.optString("organization"));
        ((TextView) view.findViewById(R.id.my_badge_code)).setText(badge.optString("code"));
        ((ImageView) view.findViewById(R.id.my_badge_qr_code)).setImageBitmap(qrCode(badge.optString("code")));
        return view;
    }

    /**
     * The badge kept for the user and event, else one made from the user's profile and kept.
     */
    private static JSONObject badge()
    {
        User user = User.getInstance();
        String eventOid = Event.getSelectedEventOid();
        MyBadgeCache cache = new MyBadgeCache();
        JSONObject badge = cache.get(user.getIdent());
        // TextUtils.equals accepts nulls. With no selected event, a cached badge has optString ""
        // and null does not equal "", so the badge is rebuilt.
        if (badge != null && TextUtils.equals(eventOid, badge.optString("event_oid")))
        {
            return badge;
        }
        Organization organization = SyncObject.findFirstByOid(Organization.class, user.getOrganizationOidForEvent(eventOid));
        // The badge code is the attendee oid for the selected event, or the user's ident when
        // there is none.
        String code = user.getAttendeeOidForSelectedEvent();
        badge = new JSONObject();
        try
        {
            // With org.json, putting a null value removes the key. So a badge with no organization
            // has no "organization" entry, and optString later shows "".
            badge.put("event_oid", eventOid).put("name", user.displayName())
                    .put("organization", organization == null ? null : organization.getOrganizationName())
                    .put("code", code != null ? code : user.getIdent());
            // The badge is cached only after every put succeeded. On JSONException a partly filled
            // badge is still returned, but it is not saved.
            cache.put(user.getIdent(), badge).save();
        }
        catch (JSONException e)
        {
            CCLogger.error(TAG, "badge", "badge not kept", e);
        }
        if (DEBUG) CCLogger.log(TAG, "badge", badge.toString());
        return badge;
    }

    private static Bitmap qrCode(String code)
    {
        try
        {
            // A 400 by 400 matrix is asked for, but the pixel array follows the matrix's real
            // size. An empty code makes encode throw IllegalArgumentException.
            BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 400, 400);
            int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++)
            {
                for (int x = 0; x < matrix.getWidth(); x++)
                {
                    // Pixels are stored row by row: with a width of 400, the module at x=5, y=2
                    // lands at index 2*400+5=805.
                    pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        }
        catch (WriterException | IllegalArgumentException e)
        {
            CCLogger.error(TAG, "qrCode", "no QR code for " + code, e);
            // A null bitmap leaves the QR image view empty.
            return null;
        }
    }
}
