/*
 * Holds app-wide state for one process: layout flags, demo mode, the server address, the parsed
 * app JSON, a shared image request queue and loader, and many settings kept in one
 * SharedPreferences file. An activity calls init at start. A push intent goes straight to PUSH
 * mode; otherwise init resets flags, reads resource switches, starts location and device
 * registration, and reports DEMO or RELEASE. The app JSON, loaded lazily from memory, preferences
 * or a cache file, drives category navigation, auth checks and beacon sync. Startup steps such as
 * the mailing list, promo popup and beacons report through OnJobCompleteListener, and Facebook
 * login reports back through call().
 */
package com.welvatix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.welvatix.Other.MessageBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Session.StatusCallback so Facebook session state changes arrive in call(), which
 * forwards them to facebookView.
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {

    // Set push notifications mode:
    public static final int AB_NOTIFICATION_AUDIO = 0;
    public static final int AB_NOTIFICATION_PUSH = 1;

    private static final String TAG = "AppsBuilderApplication";

    public static final String AB_SERVICES = "com.welvatix.intent.action.services";    

    public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
    public static final String AB_BEACONS_SERVICES = "com.welvatix.intent.action.beacons_services";
    public static final String AB_BROADCAST = "com.welvatix.intent.action.broadcast";
    /**
     * Passed as the size to BitmapLruImageCache in getImageLoader; the product is 4,194,304.
     */
    private static final int MEMORY_CACHE = 1024 * 1024 * 4;

    public static final int MENU_LOGOUT = 0x00FFFFF1;

    /**
     * Static, so the value is shared by every caller in the process; 0 means not yet loaded, and
     * getAppId then parses R.string.app_id.
     */
    private static int APP_ID = 0;

    private boolean isLayoutTab;
    private boolean isLayoutFixedMenu;
    private boolean isLayoutTabSlide;
    private boolean noLandscape;

    /**
     * Holds the result of the last getFeed call and is overwritten on each call, including with
     * null when parsing fails.
     */
    private JSONObject feeds;

    /**
     * Static but written by the instance method setAppDemo, so isDemoApp can be read without an
     * Application reference.
     */
    private static boolean demo;
    /**
     * In-memory copy of the app JSON; getJsonApp fills it lazily and setJsonApp replaces it and
     * also persists it.
     */
    private static JSONObject jsonApp;

    /**
     * Created on the first getRequestImgQueue call and reused afterward, whichever activity is
     * passed later.
     */
    private static RequestQueue requestImgQueue;
    /**
     * Cached server URL; in release mode getServer overwrites it with R.string.baseurl on every
     * call.
     */
    private String server;

    /**
     * Created together with mImageLoader in getImageLoader, so the two share one lifetime.
     */
    private static ImageLoader.ImageCache mImageCache;
    private static ImageLoader mImageLoader;

    private MediaPlayer player;

    private boolean gpsEnabled;

    /**
     * Read by getGoogleServicesLocationClient, which returns whatever this field holds after its
     * setup call.
     */
    public static LocationClient mLocationClient;
	private static WebView advWebView;
	/**
	 * Set by facebookLoginClicked and invoked by facebookView once the session is open.
	 */
	private OnABAuthListener authCallback;
	/**
	 * Set to true just before a Facebook open request; facebookView checks it together with a
	 * closed session.
	 */
	public boolean facebookSessionStarted = false;
    
    public static final String AB_SHARED_PREFERENCES = "com.welvatix.AB_SHARED_PREFERENCES";

    public static final int MENU_PROFILE = 0x00FFFFF2;
	/**
	 * Activity from the last facebookLoginClicked call; the background thread in facebookView
	 * reads it, so that method must have run first.
	 */
	private Activity activity;
	
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.welvatix.PUSH_INTENT";

    /**
     * Carries a download result to OnAsyncDownloadCompleteListener; promoPopup and facebookView
     * parse _result as JSON text.
     */
    static final class DownloadData {
        public String _result;
        public Bundle _args;
    }

    /**
     * Receives the outcome of checkAuthApp or the Facebook login flow.
     */
    public interface OnABAuthListener {
        void onAuthListener(ABResult result);
    }

    /**
     * Startup steps (mailingList, promoPopup, beacons) report through this listener when they
     * finish, so the caller can go on to the next step.
     */
    public interface OnJobCompleteListener {
        void callback(ABResult result);
    }

    public interface ABSwipeToRefreshListener {
        public abstract void onRefresh();
    }

    public interface OnAsyncDownloadCompleteListener {
        void onAsyncDownloadComplete(DownloadData data);
    }

    public interface OnAsyncJSONDownloadCompleteListener {
        void onAsyncDownloadComplete(JSONObject data);
    }

    public interface OnAsyncDownloadQueueCompleteListener {
        void onAsyncDownloadComplete(Utilities.FileRequestQueue data);
    }

    /**
     * Outcome reported to the auth and job listeners.
     */
    public enum ABResult {
        SUCCESS, FAILED
    }

    /**
     * init reports exactly one of these per call: PUSH for a push intent, otherwise DEMO or
     * RELEASE.
     */
    public enum ABMode {
        DEMO, RELEASE, PUSH
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity is created, so the stored Parse settings
        // are read once per process start, before any activity calls init.
        registerToExternalPushService(getApplicationContext());
    }

    public void registerToExternalPushService(Context context) {
        getParseInfo(context);
    }

    /**
     * Expects the launching activity; the callback is called synchronously on the calling thread
     * once setup is done.
     */
    public void init(Activity mActivity, AppsBuilderMain.OnABModeListener callback) {
        // Start with layout
        if (mActivity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null)
            callback.callback(ABMode.PUSH);
        else {
            // Layout and landscape flags are reset on each non-push start, so values set in an
            // earlier init call do not carry over.
            setAppLayoutTab(false);
            setAppLayoutFixedMenu(false);
            setAppLayoutTabSlide(false);
            setNoLandscape(false);

            // Start with demo
            setAppDemo(getResources().getString(R.string.demo).equals("1"));

            // Passing null selects R.string.baseurl and also writes it to the "server" preference.
            setServer(mActivity, null);

            setGpsEnabled(getResources().getString(R.string.gps).equals("1"));
            
            // Location retrieval receives this Application as well as the activity.
            AppsBuilderExtra abExtra = new AppsBuilderExtra();
            
            abExtra.initUserLocationRetrieve(mActivity, this);

            Utilities.registerDevice(mActivity);
            // A non-push start stores true only when no choice has been stored yet.
            if (!getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains("enabled_bluetooth_notification"))
                enableBluetoothNotification(getApplicationContext(), true);

            // Demo mode leaves APP_ID untouched; getAppId will parse the resource lazily if it is
            // asked later.
            if (isDemoApp())
                callback.callback(ABMode.DEMO);
            else {
                // Integer.parseInt throws NumberFormatException if the app_id resource is not an
                // integer.
                setAppId(mActivity, Integer.parseInt(getResources().getString(R.string.app_id)));
                callback.callback(ABMode.RELEASE);
            }
        }
    }

    /**
     * Returns true only when the app JSON holds a "beacons" entry with at least one element.
     */
    public static boolean hasBeacons(Activity activity) {
        boolean hasBeacons = false;

        if (getJsonApp(activity).has("beacons")) {
            JSONArray beacons = getJsonApp(activity).optJSONArray("beacons");
            if (beacons.length() > 0)
                hasBeacons = true;
        }
        return hasBeacons;
    }

    /**
     * The MessageBar instance is re-initialised on each call, so the autoRemove flag of the latest
     * call applies.
     */
    public MessageBar getAbMessageBar(Activity activity, boolean autoRemove) {
        MessageBar mMessageBar = MessageBar.getInstance(activity);
        mMessageBar.init(activity, autoRemove);

        return mMessageBar;
    }

    /**
     * When the field is still null, location setup is run through a new AppsBuilderExtra first,
     * then the field is returned as it stands.
     */
    public static LocationClient getGoogleServicesLocationClient(Context context) {
        if (mLocationClient == null) {
        	AppsBuilderExtra abExtra = new AppsBuilderExtra();
        	abExtra.setUserLocationRetrieve(context);
        }

        return mLocationClient;
    }

    /**
     * Writes the static flag through the instance, so every reader of isDemoApp sees the value
     * from the latest init.
     */
    private void setAppDemo(boolean demo) {
        this.demo = demo;
    }

    public static boolean isDemoApp() {
        return demo;
    }

    /**
     * The disk cache folder is R.string.path_cache formatted with the app_id string, with
     * "/images" appended; the queue is built with an HTTP stack on the first call only.
     */
    public static RequestQueue getRequestImgQueue(Activity activity) {
        if (requestImgQueue == null) {
            requestImgQueue = new RequestQueue(new DiskBasedCache(new File(
                    String.format(activity.getResources().getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images")),
                    new BasicNetwork(new HurlStack()));
            // The queue is started right away, so requests added through addImageRequest are
            // processed without any further call.
            requestImgQueue.start();
        }

        return requestImgQueue;
    }

    public static void addImageRequest(Activity activity, ImageRequest request) {
        getRequestImgQueue(activity).add(request);
    }

    /**
     * Both the memory cache and the loader are created on the first call; the loader reuses the
     * shared request queue from getRequestImgQueue.
     */
    public static ImageLoader getImageLoader(Activity activity) {
        if (mImageLoader == null) {
            mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
            mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
        }

        return mImageLoader;
    }

    public boolean noLandscape() {
        return noLandscape;
    }

    public void setNoLandscape(boolean noLandscape) {
        this.noLandscape = noLandscape;
    }

    private void setGpsEnabled(Boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    public boolean getGpsEnabled() {
        return gpsEnabled;
    }

    /**
     * Stores both logout-button flags for the menu; the same editor is committed twice, so after
     * the second commit both values are on disk.
     */
    public void setButtonLogout(Context context, boolean logout, boolean logoutHome) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("auth_buttonMenuLogout", logout).commit();
        // Because the editor is shared, this commit also carries the first flag again.
        editor.putBoolean("auth_buttonMenuLogoutHome", logoutHome).commit();
    }

    /**
     * Returns false when the flag was never stored.
     */
    public boolean getButtonLogoutEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        boolean enabled = settings.getBoolean("auth_buttonMenuLogout", false);

        return enabled;
    }

    public boolean isButtonMenuLogoutHome(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        boolean enabled = settings.getBoolean("auth_buttonMenuLogoutHome", false);

        return enabled;
    }

    /**
     * init stores true here on a non-push start only when no value exists yet, so a stored user
     * choice is never overwritten there.
     */
    public void enableBluetoothNotification(Context context, boolean enable) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putBoolean("enabled_bluetooth_notification", enable).commit();
    }

    /**
     * The default is false, but after the first non-push init the key exists, normally holding
     * true.
     */
    public boolean isEnabledBluetoothNotification(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        boolean enabled = settings.getBoolean("enabled_bluetooth_notification", false);

        return enabled;
    }

    public boolean isAppLayoutTab() {
        return isLayoutTab;
    }

    public void setAppLayoutFixedMenu(Boolean fixedMenu) {
        isLayoutFixedMenu = fixedMenu;
    }

    public boolean isAppLayoutFixedMenu() {
        return isLayoutFixedMenu;
    }
    
    public void setAppLayoutTab(Boolean layoutTab) {
        isLayoutTab = layoutTab;
    }

    public boolean isAppLayoutTabSlide() {
        return isLayoutTabSlide;
    }
    
    public void setAppLayoutTabSlide(Boolean layoutTabSlide) {
        isLayoutTabSlide = layoutTabSlide;
    }

    /**
     * Stores the three values as one JSON string under "urbanairship".
     */
    public static void setUrbanairshipInfo(Context context, String gcm_sender, String app_key, String app_secret) {

        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();

        if (gcm_sender == null && app_key == null && app_secret == null) {
            editor.remove("urbanairship").commit();
        }

        // org.json's put removes a key when the value is null, so any null argument is left out of
        // the stored object.
        JSONObject info = new JSONObject();

        try {
            info.put("gcm_sender", gcm_sender);
            info.put("app_key", app_key);
            info.put("app_secret", app_secret);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        editor.putString("urbanairship", info.toString()).commit();

    }

    /**
     * A missing entry reads as "{}" and yields an empty object; text that fails to parse yields
     * null, unlike getParseInfo.
     */
    public JSONObject getUrbanairshipInfo(Context context) {

        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        JSONObject info = null;

        try {
            // Example: stored text {"app_key":"k"} gives an object whose only key is app_key.
            info = new JSONObject(settings.getString("urbanairship", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return info;
    }

    /**
     * Two nulls delete the "parse" entry; otherwise the values are stored as one JSON string, and
     * a single null leaves only that key out.
     */
    public static void setParseInfo(Context context, String application_id, String clientKey) {

        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();

        if (application_id == null && clientKey == null) {
            editor.remove("parse").commit();
        }
        else {
            JSONObject info = new JSONObject();

            try {
                info.put("application_id", application_id);
                info.put("client_key", clientKey);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            editor.putString("parse", info.toString()).commit();
        }
    }

    /**
     * Never returns null: a missing entry gives "{}" and a parse failure falls back to a new empty
     * object.
     */
    public JSONObject getParseInfo(Context context) {

        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        JSONObject info = null;

        try {
            info = new JSONObject(settings.getString("parse", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
            // Falls back to an empty object so callers can use the result without a null check.
            info = new JSONObject();
        }

        return info;
    }

    /**
     * Stores the current time in epoch milliseconds under "auth_timeout".
     */
    public void setTimeoutAuthentication(Context activity) {
        SharedPreferences settings = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("auth_timeout", new Date().getTime()).commit();
    }

    /**
     * Returns -1 when no time was ever stored, so callers can tell "never" apart from a real
     * timestamp.
     */
    public long getTimeoutAuthentication(Context activity) {
        SharedPreferences settings = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        long timeoutAuth = settings.getLong("auth_timeout", -1);

        return timeoutAuth;
    }

    /**
     * Read-and-clear: the first call ever returns true and stores false, so each later call, even
     * within the same run, returns false.
     */
    public boolean isFirstStart(Context activity) {
        SharedPreferences settings = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Boolean firstStart = settings.getBoolean("first_start", true);

        // The flag is only written when it was still true, so later calls make no write.
        if (firstStart)
            settings.edit().putBoolean("first_start", false).commit();

        return firstStart;
    }

    public static void setAppsBuilderId(Context context, String abId) {

        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putString("appsbuilderid", abId).commit();
    }

    /**
     * Returns an empty string when no id was stored.
     */
    public static String getAppsBuilderId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String abId = settings.getString("appsbuilderid", "");

        return abId;
    }

    /**
     * The activity argument is not read; only the static APP_ID changes, which getAppId then
     * returns without parsing.
     */
    public void setAppId(Activity mActivity, int app_id) {
        APP_ID = app_id;
    }

    /**
     * TextUtils.isEmpty already covers null, so both null and "" select R.string.baseurl.
     */
    public void setServer(Activity activity, String server) {
        // Remote host

        if (server == null || TextUtils.isEmpty(server))
            this.server = activity.getString(R.string.baseurl);
        else
            this.server = server;
        // Save server selection in preference
        SharedPreferences settings = this.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Persisted so that getServer can restore the choice in demo mode when the in-memory field
        // is null.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("server", this.server).commit();
    }

    /**
     * Release mode always uses R.string.baseurl; demo mode prefers the in-memory value, then the
     * saved preference, then R.string.baseurl.
     */
    public String getServer() {
        // Return real Host
        if (!isDemoApp()) {
            // Any address set through setServer is ignored here outside demo mode.
            server = this.getString(R.string.baseurl);
        } else {
            // Testing environment - retrieve saved server preference
            if (server == null) {
                // Only reached in demo mode with no in-memory value, for example in a process
                // where init has not run.
                SharedPreferences settings = this.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
                server = settings.getString("server", this.getString(R.string.baseurl));
            }
        }
        return server;
    }

    /**
     * The resource is parsed on each call for as long as APP_ID is 0, and NumberFormatException is
     * thrown if it is not an integer.
     */
    public static int getAppId(Context context) {
        if (APP_ID == 0) {
            APP_ID = Integer.parseInt(context.getString(R.string.app_id));
        }

        return APP_ID;
    }

    /**
     * Stores the feed under the current time in milliseconds as a decimal string and returns that
     * key for getFeed; two calls in the same millisecond share a key, and the second overwrites
     * the first.
     */
    public String setNextFeed(Activity activity, JSONObject data) {
        long next = System.currentTimeMillis();
        String time = String.valueOf(next);

        try {
            SharedPreferences settings = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // If data is null, toString throws; the exception is caught and the key is still
            // returned, though nothing was stored under it.
            editor.putString(time, data.toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return time;
    }

    /**
     * Each feed can be read only once: the stored entry is removed before parsing. If the id is
     * missing or the text won't parse, null is returned.
     */
    public JSONObject getFeed(Activity activity, String id) {
        SharedPreferences settings = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String sFeeds = settings.getString(id, "");

        // Removing before parsing means a malformed entry is also discarded and cannot be retried.
        settings.edit().remove(id).commit();

        try {
            // A missing id gives "", which fails to parse, so the method returns null and sets the
            // field to null.
            feeds = new JSONObject(sFeeds);
        } catch (JSONException e) {
            feeds = null;
            e.printStackTrace();
        }

        return feeds;
    }

    /**
     * A null argument is ignored, so the previous in-memory and stored JSON stay in place.
     */
    public static void setJsonApp(Context context, JSONObject json) {
        if (json != null) {
            jsonApp = json;
            SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("json", json.toString()).commit();
        }
    }

    /**
     * Lookup order is memory, then the "json" preference, then Utilities.getCacheJsonFile; if
     * parsing fails, null is returned and the next call tries again.
     */
    public static JSONObject getJsonApp(Context context) {
        if (jsonApp == null) {
            SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            String sInfos = settings.getString("json", "");
            if (TextUtils.isEmpty(sInfos))
                sInfos = Utilities.getCacheJsonFile(context);

            // On a JSONException jsonApp keeps its null value, and setJsonApp below then ignores
            // it.
            try {
                jsonApp = new JSONObject(sInfos);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // getAppId parses the resource when APP_ID is 0, so this write-back happens for any
            // nonzero app id.
            if (getAppId(context) != 0)
                setJsonApp(context, jsonApp);
        }

        return jsonApp;
    }

    public void setFacebookPreferences(boolean facebookAuthenticate) {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putBoolean("facebookAuth", facebookAuthenticate).commit();
    }

    public boolean getFacebookAuthenticate() {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        boolean facebookAuthenticate = settings.getBoolean("facebookAuth", false);
        return facebookAuthenticate;
    }

    public void setMailingListRegistered(boolean registered) {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putBoolean("mailing_list", registered).commit();
    }

    public boolean getMailingListRegistered() {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("mailing_list", false);
    }

    /**
     * One MediaPlayer is created lazily per Application instance and shared by every caller.
     */
    public MediaPlayer getMediaPlayer() {

        if (player == null)
            player = new MediaPlayer();
        return player;
    }

    /**
     * Check if application is correctly set and return FAILED if not.
     * 
     * @param activity
     * @param jApp
     *            the JSON feed from the server or internal memory
     * @return ABResult.FAILED if the integrity check has failed
     */
    public ABResult checkForIntegrity(Activity activity, JSONObject jApp) {
        // Starts as FAILED, so a null feed, a missing "categories" entry or an empty one all fail.
        ABResult result = ABResult.FAILED;

        if (jApp != null) {
            // Example: {"categories":[{}]} gives SUCCESS; {"categories":[]} gives FAILED.
            if (jApp.has("categories")) {
                JSONArray categories = jApp.optJSONArray("categories");

                if (categories.length() > 0)
                    result = ABResult.SUCCESS;
            }
        }

        return result;
    }

    public void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
        // Logout auth flow
        Utilities.logout(activity, callback);
    }

    /**
     * Runs the auth check only when feed.pageoption.auth is an object and its "enable" flag is
     * true; otherwise the listener gets SUCCESS at once on the caller's thread.
     */
    public void checkAuthApp(Activity activity, View view, JSONObject feed, OnABAuthListener listener, boolean isHome) {
        JSONObject auth = null;

        boolean enable = false;

        try {
            if (feed != null && feed.has("pageoption"))
                auth = feed.optJSONObject("pageoption").optJSONObject("auth");

            // A missing "enable" key defaults to true, so an auth object without the flag turns
            // the check on.
            if (auth != null)
                enable = auth.optBoolean("enable", true);

        } catch (NullPointerException npe) {
            // Reached when "pageoption" is not a JSON object, since optJSONObject then returns
            // null; auth stays null and the listener gets SUCCESS.
            npe.printStackTrace();
        }

        // In the enabled branch the listener is called only by Utilities.checkForAppAuth, not
        // here.
        if (auth != null && enable)
            prepareRunnableMainThread(activity, new Runnable() {

                @Override
                public void run() {
                    Utilities.checkForAppAuth(activity, view, listener, isHome);
                }
            });
        else
            listener.onAuthListener(ABResult.SUCCESS);
    }

    /**
     * Runs the runnable on the activity's UI thread, at once if already there, otherwise posted.
     */
    public static void prepareRunnableMainThread(Activity parent, Runnable runnable) {

        // A null parent drops the runnable, so no callback inside it will run.
        if (parent != null)
            parent.runOnUiThread(runnable);
    }

    // Auth management
    public void checkForAuth(Activity activity) {
        // Only clears the logout flags; nothing in this method sets them to true.
        JSONObject feed = getJsonApp(activity);
        try {
            if (feed != null && feed.has("pageoption")) {
                JSONObject pageOptions = feed.optJSONObject("pageoption");

                // Both flags are cleared when pageoption exists without an "auth" entry; a feed
                // without pageoption leaves them unchanged.
                if (pageOptions != null &&  ! pageOptions.has("auth")) {
                    setButtonLogout(activity, false, false);
                }
                
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the sign-up dialog only when the mailing list is enabled and not yet registered; every
     * other path reports SUCCESS at once.
     */
    public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
        JSONObject mailingList = Utilities.getMailingListEnabled(activity);

        if (mailingList != null) {
            boolean mailing_list = mailingList.optBoolean("enable", false);
            // The registered flag is also set when the user declines, so the prompt appears at
            // most until either button is used.
            if (mailing_list && !getMailingListRegistered()) {
                final String mailingListMessageThanks = mailingList.optString("message_thx", "");
                final String mailingListMessage = mailingList.optString("message", "");

                Runnable yesClick = new Runnable() {

                    @Override
                    public void run() {
                        // Hide keyboard
                    	Utilities.hideSoftwareKeyboard(activity);
                        // Set when the email is empty or fails Apache Commons EmailValidator.
                        boolean cancel = false;

                        // Looks up R.id.email in the activity's view tree, not in the view built
                        // below, so the inflated login view must be attached to the activity.
                        final EditText emailView = (EditText) activity.findViewById(R.id.email);

                        // Store values at the time of the login attempt.
                        String emailSet = emailView.getText().toString();

                        EmailValidator ev = EmailValidator.getInstance();

                        if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
                            cancel = true;
                        }

                        final MessageBar mMessageBar = getAbMessageBar(activity, false);
                        // On invalid input the RETRY action does nothing and the callback is not
                        // called, so the dialog stays open for another attempt.
                        if (cancel)
                            mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {

                                @Override
                                public void onMessageClick() {
                                }
                            });
                        else {
                            // Mailing list registered
                            setMailingListRegistered(true);

                            // Hide the login form
                            activity.findViewById(R.id.login).setVisibility(View.GONE);

                            // Service to register the email

                            HashMap<String, String> data = new HashMap<String, String>();

                            String sUrl = getServer() + activity.getString(R.string.mailing_list_register);

                            data.put("email", emailSet);

                            // The email is sent without a completion listener, so the thanks
                            // message below does not wait for the server.
                            Utilities.getRemoteFile(activity, sUrl, data, null, false);

                            // The job callback fires only when the user taps OK on the thanks
                            // message.
                            mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {

                                @Override
                                public void onMessageClick() {
                                    callback.callback(ABResult.SUCCESS);
                                }

                            });

                        }
                    }

                };

                // Declining counts as handled: the flag is stored and the flow goes on with
                // SUCCESS.
                Runnable noClick = new Runnable() {

                    @Override
                    public void run() {
                        // mail list registered
                        setMailingListRegistered(true);
                        callback.callback(ABResult.SUCCESS);
                    }
                };

                // The dialog view is built and configured on the UI thread.
                prepareRunnableMainThread(activity, new Runnable() {

                    @Override
                    public void run() {
                        View view = Utilities.inflateLoginView(activity);

                        Utilities.prepareDialogStyle(activity, view);

                        TextView messageView = (TextView) view.findViewById(R.id.message);

                        EditText emailView = (EditText) view.findViewById(R.id.email);

                        messageView.setText(mailingListMessage);
                        emailView.setHint("email@");
                        emailView.setText("");
                        emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        emailView.setVisibility(View.VISIBLE);

                        // Wires the yes and no runnables to the dialog buttons.
                        Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);

                    }
                });
            } else {

                callback.callback(ABResult.SUCCESS);
            }
        } else {
            callback.callback(ABResult.SUCCESS);
        }

    }

    /**
     * Fetches the promo message for this app; an empty message, a bad response or any exception
     * reports SUCCESS so startup continues.
     */
    public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
        // Hide keyboard
        Utilities.hideSoftwareKeyboard(activity);

        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        // The request URL is the server address plus R.string.get_promo_popup formatted with the
        // app id.
        String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId(activity));

        Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {

            @Override
            public void onAsyncDownloadComplete(DownloadData data) {

                try {
                    String sResponse = data._result;
                    JSONObject response = new JSONObject(sResponse);

                    // optString returns "" when "message" is missing, which goes down the no-popup
                    // path.
                    final String content = response.optString("message");

                    if (TextUtils.isEmpty(content))
                        listener.callback(ABResult.SUCCESS);
                    else {
                        // The popup is added to the activity's content root; post defers the view
                        // work to the UI thread.
                        final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
                        container.post(new Runnable() {

                            @Override
                            public void run() {
                                // inflate with a parent attaches the layout and returns the
                                // parent, hence the findViewById on the result.
                                final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container)
                                        .findViewById(R.id.promopopupContainer);

                                mContainer.setVisibility(View.VISIBLE);

                                WebView mWebView = (WebView) mContainer.findViewById(R.id.content);

                                TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
                                mButton.setText("OK");
                                mButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        // The popup is hidden but stays attached; the listener is
                                        // only called on this tap.
                                        mContainer.setVisibility(View.INVISIBLE);
                                        listener.callback(ABResult.SUCCESS);
                                    }
                                });

                                // The server address is the base URL, so relative links in the
                                // HTML resolve against it.
                                mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Catches failures such as a non-JSON response and still lets the startup flow
                    // go on.
                    e.printStackTrace();
                    listener.callback(ABResult.SUCCESS);
                }

            }
        }, false);

    }

    /**
     * Replaces the "child" array of the category at the given index path in the in-memory app
     * JSON; the change is not written back to preferences.
     */
    public void addContentToTree(Activity activity, ArrayList<Integer> indexes, JSONArray children) {
        if (indexes != null && indexes.size() != 0) {
            try {
                JSONArray categories = getJsonApp(activity).getJSONArray("categories");
                int i = 0;
                // Every index but the last steps down through "child" arrays; the last one picks
                // the category to change.
                while (i < indexes.size() - 1) {
                    int index = indexes.get(i);
                    JSONObject category = categories.getJSONObject(index);

                    categories = category.getJSONArray("child");

                    i++;
                }
                // Example: indexes [2,0] sets categories[2].child[0].child to children; an index
                // out of range throws JSONException, caught above, and nothing changes.
                categories.getJSONObject(indexes.get(i)).put("child", children);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns the category at the index path, the whole app JSON for a null or empty path, or null
     * when the path cannot be followed.
     */
    public static JSONObject getABCategory(Activity activity, ArrayList<Integer> indexes) {
        JSONObject category = getJsonApp(activity);
        // Example: [1,3] walks categories[1] and returns categories[1].child[3].
        if (indexes != null && indexes.size() != 0) {
            try {
                JSONArray categories = category.getJSONArray("categories");
                int i = 0;
                while (i < indexes.size() - 1) {
                    int index = indexes.get(i);
                    JSONObject subcategory = categories.getJSONObject(index);
                    categories = subcategory.getJSONArray("child");
                    i++;
                }
                // A NullPointerException, such as when the app JSON is null, is also turned into a
                // null result.
                category = categories.getJSONObject(indexes.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
                category = null;
            } catch (NullPointerException npe) {
                npe.printStackTrace();
                category = null;
            }
        }

        return category;

    }

	/**
	 * Stores the activity and listener for facebookView, restores the session from saved state or
	 * builds a new one, makes it active, then opens it when allowed.
	 */
	public void facebookLoginClicked(Activity activity, String fbAPPID, Bundle savedInstanceState, OnABAuthListener callback) {
		this.activity = activity;
		this.authCallback = callback;
		
	    Session session = null;
	    // restoreSession registers this object as its status callback.
	    if (savedInstanceState != null) {
	        session = Session.restoreSession(activity, null, this, savedInstanceState);
	    }
	    if (session == null) {
	        session = new Session.Builder(activity).setApplicationId(fbAPPID).build();
	    }
	
	    Session.setActiveSession(session);
	
	    // A cached token opens at once without the login UI.
	    if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
	        session.openForRead(new Session.OpenRequest(activity).setCallback(this));
	    }
	
	    // Sessions that are new or closed open only when the network is up; without a network a
	    // message is shown and the listener is never called.
	    if ( session.getState().equals(SessionState.CREATED) || 
	    		session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) ||
	    				 session.getState().equals(SessionState.CLOSED)) {
	        if (Utilities.isNetworkAvailable(activity)) {
	        	// A CREATED session is neither open nor closed, so it is opened in place; closed
	        	// sessions take the openActiveSession path.
	        	if (!session.isOpened() && !session.isClosed()) {
		            facebookSessionStarted = true;
	        	    session.openForRead(new Session.OpenRequest(activity).setCallback(this));
		        } else {
		        	// The true argument allows the login UI to be shown.
		        	Session.openActiveSession(activity, true, this);
		        	facebookSessionStarted = true; 
		        }
	        } else {
	            // Uses the Application instance behind the activity to show the offline notice.
	            AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
	            app.getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
	        }
	    }
    
	}
	
	/**
	 * Every session state change, success or failure, ends up in facebookView.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		facebookView(session);
	}
	
    /**
     * An open session sets the preference, registers the token with the server on a background
     * thread and reports SUCCESS; other states do nothing.
     */
    private void facebookView(final Session session) {
        
        if (session.isOpened()) {
        	setFacebookPreferences(true);
  	
    		// The network call runs off the calling thread, and the user profile is saved when the
    		// response arrives.
    		new Thread(new Runnable() {
				@Override
				public void run() {
		            AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		            
					HashMap<String, String> data = new HashMap<String, String>();
		            String url = app.getServer() + String.format(getString(R.string.facebook_register), AppsBuilderApplication.getAppId(activity));
					data.put("token", session.getAccessToken());
					Utilities.getRemoteFile(getApplicationContext(), url, data, 
						new OnAsyncDownloadCompleteListener() {
							@Override
							public void onAsyncDownloadComplete(DownloadData data) {
								String sResponse = data._result;
								
								try {
									JSONObject jResponse = new JSONObject(sResponse);
									// A response that is not JSON or lacks "user_profile" throws;
									// the empty catch leaves the stored profile unchanged.
									app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
								} catch (Exception e) {

								}
							}
						}, 
					false);						
				}
        	}).start();
        	
			// Called without waiting for the server registration to finish.
			authCallback.onAuthListener(ABResult.SUCCESS);				
        } else if (facebookSessionStarted && session.isClosed()) {
	
        }        
    }

    /**
     * Token and preference are cleared only when there is an active session that is not already
     * closed.
     */
    public void onClickLogout(Activity a) {
        // Only the session state and the facebookAuth preference change; the stored user profile
        // is kept.
        AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
        Session session = Session.getActiveSession();
        
        // A null or already closed session makes no change.
        if (session != null && !session.isClosed()) {
            session.closeAndClearTokenInformation();
            app.setFacebookPreferences(false);
        }
    }

    /**
     * Result callback used by Utilities.verifyBluetooth.
     */
    public interface OnSuccessListener {
        void callback(boolean success);
    }
    
    /**
     * Copies the beacon list from the app JSON into the local beacon database, then checks
     * Bluetooth and reports SUCCESS whatever that check returns.
     */
    public void beacons(final Activity activity, final OnJobCompleteListener callback) {

        // Apps without beacons skip the database and Bluetooth work entirely.
        if (!AppsBuilderApplication.hasBeacons(activity))
            callback.callback(ABResult.SUCCESS);
        else {
            JSONObject jApp = getJsonApp(getApplicationContext());
            JSONArray ibeacons = jApp.optJSONArray("beacons");
            
            if (ibeacons != null && ibeacons.length() > 0) {
            	List<Integer> ids = new ArrayList<Integer>();
                // The helper is opened here and closed after the loop.
                DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
                dbHelper.open();
                // Called before the sync, so rows whose id no longer appears in the JSON are left
                // as this call sets them.
                dbHelper.disableAllBeacons();
            	Cursor c = dbHelper.getAllBeacons();
            	
                // Collects every stored id so each JSON beacon can be updated or inserted.
                while (c.moveToNext()) {
                	ids.add(c.getInt(c.getColumnIndex("_id")));
                }
                c.close();
                
                for (int x = 0; x < ibeacons.length(); x++) {
                    JSONObject ibeacon = ibeacons.optJSONObject(x);
                    // optInt returns 0 for a missing id; List.contains compares boxed Integers by
                    // value. Example: stored ids {1,2} and JSON ids {2,5} update 2, add 5 and
                    // leave 1 alone.
                    if ( ids.contains(ibeacon.optInt("id")) ) {
                        dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"),
                                ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"),
                                ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
                    } else {
                        dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"),
                                ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"),
                                ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
                    }
                }
                
                // Closed before the Bluetooth check, which is asynchronous.
                dbHelper.close();

                // The callback ignores the success flag and always passes SUCCESS.
                Utilities.verifyBluetooth(activity, new OnSuccessListener() {

                    @Override
                    public void callback(boolean success) {
                        callback.callback(ABResult.SUCCESS);
                    }

                });
            }
        }
    }

    /**
     * Stores the profile text as given, replacing any earlier value.
     */
    public void setUserProfile(Context a, String profile) {
        SharedPreferences settings = a.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        settings.edit().putString("user_profile", profile).commit();
    }

    public String getUserProfile(Context a) {
        SharedPreferences settings = a.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        return settings.getString("user_profile", "");
    }
    
    /**
     * True when the stored profile text is longer than 3 characters.
     */
    public boolean enabledUserProfile(Context a) {
        String profile = getUserProfile(a);
    	
    	// Example: the "" default and "{}" both give false; {"a":1}, 7 characters, gives true.
    	return (profile.length() > 3);
    }
}
