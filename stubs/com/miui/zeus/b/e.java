// Stand-in for the ad SDK's log helper: tags its lines and hands them to Logcat.
package com.miui.zeus.b;

import android.util.Log;

public class e {
    public static String b(String tag) {
        return "Zeus-" + tag;
    }

    public static void c(String tag, String message) {
        Log.w(b(tag), message);
    }

    public static void d(String tag, String message) {
        Log.d(b(tag), message);
    }
}
