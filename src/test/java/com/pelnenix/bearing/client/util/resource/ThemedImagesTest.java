/*
 * Follows themed images from attribute to screen. A StyledImageView names a drawable through its
 * themedImage attribute, the guide's resources map that drawable to a loadable with an asset file
 * path, and ImageDownloader fills the file from the hub. One test points a theme_resources row at
 * an image the hub lacks and checks that the view keeps its bundled drawable and that no file is
 * written. It then checks when pending image layouts show their progress bar. The other test
 * deletes the cached file, waits for the download, checks that a second view reads the saved
 * image, and waits for a person page's photo.
 */
package com.pelnenix.bearing.client.util.resource;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.provider.ImageDownloader;
import com.pelnenix.view.PendingImageLayout;
import com.pelnenix.view.PersonAvatarPendingImageLayout;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Images: an image of the hub (the event theme's, fetched once into the event's assets)
 * and the same image from its file reach their views; a person's photo reaches the pending image
 * view of the person page. An image the hub lacks leaves the bundled one; pending image layouts show
 * their image once it has come.
 */
public class ThemedImagesTest extends AppTest
{
    /**
     * Each call builds a new view themed with ic_default, so the second view made below reads
     * whatever the first left in the asset file.
     */
    static StyledImageView themedImage(GuideActivity guide)
    {
        return new StyledImageView(guide, Robolectric.buildAttributeSet().addAttribute(R.attr.themedImage, "@drawable/ic_default").build());
    }

    @Test
    public void anImageTheHubLacksLeavesTheBundledOneAndPendingLayoutsWaitForAnImage()
    {
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        ContentValues row = new ContentValues();
        row.put("oid", "HTX9");
        row.put("resource_type", "drawable");
        row.put("resource_name", "pre_load");
        // The row's value is a hub address with no image behind it, so the download for pre_load
        // has to fail.
        row.put("value", System.getProperty("bearing.hub.url") + "/hub.eventguide.example/no-such-image.png");
        StorageManager.getInstance().getDatabaseQueryHelper().insert(new DBContext.EventDb("HUBEV01"), "theme_resources", row);
        // The broadcast announces the changed theme table, and settle lets its handlers run before
        // the view is built.
        LocalBroadcastManager.getInstance(guide).sendBroadcast(new Intent("com.pelnenix.themeUpdated"));
        AppHost.settle();

        StyledImageView view = new StyledImageView(guide, Robolectric.buildAttributeSet().addAttribute(R.attr.themedImage, "@drawable/pre_load").build());
        Drawable bundled = view.getDrawable();
        ILoadable missing = ((IThemedResources) guide.getResources()).getLoadable(R.drawable.pre_load);
        Object[] told = new Object[1];
        // The callback turns a null bitmap into the marker "failed", so told[0] becomes non-null
        // on failure as well as on success and the wait ends either way.
        ImageDownloader.getInstance().download(missing, null, (loadable, bitmap) -> told[0] = bitmap == null ? "failed" : bitmap);
        AppHost.waitFor("the failed download", () -> told[0] != null, 15000);
        AppHost.settle();
        assertEquals("failed", told[0]);
        // The failed download leaves the view's drawable as it was and writes no asset file.
        assertSame(bundled, view.getDrawable());
        assertFalse(new File(missing.getAssetPath()).exists());

        PendingImageLayout photo = (PendingImageLayout) LayoutInflater.from(guide).inflate(R.layout.photo_thumb_in_detail, null);
        // A null image puts the photo layout in its waiting state with the bar shown; setting a
        // real drawable then hides the bar and shows the image.
        photo.getImageView().setImageDrawable(null);
        assertEquals(View.VISIBLE, photo.getProgressBar().getVisibility());
        photo.getImageView().setImageDrawable(new ColorDrawable(Color.GRAY));
        assertEquals(View.GONE, photo.getProgressBar().getVisibility());
        assertEquals(View.VISIBLE, photo.getImageView().getVisibility());
        PersonAvatarPendingImageLayout avatar = LayoutInflater.from(guide).inflate(R.layout.view_session_detail_row_presenters, null)
                .findViewById(R.id.view_session_detail_presenter_avatar_container);
        // For the avatar layout a first null shows the bar and a second null hides it again, while
        // the photo layout above hides it only for a drawable.
        avatar.getImageView().setImageDrawable(null);
        assertEquals(View.VISIBLE, avatar.getProgressBar().getVisibility());
        avatar.getImageView().setImageDrawable(null);
        assertEquals(View.GONE, avatar.getProgressBar().getVisibility());
    }

    @Test
    public void imagesFromTheHubAndFromTheirFileReachTheirViews()
    {
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        ILoadable themeImage = ((IThemedResources) guide.getResources()).getLoadable(R.drawable.ic_default);
        // With the cached file deleted, building the view has to fetch the image from the hub.
        new File(themeImage.getAssetPath()).delete();

        StyledImageView fromHub = themedImage(guide);
        Drawable bundled = fromHub.getDrawable();
        // The view starts with its bundled drawable and changes once the download lands; the wait
        // compares the two drawables by identity.
        AppHost.waitFor("the theme image", () -> fromHub.getDrawable() != bundled, 15000);
        assertTrue(new File(themeImage.getAssetPath()).exists());
        // The downloaded image is 40 pixels wide, and a newly built view gets the same width from
        // the saved file.
        assertEquals(40, ((BitmapDrawable) fromHub.getDrawable()).getBitmap().getWidth());
        assertEquals(40, ((BitmapDrawable) themedImage(guide).getDrawable()).getBitmap().getWidth());

        // Opens person HP1 through the app's own deep link; the next started activity is taken as
        // that person's detail page.
        DrawerNavigationHelper.open("nx://detail?tableName=people&oid=HP1", guide, null);
        AppHost.settle();
        DetailActivity person = AppHost.launchNext(guide);
        AppHost.waitFor("the person page", () -> {
            View list = person.findViewById(R.id.view_detail_main_recyclerview);
            if (list == null)
                return false;
            // The list is measured and laid out by hand at 1080 by 4000 so the recycler view
            // creates its rows and the photo view can be found.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            PendingImageLayout photo = (PendingImageLayout) list.findViewById(R.id.view_person_detail_main_image);
            // A hidden progress bar means the photo has arrived.
            return photo != null && photo.getProgressBar().getVisibility() == View.GONE;
        }, 20000);
        PendingImageLayout photo = (PendingImageLayout) person.findViewById(R.id.view_person_detail_main_image);
        assertNotNull(photo.getImageView().getDrawable());
        assertEquals(View.VISIBLE, photo.getImageView().getVisibility());
    }
}
