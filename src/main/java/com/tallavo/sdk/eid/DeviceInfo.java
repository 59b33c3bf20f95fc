/*
 * Reads the device's ANDROID_ID through the context stored by init; calling getDeviceId before
 * init throws NullPointerException.
 */
package com.tallavo.sdk.eid;

import android.content.Context;
import android.provider.Settings;

public class DeviceInfo {
    private Context context;

    public void init(Context context) {
        this.context = context;
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
