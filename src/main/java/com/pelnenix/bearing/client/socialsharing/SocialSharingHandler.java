package com.pelnenix.bearing.client.socialsharing;

import android.text.TextUtils;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;

/**
 * Whether the selected event lets the user share to its activity feed, and the nx links that open
 * what a post or a note is about.
 */
public final class SocialSharingHandler
{
    private SocialSharingHandler()
    {
    }

    /**
     * True when the event has sharing switched off (event setting "social_sharing_disabled").
     */
    public static boolean isSharingDisabled()
    {
        return EventSetting.settingEnabledForKey("social_sharing_disabled");
    }

    /**
     * True when sharing is off or the user has been blocked from posting (event setting
     * "social_sharing_user_blocked").
     */
    public static boolean isSharingDisabledOrUserBlocked()
    {
        return isSharingDisabled() || EventSetting.settingEnabledForKey("social_sharing_user_blocked");
    }

    /**
     * The detail link of the entity, or null when it is not on the device.
     */
    public static String getNxUrlForContext(String tableName, String oid)
    {
        String url = NavigatorUrl.detailUrlWithTableNameAndOid(tableName, oid);
        return TextUtils.isEmpty(url) ? null : url;
    }

    /**
     * The link that opens the note with this oid.
     */
    public static String getNxUrlForNote(String noteOid)
    {
        CompassUriBuilder builder = new CompassUriBuilder();
        builder.encodedPath("nx://notesDetail");
        builder.appendQueryParameter("oid", noteOid);
        return builder.toString();
    }
}
