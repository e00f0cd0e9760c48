package com.pelnenix.bearing.client.eventguide.detail.net;

import com.pelnenix.bearing.client.model.Asset;

import java.util.List;

/**
 * Told when the photos users shared of an item have been fetched (main thread).
 */
public interface UserPhotosWatcher
{
    void photosFinishedDownloading(List<Asset> photoList);

    void photosFinishedDownloadingWithError(String message);
}
