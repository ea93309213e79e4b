/*
 * Runs one app start the way the host does and prints what came of it: it loads the stored app
 * JSON, optionally adds a push text to the launch intent, launches AppsBuilderMain, lets
 * background replies arrive, then reports the mode, stored server, registration and any login
 * form, message bar or promo popup left showing.
 */
package com.welvatix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start as the host does it: the backend stand-in runs, Robolectric creates the application
 * and launches AppsBuilderMain, and what the start did and shows is printed. -Dapp=FILE gives the
 * stored app JSON (default the sample), -Dpush=TEXT starts from a push. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Jobs.backend();
        AppsBuilderApplication app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
        // The path is read relative to the working directory, the project root when run through
        // Maven.
        String appJson = new String(Files.readAllBytes(Paths.get(System.getProperty("app", "src/test/resources/app.json"))), "UTF-8");
        AppsBuilderApplication.setJsonApp(app, new JSONObject(appJson));
        String push = System.getProperty("push");
        // Without -Dpush the extra is put with a null value.
        Intent intent = new Intent(app, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, push);

        AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
        // A fixed 50 rounds of 20 ms, about one second, with no condition; a reply slower than
        // that is not reflected in the printout.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // PUSH whenever a push text was given, otherwise DEMO or RELEASE as isDemoApp says.
        System.out.println("mode: " + (push != null ? "PUSH" : AppsBuilderApplication.isDemoApp() ? "DEMO" : "RELEASE")
                + ", app id: " + AppsBuilderApplication.getAppId(main) + ", server stored: "
                + app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString("server", "none")
                + ", registered as: " + AppsBuilderApplication.getAppsBuilderId(main)
                + ", location client: " + (AppsBuilderApplication.mLocationClient != null));
        if (shown(main, R.id.login))
            System.out.println("login form: " + ((TextView) main.findViewById(R.id.message)).getText());
        if (shown(main, R.id.mbContainer))
            System.out.println("message bar: " + ((TextView) main.findViewById(R.id.mbMessage)).getText());
        if (shown(main, R.id.promopopupContainer))
            System.out.println("promo popup: " + shadowOf((WebView) main.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data);
    }

    /**
     * A view that is missing, INVISIBLE or GONE counts as not shown.
     */
    private static boolean shown(AppsBuilderMain main, int id) {
        View view = main.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
