/*
 * Shared test helpers: backend starts the local HTTP server once per JVM, forgetApp and appJson
 * reset the application's static app JSON, activity gives a blank host screen, and waitFor pumps
 * the main looper until background replies have been handled.
 */
package com.welvatix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import backend.BackendServer;

/** What the tests share: the backend stand-in, the sample app JSON, and waiting for the jobs. */
final class Jobs {

    private Jobs() {
    }

    /** Starts the backend stand-in once for the whole run. */
    static void backend() throws Exception {
        // The server binds a fixed port and main keeps no handle to it, so a later call in the
        // same JVM fails to bind while the first server goes on serving every test.
        try {
            BackendServer.main(new String[0]);
        } catch (BindException alreadyRunning) {
        }
    }

    /** Forgets the app JSON that an earlier test left in memory. */
    static void forgetApp() throws Exception {
        Field field = AppsBuilderApplication.class.getDeclaredField("jsonApp");
        field.setAccessible(true);
        // A null target works only because jsonApp is static; clearing it keeps content set by an
        // earlier test out of the next one.
        field.set(null, null);
    }

    /** The sample app JSON, now the app's content in memory and preferences. */
    static JSONObject appJson(AppsBuilderApplication app) throws Exception {
        forgetApp();
        // The resource comes from the test classpath root; if it is missing, getResourceAsStream
        // gives null and readAllBytes throws.
        JSONObject json = new JSONObject(new String(Jobs.class.getResourceAsStream("/app.json").readAllBytes(), StandardCharsets.UTF_8));
        AppsBuilderApplication.setJsonApp(app, json);
        return json;
    }

    /** A started activity whose content is an empty page. */
    static Activity activity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // LoginTest takes child 0 of android.R.id.content as the page, so this FrameLayout must be
        // the only content.
        activity.setContentView(new FrameLayout(activity));
        return activity;
    }

    /** Runs the main looper until the condition holds, while background requests finish. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds, and the condition is checked before
        // each round.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs callbacks posted during the final sleep; the assert then fails the
        // test if time ran out.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
