/*
 * Drives page login through checkAuthApp: with pageoption.auth.enable the app adds a login form
 * over a hidden page, sends the typed credentials to the local backend, and reports SUCCESS or
 * FAILED through the callback. Each test needs the backend running and the blank activity from
 * setUp before any request.
 */
package com.welvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welvatix.AppsBuilderApplication.ABResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Page login and logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private AppsBuilderApplication app;
    private Activity activity;
    private View page;
    private JSONObject authPage;
    /**
     * Callbacks add here and waitFor reads it; a copy-on-write list stays consistent even if a
     * callback runs off the test thread.
     */
    private final List<ABResult> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Login and logout post HTTP requests, so the backend must be listening before any test
        // starts them.
        Jobs.backend();
        app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
        activity = Jobs.activity();
        page = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The smallest page option that makes checkAuthApp demand a login.
        authPage = new JSONObject("{\"pageoption\":{\"auth\":{\"enable\":true}}}");
    }

    /**
     * The form must already be shown; otherwise findViewById gives null and the casts throw.
     */
    private void logIn(String password) {
        ((EditText) activity.findViewById(R.id.email)).setText("ann@example.com");
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.ok).performClick();
    }

    @Test
    public void theRightPasswordOpensThePageUntilLogout() throws Exception {
        // With true and no session the form appears, the page goes INVISIBLE and no result is
        // reported yet.
        app.checkAuthApp(activity, page, authPage, results::add, true);
        assertNotNull(activity.findViewById(R.id.login));
        assertEquals(View.INVISIBLE, page.getVisibility());

        logIn("tulip42");
        // SUCCESS comes only after the HTTP reply is handled on the main looper, hence the wait.
        Jobs.waitFor(() -> results.contains(ABResult.SUCCESS));
        assertNull(activity.findViewById(R.id.login));
        assertEquals(View.VISIBLE, page.getVisibility());
        assertTrue(app.getButtonLogoutEnabled(activity) && app.isButtonMenuLogoutHome(activity));

        // Once logged in, a check with false answers SUCCESS at once, giving two results and no
        // new form.
        app.checkAuthApp(activity, page, authPage, results::add, false);
        assertEquals(2, results.size());
        assertNull(activity.findViewById(R.id.login));

        List<String> answers = new CopyOnWriteArrayList<>();
        // The callback gets the raw reply body in _result; the backend answers success true only
        // if a session existed for this app and device.
        app.logout(activity, data -> answers.add(data._result));
        Jobs.waitFor(() -> !answers.isEmpty());
        assertTrue(answers.get(0).contains("\"success\":true"));
        assertFalse(app.getButtonLogoutEnabled(activity));
        // After logout the logout button is off and the same check shows the form again.
        app.checkAuthApp(activity, page, authPage, results::add, true);
        assertNotNull(activity.findViewById(R.id.login));
    }

    @Test
    public void aWrongPasswordKeepsTheFormAndCancelFails() throws Exception {
        app.checkAuthApp(activity, page, authPage, results::add, true);
        logIn("wrong");
        // A refused login shows the backend's message in the message bar; the wait ends once the
        // bar's view exists.
        Jobs.waitFor(() -> activity.findViewById(R.id.mbContainer) != null);
        assertEquals("Wrong email or password.", ((TextView) activity.findViewById(R.id.mbMessage)).getText().toString());
        assertNotNull(activity.findViewById(R.id.login));
        // A refused password reports nothing, so the user can try again on the same form.
        assertTrue(results.isEmpty());

        activity.findViewById(R.id.cancel).performClick();
        // Cancel reports FAILED exactly once and nothing else.
        assertEquals(List.of(ABResult.FAILED), results);
    }

    @Test
    public void aPageWithoutAuthPassesAndCheckForAuthDropsTheLogoutButtons() throws Exception {
        app.setButtonLogout(activity, true, true);
        // An empty pageoption means no page asks for a login, so checkForAuth turns the logout
        // buttons off.
        Jobs.appJson(app).put("pageoption", new JSONObject());
        app.checkForAuth(activity);
        assertFalse(app.getButtonLogoutEnabled(activity));

        // A page with no auth option passes at once, with SUCCESS and no form.
        app.checkAuthApp(activity, page, AppsBuilderApplication.getJsonApp(activity), results::add, true);
        assertEquals(List.of(ABResult.SUCCESS), results);
    }
}
