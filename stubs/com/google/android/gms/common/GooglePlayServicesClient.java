/*
 * Unlike Play services, declares no connect, disconnect or isConnected methods.
 */
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Stand-in for Google Play services' client callbacks (not served from a registry): the members
 * that the app's location client uses.
 */
public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
