package com.welvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.welvatix.AppsBuilderApplication.ABResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Mailing list, promo popup, Facebook and beacons. */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

    private AppsBuilderApplication app;
    private Activity activity;
    private JSONObject json;
    /**
     * CopyOnWriteArrayList because callbacks may append from the download threads while the test
     * thread reads.
     */
    private final List<ABResult> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Jobs.backend();
        app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
        activity = Jobs.activity();
        json = Jobs.appJson(app);
    }

    private String message() {
        return ((TextView) activity.findViewById(R.id.mbMessage)).getText().toString();
    }

    /**
     * Fetches a backend URL as text, with empty text on any failure, for polling what the backend
     * holds.
     */
    private static String fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void theMailingListRefusesBadAddressesAndPostsAGoodOne() throws Exception {
        // The job only shows the form when mailing_list.enable is true in the app JSON.
        json.getJSONObject("mailing_list").put("enable", true);
        app.mailingList(activity, results::add);
        assertEquals("Join our list", ((TextView) activity.findViewById(R.id.message)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.password).getVisibility());

        // Both an empty address and one without @ get the same refusal and leave the form open.
        for (String address : new String[] { "", "not-an-address" }) {
            ((EditText) activity.findViewById(R.id.email)).setText(address);
            activity.findViewById(R.id.ok).performClick();
            assertEquals("Please insert a valid email.", message());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());
        }

        // nanoTime makes the address unique, so a sign-up from an earlier run can't satisfy the
        // later check.
        String address = "reader" + System.nanoTime() + "@example.com";
        ((EditText) activity.findViewById(R.id.email)).setText(address);
        activity.findViewById(R.id.ok).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());
        assertTrue(app.getMailingListRegistered());
        assertEquals("Thanks for joining!", message());
        Jobs.waitFor(() -> fetch("http://127.0.0.1:8765/mailing_list").contains(address));

        // Nothing is reported until the thank-you bar's button is clicked; only then does SUCCESS
        // arrive.
        assertTrue(results.isEmpty());
        activity.findViewById(R.id.mbButton).performClick();
        assertEquals(List.of(ABResult.SUCCESS), results);
    }

    @Test
    public void thePromoPopupShowsTheBackendsMessageUntilOkAndNoMessageSucceedsAtOnce() throws Exception {
        app.promoPopup(activity, results::add);
        Jobs.waitFor(() -> activity.findViewById(R.id.promopopupContainer) != null);
        View popup = activity.findViewById(R.id.promopopupContainer);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertTrue(shadowOf((WebView) popup.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data.contains("20% off"));
        popup.findViewById(R.id.mbButton).performClick();
        assertEquals(View.INVISIBLE, popup.getVisibility());
        assertEquals(List.of(ABResult.SUCCESS), results);

        // App id 7 gets no promo message, so the second call must report at once; finally restores
        // 1042 for the tests that follow.
        app.setAppId(activity, 7);
        try {
            app.promoPopup(activity, results::add);
            Jobs.waitFor(() -> results.size() == 2);
        } finally {
            app.setAppId(activity, 1042);
        }
    }

    @Test
    public void facebookLoginRegistersTheTokenReusesItAndLogoutClosesTheSession() throws Exception {
        // Clears any leftover session and logs out first, so the test starts unauthenticated.
        Session.setActiveSession(null);
        app.onClickLogout(activity);
        assertFalse(app.getFacebookAuthenticate());

        app.facebookLoginClicked(activity, "fb-app", null, results::add);
        assertEquals(List.of(ABResult.SUCCESS), results);
        assertTrue(app.getFacebookAuthenticate());
        String token = Session.getActiveSession().getAccessToken();
        Jobs.waitFor(() -> app.getUserProfile(app).contains(token));
        assertTrue(app.enabledUserProfile(app));

        // A second login reuses the open session: the token is unchanged and one more result
        // arrives.
        app.facebookLoginClicked(activity, "fb-app", null, results::add);
        assertEquals(token, Session.getActiveSession().getAccessToken());
        assertEquals(2, results.size());

        app.onClickLogout(activity);
        assertTrue(Session.getActiveSession().isClosed());
        assertFalse(app.getFacebookAuthenticate());
    }

    @Test
    public void facebookLoginWithoutNetworkSaysSo() {
        // With no active network the login shows the notice and reports nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.facebookLoginClicked(activity, "fb-app", null, results::add);
        assertEquals("Check your internet connection", message());
        assertTrue(results.isEmpty());
    }

    private String beaconRows() {
        DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
        StringBuilder rows = new StringBuilder();
        try (Cursor c = db.getAllBeacons()) {
            while (c.moveToNext())
                rows.append(c.getInt(0)).append(c.getInt(1)).append(c.getString(2)).append(c.getInt(3)).append(c.getInt(4))
                        .append(c.getDouble(5)).append(c.getDouble(6)).append(c.getString(7)).append(c.getString(8))
                        .append(c.getString(9)).append(c.getInt(10)).append(';');
        }
        db.close();
        return rows.toString();
    }

    @Test
    public void beaconsAreStoredThenUpdatedAndDroppedOnesDisabled() throws Exception {
        app.beacons(activity, results::add);
        assertEquals(List.of(ABResult.SUCCESS), results);
        // With no beacons in the app JSON the job still succeeds and stores nothing.
        assertEquals("", beaconRows());

        String first = "{\"id\":1,\"enabled\":true,\"uuid\":\"u-1\",\"major\":1,\"minor\":2,\"longitude\":9.5,\"latitude\":45.5,"
                + "\"message\":\"Hi\",\"redirect_url\":\"http://a\",\"distance\":\"near\",\"timeout\":30}";
        // Two beacons that are identical except for id 2.
        json.put("beacons", new JSONArray("[" + first + "," + first.replace("\"id\":1", "\"id\":2") + "]"));
        app.beacons(activity, results::add);
        assertEquals(2, results.size());
        assertEquals("11u-1129.545.5Hihttp://anear30;21u-1129.545.5Hihttp://anear30;", beaconRows());

        json.put("beacons", new JSONArray("[" + first.replace("Hi", "Welcome back") + "]"));
        app.beacons(activity, results::add);
        // Beacon 1 is updated to the new message, while beacon 2, gone from the list, stays with
        // enabled 0 and its old data.
        assertEquals("11u-1129.545.5Welcome backhttp://anear30;20u-1129.545.5Hihttp://anear30;", beaconRows());

        // With Bluetooth off and the notice enabled, the job still reports, making four results,
        // and also shows the Bluetooth bar.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.enableBluetoothNotification(app, true);
        app.beacons(activity, results::add);
        assertEquals(4, results.size());
        assertTrue(message().contains("Bluetooth"));
        activity.findViewById(R.id.mbButton).performClick();
        // The bar's button starts the system's Bluetooth enable request.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
