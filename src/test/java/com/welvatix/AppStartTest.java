/*
 * Robolectric checks of the launcher's start, covering three cases. A normal start configures the
 * app and runs the home chain all the way to the promo popup. A push start only shows the pushed
 * text. A start whose app JSON lacks categories reports the missing content. Background requests
 * are awaited with Jobs.waitFor rather than assumed finished.
 */
package com.welvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private AppsBuilderApplication app;

    @Before
    public void setUp() throws Exception {
        Jobs.backend();
        app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID, the value registerDevice sends.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "start-device");
    }

    @Test
    public void startSetsUpTheAppAndRunsTheHomeChainToThePromoPopup() throws Exception {
        Jobs.appJson(app);
        AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();

        assertEquals(1042, AppsBuilderApplication.getAppId(main));
        assertEquals("http://127.0.0.1:8765/", app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("server", null));
        assertTrue(app.getGpsEnabled());
        assertTrue(app.isEnabledBluetoothNotification(main));
        // Registration is asynchronous, so the test polls until the stored id carries the 1042-
        // prefix.
        Jobs.waitFor(() -> AppsBuilderApplication.getAppsBuilderId(main).startsWith("1042-"));

        // The popup is the last link of the chain, so its appearing shows that beacons and mailing
        // list both completed.
        Jobs.waitFor(() -> main.findViewById(R.id.promopopupContainer) != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.promopopupContainer).getVisibility());
        WebView content = main.findViewById(R.id.content);
        // The popup renders its text through loadDataWithBaseURL, read back here from the
        // WebView's shadow.
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("Welcome"));
    }

    @Test
    public void pushStartShowsThePushedTextWithNoSetup() {
        Intent push = new Intent(app, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Sale ends tonight");
        AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, push).setup().get();

        assertEquals("Sale ends tonight", ((TextView) main.findViewById(R.id.mbMessage)).getText().toString());
        // None of the normal start's effects appear on a push, checked here by the absent server
        // preference and the Bluetooth notice still off.
        assertFalse(app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains("server"));
        assertFalse(app.isEnabledBluetoothNotification(main));
    }

    @Test
    public void startWithoutContentSaysSo() throws Exception {
        // Dropping categories from the app JSON is enough to fail the integrity check.
        Jobs.appJson(app).remove("categories");
        AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();

        assertTrue(((TextView) main.findViewById(R.id.mbMessage)).getText().toString().contains("missing"));
    }
}
