package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection result (not served from a registry). The
 * LocationClient stand-in never fails, so it builds none.
 */
public class ConnectionResult {
}
