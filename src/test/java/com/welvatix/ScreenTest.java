/*
 * Checks the shared image loader and request queue, the least-recently-used bitmap cache, the
 * message bar's dismissal by its button or by its timer, and the static location client that
 * AppsBuilderMain connects at start. Timers and background work run only when the test drives the
 * Robolectric main looper.
 */
package com.welvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Images, the message bar and the location client. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private AppsBuilderApplication app;
    private Activity activity;

    @Before
    public void setUp() {
        app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
        activity = Jobs.activity();
    }

    @Test
    public void imagesShareOneLoaderWithADiskCacheAndTheMemoryCacheDropsTheLeastRecentlyUsed() throws Exception {
        File images = new File("/data/data/com.welvatix/cache/1042/images");
        // File.delete removes a folder only if it is empty, so a cache filled by an earlier run
        // stays and the wait below passes at once.
        images.delete();
        ImageLoader loader = AppsBuilderApplication.getImageLoader(activity);
        // Repeated calls give the same loader and the same queue, so every image shares one queue
        // and disk cache.
        assertSame(loader, AppsBuilderApplication.getImageLoader(activity));
        assertSame(AppsBuilderApplication.getRequestImgQueue(activity), AppsBuilderApplication.getRequestImgQueue(activity));
        // The disk cache folder is made in the background, so the test waits for it.
        Jobs.waitFor(images::isDirectory);

        Bitmap image = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // A 10 by 10 ARGB_8888 bitmap takes 10 × 10 × 4 = 400 bytes, so the capacity of 800 holds
        // exactly two.
        BitmapLruImageCache cache = new BitmapLruImageCache(image.getByteCount() * 2);
        cache.putBitmap("a", image);
        cache.putBitmap("b", image);
        // Reading a makes b the least recently used, so putting c evicts b and keeps a.
        cache.getBitmap("a");
        cache.putBitmap("c", image);
        assertNull(cache.getBitmap("b"));
        assertNotNull(cache.getBitmap("a"));
    }

    @Test
    public void theMessageBarShowsUntilItsActionOrItsTimeRunsOut() {
        boolean[] clicked = new boolean[1];
        // With false the bar stays until its button is pressed; the true bar below hides by itself
        // after four seconds.
        app.getAbMessageBar(activity, false).show("Saved", "UNDO", -1, () -> clicked[0] = true);
        View bar = activity.findViewById(R.id.mbContainer);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Saved", ((TextView) activity.findViewById(R.id.mbMessage)).getText().toString());

        // The button both hides the bar and runs the action.
        activity.findViewById(R.id.mbButton).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(clicked[0]);

        // A null action is accepted; the bar reuses the same mbContainer view.
        app.getAbMessageBar(activity, true).show("Bye", "OK", -1, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // idleFor moves Robolectric's clock four seconds ahead and runs the delayed hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void theStartConnectsTheSharedLocationClientThatGivesTheDevicesLastFix() throws Exception {
        AppsBuilderApplication.mLocationClient = null;
        new AppsBuilderExtra().initUserLocationRetrieve(activity, new AppsBuilderApplication());
        // A new application object that no activity uses does not create the shared client.
        assertNull(AppsBuilderApplication.mLocationClient);

        // The app JSON has to be in memory before AppsBuilderMain starts; its start leaves a
        // connected client in the static field.
        Jobs.appJson(app);
        Robolectric.buildActivity(AppsBuilderMain.class).setup();
        LocationClient client = AppsBuilderApplication.getGoogleServicesLocationClient(app);
        assertTrue(client.isConnected());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.46);
        fix.setLongitude(9.19);
        fix.setTime(1000);
        // Robolectric's LocationManager now holds only this fix, so it is the newest and the
        // client returns it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        assertEquals(45.46, client.getLastLocation().getLatitude(), 1e-9);
    }
}
