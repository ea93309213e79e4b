/*
 * Launcher activity that sets an empty FrameLayout as its content, hands itself to app.init and
 * branches on the mode that comes back. A push start only shows the notification's text in the
 * message bar. Any other mode runs the home start-up: an integrity check of the app JSON, the auth
 * checks, and then beacons, mailing list and promo popup. Each of those three is started from the
 * previous one's callback, so they run one after another.
 */
package com.welvatix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.welvatix.AppsBuilderApplication.ABMode;
import com.welvatix.AppsBuilderApplication.ABResult;
import com.welvatix.AppsBuilderApplication.OnABAuthListener;
import com.welvatix.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONObject;

/**
 * The launcher activity: starts the application and runs the home start-up chain.
 */
public class AppsBuilderMain extends Activity {

    public interface OnABModeListener {
        void callback(AppsBuilderApplication.ABMode mode);
    }

    private View page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field so startHome can hand it to checkAuthApp.
        page = new FrameLayout(this);
        setContentView(page);

        final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
        app.init(this, new OnABModeListener() {

            @Override
            public void callback(ABMode mode) {
                // A push start shows the text from the intent's AB_NOTIFICATION_PUSH_INTENT extra
                // and never reaches startHome.
                if (mode == ABMode.PUSH)
                    app.getAbMessageBar(AppsBuilderMain.this, false).show(
                            getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
                else
                    startHome(app);
            }
        });
    }

    private void startHome(final AppsBuilderApplication app) {
        JSONObject jApp = AppsBuilderApplication.getJsonApp(this);

        // A FAILED check shows the message and ends the start-up before any auth step; the start
        // test gets this by giving app JSON with no categories.
        if (app.checkForIntegrity(this, jApp) == ABResult.FAILED) {
            app.getAbMessageBar(this, false).show("The app's content is missing or damaged.", "OK", -1, null);
            return;
        }

        app.checkForAuth(this);
        app.checkAuthApp(this, page, jApp, new OnABAuthListener() {

            @Override
            public void onAuthListener(ABResult result) {
                // Only SUCCESS starts the chain; each later step ignores the result it is handed
                // and runs the next one regardless.
                if (result == ABResult.SUCCESS)
                    app.beacons(AppsBuilderMain.this, new OnJobCompleteListener() {

                        @Override
                        public void callback(ABResult result) {
                            app.mailingList(AppsBuilderMain.this, new OnJobCompleteListener() {

                                @Override
                                public void callback(ABResult result) {
                                    app.promoPopup(AppsBuilderMain.this, new OnJobCompleteListener() {

                                        @Override
                                        public void callback(ABResult result) {
                                        }
                                    });
                                }
                            });
                        }
                    });
            }
        }, true);
    }
}
