/*
 * Checks what AppsBuilderApplication keeps in its shared preferences and in its static app JSON:
 * push keys, the server address, one-time feeds, first-start, logout and profile flags, the cached
 * app file, and walking and growing the category tree by index paths. Robolectric gives each test
 * fresh preferences, while the static app JSON needs Jobs to clear it.
 */
package com.welvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push settings, server, feeds, user state and the app content. */
@RunWith(RobolectricTestRunner.class)
public class StoredStateTest {

    private AppsBuilderApplication app;
    private Activity activity;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
        activity = Jobs.activity();
        preferences = app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    @Test
    public void pushSettingsKeepTheGivenValuesAndBothNullClearsParse() {
        // A null client key leaves client_key out; both null empties the Parse settings.
        AppsBuilderApplication.setParseInfo(app, "parse-app", null);
        assertEquals("parse-app", app.getParseInfo(app).optString("application_id"));
        assertFalse(app.getParseInfo(app).has("client_key"));
        AppsBuilderApplication.setParseInfo(app, null, null);
        assertEquals(0, app.getParseInfo(app).length());

        AppsBuilderApplication.setUrbanairshipInfo(app, "sender", "key", "secret");
        // The second argument is the one kept as app_key.
        assertEquals("key", app.getUrbanairshipInfo(app).optString("app_key"));
    }

    @Test
    public void releaseServerIsAlwaysTheBaseUrl() {
        // In release the given address is ignored and getServer keeps the base address.
        app.setServer(activity, "http://elsewhere.invalid/");
        assertEquals("http://127.0.0.1:8765/", app.getServer());
    }

    @Test
    public void aFeedIsReadOnce() throws Exception {
        // setNextFeed returns the key it stored the feed under; getFeed removes that key, so a
        // feed can be read only once.
        String id = app.setNextFeed(activity, new JSONObject().put("title", "News"));
        assertEquals("News", app.getFeed(activity, id).optString("title"));
        assertFalse(preferences.contains(id));
    }

    @Test
    public void userStateFlags() {
        // Preferences are fresh here, so the first call is true and every later one false.
        assertTrue(app.isFirstStart(activity));
        assertFalse(app.isFirstStart(activity));

        // The two logout flags are stored apart: the button on, the home menu entry off.
        app.setButtonLogout(activity, true, false);
        assertTrue(app.getButtonLogoutEnabled(activity));
        assertFalse(app.isButtonMenuLogoutHome(activity));

        // An empty profile object counts as no profile; one with an id enables it.
        app.setUserProfile(activity, "{}");
        assertFalse(app.enabledUserProfile(activity));
        app.setUserProfile(activity, "{\"id\":1}");
        assertTrue(app.enabledUserProfile(activity));
    }

    @Test
    public void theCachedAppFileIsReadWhenPreferencesHoldNone() throws Exception {
        File file = new File("/data/data/com.welvatix/cache/1042/app.json");
        // The test sandbox starts without this folder, so mkdirs has to run before the write.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "{\"categories\":[{\"title\":\"Cached\"}]}".getBytes("UTF-8"));
        try {
            // Without clearing the in-memory copy, it would answer before the file is read.
            Jobs.forgetApp();
            // Path [0] is the first category; reading the file also stores its text in preferences
            // under json.
            assertEquals("Cached", AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(0))).getString("title"));
            assertTrue(preferences.getString("json", "").contains("Cached"));
        } finally {
            // The file is deleted even when an assert fails, so no other test reads it.
            file.delete();
        }
    }

    @Test
    public void contentNeedsCategoriesAndTreePathsWalkTheChildArrays() throws Exception {
        JSONObject json = Jobs.appJson(app);
        // The sample passes, while an empty categories array or a null JSON fails.
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, app.checkForIntegrity(activity, json));
        assertEquals(AppsBuilderApplication.ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{\"categories\":[]}")));
        assertEquals(AppsBuilderApplication.ABResult.FAILED, app.checkForIntegrity(activity, null));

        // Each index after the first picks a child, so [0, 1] is the second child of the first
        // category.
        assertEquals("Events", AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(0, 1))).getString("title"));
        // The new array becomes the children of node [0, 1], so [0, 1, 0] is its first entry.
        app.addContentToTree(activity, new ArrayList<>(Arrays.asList(0, 1)), new JSONArray("[{\"title\":\"Day 1\"}]"));
        assertEquals("Day 1", AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(0, 1, 0))).getString("title"));
        // An index past the end gives null, not an exception.
        assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(5))));

        assertFalse(AppsBuilderApplication.hasBeacons(activity));
        // appJson returns the object kept in memory, so adding beacons here shows at once in
        // hasBeacons.
        json.put("beacons", new JSONArray("[{\"id\":1}]"));
        assertTrue(AppsBuilderApplication.hasBeacons(activity));
    }
}
