/*
 * Wraps a people row, with one getter per column that returns that column's stored string, plus a
 * display name derived from the name columns and lookups of the person's image and document assets
 * through Asset.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

/**
 * A person of the event (speaker, staff...): one row of the event's people table, with the
 * contact details and social links the person page shows.
 */
public class Person extends SyncObject
{
    public static final Parcelable.Creator<Person> CREATOR = SyncObject.creatorFor(Person.class);

    public String getFirstName()
    {
        return getString("first_name");
    }

    public String getLastName()
    {
        return getString("last_name");
    }

    public String getDisplayName()
    {
        // The raw column, which may be empty; displayName() is the variant with a fallback.
        return getString("display_name");
    }

    public String getTitle()
    {
        return getString("title");
    }

    public String getOrganization()
    {
        return getString("organization");
    }

    public String getBio()
    {
        return getString("bio");
    }

    public String getEmail()
    {
        return getString("email");
    }

    public String getEmail2()
    {
        return getString("email2");
    }

    public String getPhoneWork()
    {
        return getString("phone_work");
    }

    public String getPhoneMobile()
    {
        return getString("phone_mobile");
    }

    public String getPhoneOther()
    {
        return getString("phone_other");
    }

    public String getPhoneOtherType()
    {
        return getString("phone_other_type");
    }

    public String getWebsite()
    {
        return getString("website");
    }

    public String getWebsite2()
    {
        return getString("website2");
    }

    public String getFacebookUrl()
    {
        return getString("facebook_url");
    }

    public String getLinkedinUrl()
    {
        return getString("linkedin_url");
    }

    public String getTwitterUrl()
    {
        return getString("twitter_url");
    }

    public String getAddress1()
    {
        return getString("address1");
    }

    public String getAddress2()
    {
        return getString("address2");
    }

    public String getCity()
    {
        return getString("city");
    }

    public String getState()
    {
        return getString("state");
    }

    public String getPostalCode()
    {
        return getString("postal_code");
    }

    public String getCountry()
    {
        return getString("country");
    }

    /**
     * The stored display name, else first and last name joined.
     */
    public String displayName()
    {
        String name = getDisplayName();
        // TextUtils.isEmpty counts both null and an empty string as missing, so an empty stored
        // display name also falls back to the name parts.
        if (TextUtils.isEmpty(name))
        {
            // Missing parts become empty strings before joining, and trim drops the leftover
            // space: first "Ana" with no last name gives "Ana " and then "Ana"; with neither part
            // the result is an empty string, never null.
            name = TextUtils.join(" ", new String[]{nonNull(getFirstName()), nonNull(getLastName())}).trim();
        }
        return name;
    }

    /**
     * Keeps TextUtils.join from writing the text "null" for a missing name part.
     */
    private static String nonNull(String value)
    {
        return value == null ? "" : value;
    }

    /**
     * Each asset method asks Asset again on every call; nothing is kept in this object.
     */
    public Asset imageMainAsset()
    {
        return Asset.mainImageFor(this);
    }

    public List<Asset> imageDetailAssets()
    {
        return Asset.detailImagesFor(this);
    }

    public List<Asset> documentAssets()
    {
        return Asset.documentsFor(this);
    }
}
