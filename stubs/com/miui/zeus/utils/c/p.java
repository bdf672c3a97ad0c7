// Stand-in for the ad SDK's null-safe reporter: a null reporter becomes one that logs only.
package com.miui.zeus.utils.c;

import com.miui.zeus.b.e;

public class p {
    public static i a(i reporter) {
        if (reporter != null) {
            return reporter;
        }
        return new i() {
            @Override
            public void a(String reason) {
                e.d("Reporter", "failure " + reason);
            }

            @Override
            public void c() {
                e.d("Reporter", "success");
            }
        };
    }
}
