package com.pelnenix.bearing.client.eventguide.detail.alertbanner;

/**
 * What a detail page does when its alert banner is tapped or dismissed.
 */
public interface AlertBannerCallback
{
    void onBannerClick();

    void onDismiss();
}
