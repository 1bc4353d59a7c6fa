// Stand-in for OneSignal's OSDeviceState (com.onesignal): the app reads getUserId(), the id of
// this install.
package com.onesignal;

public class OSDeviceState {

    private final String userId;

    OSDeviceState(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
