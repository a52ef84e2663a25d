// Stand-in for the push client's instance id result: it carries the device's push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
