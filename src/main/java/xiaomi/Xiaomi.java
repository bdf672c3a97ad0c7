/*
 * Wraps the Xiaomi game-center SDK. init builds the app info from two metadata keys and starts the
 * SDK with the current activity, and a static flag records when the splash ends. login checks the
 * phone-state permission first. If that check fails, it waits for a dispatcher event named after
 * the permission and then calls itself again. Otherwise it starts the SDK login with this object
 * as the listener. finishLoginProcess turns a code 0 result into a JSON string for the login
 * callback.
 */
package xiaomi;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import eventdispatcher.EventDispatcher;

import game.MainActivity;

import java.util.List;

import eldetia.game.PlatformInterface.LayaPlatformCallback;

import metadata.MetadataUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Xiaomi implements OnLoginProcessListener {


    private final String TAG = "Xiaomi";
    /**
     * Static, so it is shared by all instances and replaced on each init call.
     */
    public static MiAppInfo appInfo;
    private static MiAccountInfo accountInfo;

    private String session;
    // 登录成功 消息id
    public static final int MSG_LOGIN_SUCCESS = 30000;
    //登录失败 消息id
    public static final int MSG_LOGIN_FAILED = 40000;

    /**
     * Set by the SDK's splash-end callback and never reset here.
     */
    public static boolean miSplashEnd;

    public void init() {
        appInfo = new MiAppInfo();

    // Stored in instance fields declared further down, then copied into the static appInfo.
    appid = MetadataUtil.getString("xiaomi_app_id");
    appkey = MetadataUtil.getString("xiaomi_appkey");

    appInfo.setAppId(appid);
    appInfo.setAppKey(appkey);

        // The init callback only logs the returned list; the code is not checked.
        MiCommplatform.Init(MainActivity.currentActivity(), appInfo, new OnInitProcessListener() {
            @Override
            public void finishInitProcess(List<String> list, int code) {
                Log.i("Demo", "Init success " + list);
            }

            @Override
            public void onMiSplashEnd() {
                miSplashEnd = true;
            }
        });
    }

    public static boolean verifyPermissions(Activity activity) {
        try {
            int phoneStatePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);

            // Returns true when the check gives granted or denied; otherwise it asks for the
            // permission with request code 1 and returns false.
            if (phoneStatePermission == PackageManager.PERMISSION_GRANTED || phoneStatePermission == PackageManager.PERMISSION_DENIED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                return false;
            }

        } catch (Exception e) {
            // Any exception during the check is printed and counts as not verified.
            e.printStackTrace();
            return false;
        }
    }

    private String appid = null;
    private String appkey = null;

    public void login(final String loginType) {
        // Retry the login once the permission result is dispatched
        if (!verifyPermissions(MainActivity.currentActivity())) {
            EventDispatcher.getInstance().addListener(Manifest.permission.READ_PHONE_STATE, (eventType, event)->{
                // Removing every listener for this key before the retry makes the listener fire
                // once; if the retry fails again, it registers a new one.
                EventDispatcher.getInstance().removeListeners(Manifest.permission.READ_PHONE_STATE);
                login(loginType);
            });
        } else {
            // Passing this routes the result into finishLoginProcess.
            MiCommplatform.getInstance().miLogin(MainActivity.currentActivity(), this);
        }

    }

    public void logout(String loginType) {
        // Does not call the SDK; loginType is not read.
        LayaPlatformCallback.GetInstance().LP_onLogoutCallback("success");
    }

    @Override
    public void finishLoginProcess(int code, MiAccountInfo info) {
        // Only a successful login (0) is reported back; failures are ignored
        switch (code) {
            // These codes are listed but end with no callback, just like any other code that is
            // not 0.
            case -18006: {
                break;
            }
            case -102:
            case -12:
                break;
            case 0: {
                String uid = info.getUid();
                String sessionId = info.getSessionId();
                // The session id is also kept in this instance's session field.
                session = info.getSessionId();
                String nickname = info.getNikename();
                // With uid "u1" the payload becomes
                // {"sdk":"xiaomi","event":"getUserInfo","result":{"id":"u1","sessionId":…,"name":…}}.
                JSONObject custom = new JSONObject();
                JSONObject result = new JSONObject();
                try {
                    result.put("id", uid);
                    result.put("sessionId", sessionId);
                    result.put("name", nickname);
                } catch (JSONException e) {
                    // The error is printed and the payload is still sent with whatever fields were
                    // set.
                    e.printStackTrace();
                }
                try {
                    custom.put("sdk", "xiaomi");
                    custom.put("event", "getUserInfo");
                    custom.put("result", result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                LayaPlatformCallback.GetInstance().LP_LoginCallback(custom.toString());
                break;
            }
        }
    }

    public void onDestroy() {
        // Called from the market adapter's LP_onDestroy.
        MiCommplatform.getInstance().onMainActivityDestory();
    }
}
