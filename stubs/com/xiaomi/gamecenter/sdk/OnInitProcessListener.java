// Stand-in for the sign-in SDK's init listener.
package com.xiaomi.gamecenter.sdk;

import java.util.List;

public interface OnInitProcessListener {
    void finishInitProcess(List<String> netGameIdInfo, int code);

    void onMiSplashEnd();
}
