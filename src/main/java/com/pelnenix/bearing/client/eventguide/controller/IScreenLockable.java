package com.pelnenix.bearing.client.eventguide.controller;

/**
 * A screen that applies the app's orientation lock (through ScreenLocker).
 */
public interface IScreenLockable
{
    void updateLockState();
}
