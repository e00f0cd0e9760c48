package com.pelnenix.bearing.client.eventguide.detail.alertbanner;

/**
 * An alert banner's rule: whether it shows now, and remembering that the user dismissed it.
 */
public interface AlertBannerActions
{
    boolean shouldDisplay();

    void dismiss();
}
