package com.pelnenix.util;

import java.util.UUID;

/**
 * Makes oids for rows created on the device (such as a scanned lead) before the hub knows them.
 */
public final class OidGenerator
{
    private OidGenerator()
    {
    }

    /**
     * @return a new random oid
     */
    public static String generateOidString()
    {
        return UUID.randomUUID().toString();
    }
}
