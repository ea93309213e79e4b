/*
 * Creates the location client that the application keeps in its static mLocationClient field and
 * connects it, but only when the app's GPS flag is on; the connection callbacks arrive here and do
 * nothing.
 */
package com.welvatix;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

/**
 * The user's location: the shared location client of AppsBuilderApplication.
 */
public class AppsBuilderExtra implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

    /**
     * Starts the location retrieval when the app's GPS flag is on.
     */
    public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
        if (app.getGpsEnabled())
            setUserLocationRetrieve(activity);
    }

    /**
     * Creates the shared location client and connects it.
     */
    public void setUserLocationRetrieve(Context context) {
        // The application context keeps the client from holding on to the activity, and this
        // object serves as both the connection listener and the failure listener.
        AppsBuilderApplication.mLocationClient = new LocationClient(context.getApplicationContext(), this, this);
        AppsBuilderApplication.mLocationClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }
}
