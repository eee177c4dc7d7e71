// Plain stand-in for com.google.firebase.iid.InstanceIdResult of firebase-iid: the instance ID service
// (Google Play services and Firebase's servers) is absent on this host.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getId();

    String getToken();
}
