/*
 * Keeps one static active session and one cached token per application id; unlike the Facebook
 * SDK, a session here never reaches a login-failed state.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the Facebook SDK 3 session, a sign-in service that is not rebuilt here. Opening a
 * session issues a new access token at once, with no login screen, and caches it in this
 * stand-in's own preferences on the device; a later session of the same application loads it.
 */
public class Session {

    private static final String TOKEN_CACHE = "com.facebook.stub.TOKEN_CACHE";

    private static Session activeSession;

    private final Context context;
    private final String applicationId;
    private String accessToken;
    private SessionState state;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class Builder {
        private final Context context;
        private String applicationId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(context, applicationId);
        }
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private Session(Context context, String applicationId) {
        this.context = context.getApplicationContext();
        this.applicationId = applicationId;
        accessToken = tokenCache().getString(applicationId, null);
        state = accessToken == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
    }

    private SharedPreferences tokenCache() {
        return context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
    }

    /**
     * This stand-in saves no session in a bundle, so there is none to restore.
     */
    public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
        return null;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        // Ignores allowLoginUI and always opens with a token, where the SDK returns null without
        // login UI or a cached token; the id comes from the previous active session, null at
        // first, not from the app's metadata.
        Session session = new Session(activity, activeSession == null ? null : activeSession.applicationId);
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public void openForRead(OpenRequest openRequest) {
        if (accessToken == null) {
            accessToken = UUID.randomUUID().toString();
            tokenCache().edit().putString(applicationId, accessToken).commit();
        }
        state = SessionState.OPENED;
        if (openRequest.callback != null)
            openRequest.callback.call(this, state, null);
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        accessToken = null;
        tokenCache().edit().remove(applicationId).commit();
    }
}
