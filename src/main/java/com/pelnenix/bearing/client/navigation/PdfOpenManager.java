package com.pelnenix.bearing.client.navigation;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.SpinningProgressDialog;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * class to handle opening PDF
 * 1. download pdf to local storage
 * 2. On complete, use the onAssetReady callback to handle the resulting file
 */
public abstract class PdfOpenManager {
    private final boolean DEBUG = DebugConstants.DEBUG_DOWNLOADER;
    private static final String TAG = PdfOpenManager.class.getSimpleName();

    private final String url;
    private final String relativePath;

    // keep track of cancellation
    private final AtomicBoolean canceled = new AtomicBoolean();

    /**
     * creates a manager for the given PDF asset
     *
     * @param pdfAsset
     */
    public PdfOpenManager(Asset pdfAsset) {
        // The asset must be non-null. Its url is what gets fetched, and its path, relative to the
        // event asset folder, is where the file is stored.
        url = pdfAsset.getAssetUrl();
        relativePath = pdfAsset.getAssetPath();
    }

    /**
     * do basic verification before downloading
     * 1. check valid path in asset path/url
     * 2. check the asset is not already exists in the filesystem
     *
     * @param context the current context.
     * @return true if the asset is already available on the device, false if not
     */
    protected boolean downloadAsset(final Context context) {
        if (StringUtility.isNullOrEmpty(relativePath)) {
            CCLogger.error(TAG, "downloadAsset", "cannot download event without asset path.");

            return false;
        } else {
            // Must match the path built in open(). Example: root /x/assets and path docs/a.pdf
            // give /x/assets/docs/a.pdf.
            String assetDownloadPath = String.format("%s/%s", FileManager.getEventAssetAbsolutePath(), relativePath);
            File assetTempFile = new File(assetDownloadPath);
            // A zero-length file counts as missing and is downloaded again over the top.
            if (assetTempFile.exists() && assetTempFile.length() > 0) {
                return true;
            }

            final SpinningProgressDialog progressDialog = new SpinningProgressDialog();

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling only suppresses the callback. The download still runs and its
                    // file is still written, so a later open finds it cached. Nothing resets the
                    // flag, so this manager stays cancelled.
                    canceled.set(true);
                }
            });

            // The progress dialog appears only when the context is a FragmentActivity. Other
            // contexts download without it.
            if (context instanceof FragmentActivity && relativePath.endsWith(".pdf")) {
                FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
                progressDialog.setTitle(context.getString(R.string.dialog_downloading));
                progressDialog.show(fm, "progress_indicator");
            }

            // Only paths ending in .pdf are requested, and the request asks the server for
            // application/pdf.
            if (relativePath.endsWith(".pdf")) {
                Map<String, String> newHeaders = new HashMap<String, String>();
                newHeaders.put("Accept", "application/pdf");

                CompassHttpClient.getInstance().getFileAsync(url, newHeaders, new HttpClientResultCallback() {
                    @Override
                    public void didStartRequest() {
                    }

                    @Override
                    public void didFinishRequest(int responseCode, HttpHeaders responseHeaders, Object responseData) {
                        // Only a byte array payload is written to disk before the callback runs.
                        if (responseData instanceof byte[]) {
                            FilesystemUtil.saveDataToFile((byte[]) responseData, assetDownloadPath);
                            if (!canceled.get()) {
                                onAssetReady(assetDownloadPath);
                            }
                            if (progressDialog != null) {
                                progressDialog.dismissAllowingStateLoss();
                            }
                        }
                    }

                    @Override
                    public void didFinishWithError(HubError error) {
                        if (context instanceof FragmentActivity) {
                            progressDialog.dismissAllowingStateLoss();
                        }
                        String message = context.getString(R.string.file_download_failure);
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        CCLogger.error(TAG, "downloadAsset", String.format("HttpClientResultCallback.didFinishWithError: Error occurred" +
                                        " in downloading url = %s, Error message = %s",
                                url, error.getHubErrorMessage()), new Throwable(error.getMessage()));
                    }
                });
            }

            // False tells open() not to act now. For a request sent above, onAssetReady comes from
            // the download callback instead.
            return false;
        }
    }

    /**
     * begin the open process, do all underlying data retrieval and displaying
     *
     * @param context
     */
    public void open(final Context context) {
        // True means the file was already on disk, so it opens at once unless the dialog was
        // cancelled earlier.
        if (downloadAsset(context)) {
            // asset is already downloaded, just open it
            String assetDownloadPath = String.format("%s/%s", FileManager.getEventAssetAbsolutePath(), relativePath);
            if (!canceled.get()) {
                onAssetReady(assetDownloadPath);
            }
        }
    }

    /**
     * helper method to handle the downloaded PDF asset. This method will be called immediately if the asset was downloaded/cached already (see {@link PdfOpenManager#downloadAsset})
     * or will gets called in the downloader callback
     *
     * @param assetDownloadPath path to the asset on the device local storage
     */
    public abstract void onAssetReady(String assetDownloadPath);
}
