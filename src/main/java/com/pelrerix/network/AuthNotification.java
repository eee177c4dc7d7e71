/*
 * Callback that receives the boolean outcome of an authentication response.
 */
package com.pelrerix.network;

public interface AuthNotification {
    void onAuthenticationResponse(boolean result);
}
