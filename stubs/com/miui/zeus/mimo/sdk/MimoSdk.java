// Stand-in for the ad SDK (no ad service is reached): init keeps whether it was given an app id.
package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.util.Log;

import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;

public class MimoSdk {
    private static boolean initialised;

    public static void setDebug(boolean debug) {
        Log.d("MimoSdk", "debug " + debug);
    }

    public static void init(Context context, String appId, String appKey, String appToken, IMimoSdkListener listener) {
        initialised = appId != null && !appId.isEmpty();
        if (initialised) {
            listener.onSdkInitSuccess();
        } else {
            listener.onSdkInitFailed();
        }
    }

    public static boolean isInitialised() {
        return initialised;
    }
}
