package com.pelnenix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Builds the intents that take a photo with the camera app or pick an image, and remembers the
 * file a photo is written to. The camera app gets the file through the app's FileProvider
 * ("<package>.fileprovider"); the app itself uses the file: Uri of the same file.
 */
public class CameraHandler
{
    /** Request code of captureImage; callers handle it in onActivityResult. */
    private static final int CAPTURE_IMAGE_REQUEST = 100;

    private final Context context;

    private Uri cameraResultUri;

    public CameraHandler(Context context)
    {
        this.context = context;
    }

    /**
     * The file: Uri the last camera intent writes its photo to, null before one was made.
     */
    public Uri getCameraResultUri()
    {
        return cameraResultUri;
    }

    /**
     * An intent for the camera, for picking an image, or a chooser offering both.
     */
    public Intent createFileChooserIntent(boolean withCamera, boolean withFileChooser)
    {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        if (!withCamera)
        {
            return pick;
        }
        Intent camera = createCameraIntent();
        if (!withFileChooser)
        {
            return camera;
        }
        Intent chooser = Intent.createChooser(pick, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{camera});
        return chooser;
    }

    /**
     * Starts the camera from the fragment (its onActivityResult gets request code 100) and returns
     * the file: Uri the photo is written to.
     */
    public Uri captureImage(Fragment fragment)
    {
        fragment.startActivityForResult(createCameraIntent(), CAPTURE_IMAGE_REQUEST);
        return cameraResultUri;
    }

    /**
     * The picked image's Uri, the camera photo's Uri when the result carries none, or null when the
     * user cancelled.
     */
    public Uri handleActivityResult(int resultCode, Intent data)
    {
        if (resultCode != Activity.RESULT_OK)
        {
            return null;
        }
        return data != null && data.getData() != null ? data.getData() : cameraResultUri;
    }

    private Intent createCameraIntent()
    {
        File directory = new File(context.getFilesDir(), "photos");
        directory.mkdirs();
        File photo = new File(directory, "photo_" + System.currentTimeMillis() + ".jpg");
        cameraResultUri = Uri.fromFile(photo);
        Uri shared = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", photo);
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, shared)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
