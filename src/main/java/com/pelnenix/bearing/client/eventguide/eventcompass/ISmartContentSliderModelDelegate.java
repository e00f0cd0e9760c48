package com.pelnenix.bearing.client.eventguide.eventcompass;

/**
 * Told when the smart content slider's model starts loading and when its (delayed) load is
 * over, so the slider's status card can say so.
 */
public interface ISmartContentSliderModelDelegate
{
    void onDelayedLoad();

    void onStartLoad();
}
