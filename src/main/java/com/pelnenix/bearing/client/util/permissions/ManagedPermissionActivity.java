package com.pelnenix.bearing.client.util.permissions;

/**
 * A screen that asks for runtime permissions through its PermissionManager.
 */
public interface ManagedPermissionActivity
{
    PermissionManager getPermissionManager();
}
