// Stand-in for the sign-in SDK (no sign-in service is reached): Init keeps the app info; a login
// after Init with an app id answers 0 with an account made for that login, and -102 before that.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.util.Collections;
import java.util.UUID;

public class MiCommplatform {
    private static final String TAG = "MiCommplatform";
    public static final int LOGIN_FAILED = -102;

    private static final MiCommplatform instance = new MiCommplatform();
    private MiAppInfo appInfo;
    private int logins;

    public static MiCommplatform getInstance() {
        return instance;
    }

    public static void Init(Context context, MiAppInfo appInfo, OnInitProcessListener listener) {
        Log.i(TAG, "Init appId=" + appInfo.getAppId());
        instance.appInfo = appInfo;
        listener.finishInitProcess(Collections.emptyList(), 0);
        listener.onMiSplashEnd();
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        if (appInfo == null || appInfo.getAppId() == null || appInfo.getAppId().isEmpty()) {
            Log.i(TAG, "miLogin refused: not initialised");
            listener.finishLoginProcess(LOGIN_FAILED, null);
            return;
        }
        logins++;
        String uid = Integer.toHexString((appInfo.getAppId() + activity.getPackageName()).hashCode());
        Log.i(TAG, "miLogin uid=" + uid);
        listener.finishLoginProcess(0, new MiAccountInfo(uid, UUID.randomUUID().toString(), "player" + logins));
    }

    public void onMainActivityDestory() {
        Log.i(TAG, "onMainActivityDestory");
    }
}
