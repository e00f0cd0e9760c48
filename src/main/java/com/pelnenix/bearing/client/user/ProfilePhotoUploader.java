/*
 * Lets a fragment activity pick or capture a new profile photo and upload it while a spinning
 * dialog is shown. promptEditProfilePhoto builds the chooser intent and keeps the CameraHandler it
 * creates, and uploadPhotoForResult passes that handler to an UploaderDialog, so the prompt has to
 * run first for a camera result to be found. The dialog's background task loads the image at 150
 * by 150, encodes it as PNG and posts the bytes to the avatar URL. Each of the three endings sends
 * a local "com.pelnenix.dismissDialog" broadcast, which the receiver added by register handles by
 * dismissing the fragment tagged "progress_indicator".
 */
package com.pelnenix.bearing.client.user;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.dialog.SpinningProgressDialog;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.client.util.ImageFilePath;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class ProfilePhotoUploader {

    private static final String TAG = ProfilePhotoUploader.class.getSimpleName();
    /**
     * Stays null until promptEditProfilePhoto runs, and is replaced on each call; each
     * UploaderDialog gets whichever handler is current when uploadPhotoForResult is called.
     */
    private CameraHandler cameraHandler;

    public void register(FragmentActivity context) {
        LocalBroadcastManager broadcastMgr = LocalBroadcastManager.getInstance(context);
        // getReceiver caches its receiver, so a later register call reuses the instance built
        // around the first FragmentManager rather than the one from this activity.
        broadcastMgr.registerReceiver(
                getReceiver(context.getSupportFragmentManager()), getFilter());
    }

    private IntentFilter getFilter() {
        return new IntentFilter("com.pelnenix.dismissDialog");
    }

    protected static Uri getImageUploadUrl() {
        CompassUriBuilder uriBuilder = new CompassUriBuilder(
                CompassUriBuilder.UrlType.V3_USER_AVATAR_URL);
        // The URI is rebuilt on every call, so each upload gets the access token current at that
        // moment.
        uriBuilder.appendAccessToken();
        return uriBuilder.build();
    }

    private BroadcastReceiver receiver;

    public BroadcastReceiver getReceiver(final FragmentManager fm) {
        // Built once per uploader; the closure keeps the first FragmentManager passed in, and
        // unregister removes this same cached instance.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if ("com.pelnenix.dismissDialog".equals(action)) {
                        SpinningProgressDialog dialog = (SpinningProgressDialog) fm.findFragmentByTag(
                                "progress_indicator");
                        // If no fragment carries the tag, because it was never added or is already
                        // gone, only a warning is logged.
                        if (dialog != null) {
                            dialog.dismiss();
                        } else {
                            CCLogger.warn(TAG, "onReceive: ", "failed to dismiss dialog");
                        }
                    }
                }
            };
        }
        return receiver;
    }


    /**
     * Creates the file chooser or camera intent for editing the user's
     * profile picture.
     */
    public Intent promptEditProfilePhoto(FragmentActivity context, boolean withCamera, boolean withFileChooser){

        // use the common util method to build the chooser intent.
        cameraHandler = new CameraHandler(context);
        return cameraHandler.createFileChooserIntent(withCamera, withFileChooser);

    }

    public Intent promptEditProfilePhoto(FragmentActivity context) {
        return promptEditProfilePhoto(context, true, true);
    }


    /**
     * doUpload starts the background task before the dialog is returned; if no prompt was made on
     * this uploader, a null result intent resolves to no bitmap and ends in the failure toast.
     */
    public UploaderDialog uploadPhotoForResult(Intent data,
                                          Activity context) {
        String title = context.getString(R.string.uploading_photo);
        UploaderDialog dialog = new UploaderDialog();
        dialog.setIndefinite(true);
        dialog.setCameraHandler(cameraHandler);
        dialog.setTitle(title);
        dialog.doUpload(context, data);
        return dialog;
    }


    public void unregister(Context context) {
        LocalBroadcastManager broadcastMgr = LocalBroadcastManager.getInstance(context);
        broadcastMgr.unregisterReceiver(receiver);
    }



    /**
     * Besides showing progress, the dialog holds the camera handler and runs the upload, and its
     * getActivity() supplies the context used in the HTTP callbacks.
     */
    public static class UploaderDialog extends SpinningProgressDialog {
        private CameraHandler cameraHandler;

        public UploaderDialog() {
        }

        public void setCameraHandler(CameraHandler cameraHandler) {
            this.cameraHandler = cameraHandler;
        }

        public Bitmap getBitmapFromCameraData(Intent data) {
            Uri selectedImage = null;
            // A chooser result carries the picked image's URI in the intent; when the intent is
            // null, the URI that the camera handler recorded is used instead.
            if (data != null) {
                selectedImage = data.getData();
            } else if (cameraHandler != null) {
                selectedImage = cameraHandler.getCameraResultUri();
            }

            Bitmap bitmap = null;
            if (selectedImage != null) {
                String imageFilePath = ImageFilePath.getPath(ApplicationDelegate.getContext(), selectedImage);
                // The URI is turned into a file path first, and the bitmap is then requested at a
                // 150 by 150 size from that path.
                bitmap = BitmapTransformer.getSizedBitmap(
                        imageFilePath, 150, 150);
            }

            return bitmap;
        }

        public void doUpload(final Activity context, final Intent data) {

            final CustomAsyncTask<Void, Void, byte[]> uploadImageTask =
                    new CustomAsyncTask<Void, Void, byte[]>(context) {
                @Override
                protected byte[] doInBackground(Void... params) {

                    // Runs off the UI thread; null comes back when no image could be resolved or
                    // PNG compression fails, and onPostExecute treats null as the failure case.
                    byte[] toStream = null;
                    Bitmap bitmap = getBitmapFromCameraData(data);
                    if (bitmap != null) {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value 100 has no effect here; the
                        // resulting PNG bytes are what uploadJpeg sends below.
                        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)) {
                            toStream = byteArrayOutputStream.toByteArray();
                        }
                    }
                    return toStream;
                }

                @Override
                protected void onPostExecute(byte[] toStream) {
                    super.onPostExecute(toStream);

                    // Failure without any network request: show the failure toast and ask the
                    // registered receiver to dismiss the dialog.
                    if (toStream == null) {
                        Toast.makeText(context, R.string.picture_upload_failure, Toast.LENGTH_LONG).show();
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent("com.pelnenix.dismissDialog"));
                        return;
                    }

                    Uri uploadUri = getImageUploadUrl();
                    CompassHttpClient compassHttpClient = CompassHttpClient.getInstance();
                    compassHttpClient.uploadJpeg(uploadUri.toString(), toStream,
                            new JSONObject(), new HttpClientResultCallback() {
                                @Override
                                public void didStartRequest() {
                                }

                                @Override
                                public void didFinishRequest(int statusCode, HttpHeaders httpHeaders, Object result) {
                                    // Prepares a Looper for the current thread so the Toast below
                                    // can be created here; Looper.prepare throws a
                                    // RuntimeException if the thread already has a Looper.
                                    Looper.prepare();
                                    BitmapHandlerFactory bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
                                    BitmapHandler bitmapHandler = bitmapHandlerFactory.getBitmapHandler();
                                    // Refreshes the shared User's avatar through a bitmap handler
                                    // built from the dialog's activity.
                                    User.getInstance().updateAvatar(bitmapHandler);

                                    Toast.makeText(getActivity(), "Photo Updated", Toast.LENGTH_LONG).show();

                                    // send broadcast to dismiss
                                    Intent broadcastIntent = new Intent("com.pelnenix.dismissDialog");
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
                                }

                                @Override
                                public void didFinishWithError(HubError hubError) {
                                    // Unlike the success path, no Looper is prepared before this
                                    // Toast.
                                    Toast.makeText(getActivity(), R.string.picture_upload_failure, Toast.LENGTH_LONG).show();

                                    // send broadcast to dismiss
                                    Intent broadcastIntent = new Intent("com.pelnenix.dismissDialog");
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
                                }
                            });
                }
            };

            // When the task is an AsyncTask, execution goes through the New Relic
            // AsyncTaskInstrumentation wrapper so the agent can record it; otherwise execute is
            // called directly.
            if (uploadImageTask instanceof AsyncTask) {
                AsyncTaskInstrumentation.execute((AsyncTask)uploadImageTask, new Void[0]);
            } else {
                uploadImageTask.execute(new Void[0]);
            }
        }
    }
}
