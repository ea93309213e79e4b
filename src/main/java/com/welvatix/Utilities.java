/*
 * Static helpers that sit between the application and its backend. getRemoteFile is the single
 * network path: it runs each request on its own thread and reports to a listener on that thread,
 * so callers that touch views, like the login form, post back to the main thread first. The
 * backend address is the application's server plus a formatted path resource. Answers are parsed
 * leniently into JSON, so a failed request reads as an empty object. The login helpers build a
 * form over the activity's content, and logout clears the auth_timeout entry from the app's shared
 * preferences.
 */
package com.welvatix;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welvatix.AppsBuilderApplication.ABResult;
import com.welvatix.AppsBuilderApplication.DownloadData;
import com.welvatix.AppsBuilderApplication.OnABAuthListener;
import com.welvatix.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.welvatix.AppsBuilderApplication.OnSuccessListener;
import com.welvatix.Other.MessageBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The helpers behind the application: backend requests, the cached app file, device
 * registration, the login form, page login and logout, and the network and Bluetooth checks.
 */
public class Utilities {

    /**
     * A queue of file downloads, the type that OnAsyncDownloadQueueCompleteListener hands on.
     */
    public static class FileRequestQueue {
    }

    /**
     * Fetches url on a background thread: a GET when data is null, else a form POST of data. The
     * listener, when there is one, is called on that thread; _result is null when the request
     * failed.
     */
    public static void getRemoteFile(final Context context, final String url, final HashMap<String, String> data,
            final OnAsyncDownloadCompleteListener listener, boolean cache) {
        // A new plain thread per call; nothing limits how many run at once, and the listener must
        // not touch views directly.
        new Thread(new Runnable() {

            @Override
            public void run() {
                DownloadData download = new DownloadData();
                // _args always exists, and for a POST it holds the submitted fields, so the
                // listener can see what was sent.
                download._args = new Bundle();

                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

                    if (data != null) {
                        StringBuilder form = new StringBuilder();
                        for (Map.Entry<String, String> entry : data.entrySet()) {
                            download._args.putString(entry.getKey(), entry.getValue());
                            if (form.length() > 0)
                                form.append('&');
                            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                        }
                        // setDoOutput makes the connection a POST; without a data map the request
                        // stays a GET.
                        connection.setDoOutput(true);
                        OutputStream out = connection.getOutputStream();
                        out.write(form.toString().getBytes("UTF-8"));
                        out.close();
                    }
                    // An HTTP error status makes getInputStream throw, so it ends up in the catch
                    // just like a network failure.
                    download._result = readText(connection.getInputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The listener runs after a failure too, so every caller must handle a missing
                // result.
                if (listener != null)
                    listener.onAsyncDownloadComplete(download);
            }
        }).start();
    }

    /**
     * Reads in 4 KB chunks until end of stream and decodes only once at the end, so a multi-byte
     * UTF-8 character split across two reads still comes out whole.
     */
    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * An answer's JSON, or an empty object when there is none or it won't parse.
     */
    private static JSONObject toJson(String text) {
        // A null result from a failed request lands in the NullPointerException branch; callers
        // then read it with optString and optBoolean, which give empty text and false.
        try {
            return new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    /**
     * The backend's address for this app: the server, then the path resource formatted with the
     * app id.
     */
    private static String backendUrl(Activity activity, int path) {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        // The path resource must take the value getAppId returns as its format argument, and the
        // server text and the path are joined as is, with no separator added.
        return app.getServer() + String.format(activity.getString(path), AppsBuilderApplication.getAppId(activity));
    }

    /**
     * The app JSON kept in path_cache/<app_id>/app.json; empty text when there is none.
     */
    public static String getCacheJsonFile(Context context) {
        // The folder comes from the app_id string resource, not from getAppId's stored value.
        File file = new File(String.format(context.getString(R.string.path_cache), context.getString(R.string.app_id)), "app.json");

        try {
            return readText(new FileInputStream(file));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Registers the device's ANDROID_ID for this app with the backend and stores the id it answers.
     */
    public static void registerDevice(final Activity activity) {
        String url = backendUrl(activity, R.string.register_device);

        HashMap<String, String> data = new HashMap<String, String>();
        // Only ANDROID_ID is sent; the start test sets it to start-device and expects an id
        // beginning with 1042- back.
        data.put("device", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));

        getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {

            @Override
            public void onAsyncDownloadComplete(DownloadData download) {
                String id = toJson(download._result).optString("id");
                // An empty or unparsable answer keeps whatever id was stored before; the store
                // happens on the download thread.
                if (!TextUtils.isEmpty(id))
                    AppsBuilderApplication.setAppsBuilderId(activity, id);
            }
        }, false);
    }

    public static JSONObject getMailingListEnabled(Activity activity) {
        JSONObject jApp = AppsBuilderApplication.getJsonApp(activity);

        // Null both when no app JSON is cached and when it has no mailing_list object, so callers
        // check for null either way.
        return jApp == null ? null : jApp.optJSONObject("mailing_list");
    }

    /**
     * Adds R.layout.login to the activity's content and returns it.
     */
    public static View inflateLoginView(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Inflating with attach false and adding by hand returns the form itself rather than the
        // content view, and it still gives the form layout params from content.
        View view = activity.getLayoutInflater().inflate(R.layout.login, content, false);
        content.addView(view);

        return view;
    }

    /**
     * Shows the form as a dialog over the page, on a dimmed backdrop that takes the touches.
     */
    public static void prepareDialogStyle(Activity activity, View view) {
        // 0x99000000 is black at alpha 0x99, about 60% opaque, so the page shows dimly behind the
        // form.
        view.setBackgroundColor(0x99000000);
        // Clickable so taps on the backdrop are consumed instead of reaching the page beneath.
        view.setClickable(true);
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
    }

    /**
     * OK runs ok; cancel takes the form away, then runs cancel. The password field shows only for a
     * login (auth true).
     */
    public static void prepareRunnableAuth(Activity activity, final View view, final Runnable ok, final Runnable cancel, boolean auth) {
        // For the mailing list the form asks for email only, as the mailing-list test checks.
        view.findViewById(R.id.password).setVisibility(auth ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // OK leaves the form in place; the ok runnable decides when to remove it, so a
                // failed login can be retried.
                ok.run();
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((ViewGroup) view.getParent()).removeView(view);
                // Removal comes before cancel, so the listener already sees the form gone.
                cancel.run();
            }
        });
    }

    public static void hideSoftwareKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();

        // When nothing has focus there is no keyboard to hide, so the call is skipped.
        if (focus != null)
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        // False when there is no active network, as the Facebook test forces, or when one exists
        // but isn't connected.
        return info != null && info.isConnected();
    }

    /**
     * Tells the listener whether Bluetooth is there and on. When it is off and the notice is
     * enabled, the message bar asks the user to turn it on.
     */
    public static void verifyBluetooth(final Activity activity, OnSuccessListener listener) {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth counts as off but gets no message, since there is nothing to
        // turn on.
        boolean enabled = adapter != null && adapter.isEnabled();

        if (adapter != null && !enabled && app.isEnabledBluetoothNotification(activity))
            app.getAbMessageBar(activity, false).show("Turn Bluetooth on to find the beacons near you.", "TURN ON", -1,
                    new MessageBar.OnMessageClickListener() {

                        @Override
                        public void onMessageClick() {
                            // The system's enable request opens from the bar's button, which the
                            // beacon test clicks.
                            activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                        }
                    });

        // The listener is always called, after any message, with the adapter's state at this
        // moment and not the user's later answer.
        listener.callback(enabled);
    }

    /**
     * A user already logged in gets SUCCESS at once. Otherwise the login form hides the page until
     * the backend accepts the email and password; cancel gives FAILED.
     */
    public static void checkForAppAuth(final Activity activity, final View page, final OnABAuthListener listener, final boolean isHome) {
        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();

        // -1 from getTimeoutAuthentication means no login is stored; any other value skips the
        // form.
        if (app.getTimeoutAuthentication(activity) != -1) {
            listener.onAuthListener(ABResult.SUCCESS);
            return;
        }

        // INVISIBLE rather than GONE keeps the page's space while the form covers it.
        page.setVisibility(View.INVISIBLE);
        final View view = inflateLoginView(activity);
        prepareDialogStyle(activity, view);
        ((TextView) view.findViewById(R.id.message)).setText("Log in to see this page.");

        Runnable ok = new Runnable() {

            @Override
            public void run() {
                hideSoftwareKeyboard(activity);

                HashMap<String, String> data = new HashMap<String, String>();
                data.put("email", ((EditText) view.findViewById(R.id.email)).getText().toString());
                data.put("password", ((EditText) view.findViewById(R.id.password)).getText().toString());
                // The device field carries the id that registerDevice stored.
                data.put("device", AppsBuilderApplication.getAppsBuilderId(activity));
                String url = backendUrl(activity, R.string.login);

                getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {

                    @Override
                    public void onAsyncDownloadComplete(DownloadData download) {
                        final JSONObject response = toJson(download._result);

                        // The answer arrives on the download thread, so the views are only touched
                        // inside prepareRunnableMainThread's runnable.
                        AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {

                            @Override
                            public void run() {
                                // Only success true logs in, and the listener gets SUCCESS after
                                // the page is visible again; otherwise the form stays and the bar
                                // shows the backend's message, or the fallback when the request
                                // failed.
                                if (response.optBoolean("success")) {
                                    app.setTimeoutAuthentication(activity);
                                    app.setButtonLogout(activity, true, isHome);
                                    ((ViewGroup) view.getParent()).removeView(view);
                                    page.setVisibility(View.VISIBLE);
                                    listener.onAuthListener(ABResult.SUCCESS);
                                } else
                                    app.getAbMessageBar(activity, false).show(response.optString("message", "Login failed: check your connection."),
                                            "RETRY", -1, null);
                            }
                        });
                    }
                }, false);
            }
        };

        Runnable cancel = new Runnable() {

            @Override
            public void run() {
                // Cancel is the only way FAILED is reported; a rejected login reports nothing.
                listener.onAuthListener(ABResult.FAILED);
            }
        };

        prepareRunnableAuth(activity, view, ok, cancel, true);
    }

    /**
     * Forgets the login and hides the logout buttons, then tells the backend and hands its answer
     * to the listener.
     */
    public static void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        // commit writes synchronously, so the login is forgotten before the request starts and
        // stays forgotten even if the backend can't be reached.
        activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("auth_timeout").commit();
        app.setButtonLogout(activity, false, false);

        HashMap<String, String> data = new HashMap<String, String>();
        // The device id goes in alone; the listener gets the raw answer, with a missing _result
        // when the request failed.
        data.put("device", AppsBuilderApplication.getAppsBuilderId(activity));
        String url = backendUrl(activity, R.string.logout);

        getRemoteFile(activity, url, data, listener, false);
    }
}
