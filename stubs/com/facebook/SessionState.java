/*
 * Lacks the SDK's OPENING and OPENED_TOKEN_UPDATED states.
 */
package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 session states, a sign-in service that is not rebuilt here:
 * the states that the app reads.
 */
public enum SessionState {
    CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
