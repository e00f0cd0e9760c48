package com.pelnenix.bearing.client.util.resource.provider;

import android.graphics.Bitmap;

/**
 * A finished download: the decoded bitmap (null when decoding failed), or bitmapExpected false when
 * the request asked for none.
 */
class ResultMessage
{
    LoadableRequest request;
    Bitmap bitmap;
    boolean bitmapExpected = true;
}
