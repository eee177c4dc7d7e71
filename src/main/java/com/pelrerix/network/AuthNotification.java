package com.pelrerix.network;

/**
 * Receives whether an authentication attempt succeeded.
 */
public abstract interface AuthNotification {
    abstract void onAuthenticationResponse(boolean result);
}
