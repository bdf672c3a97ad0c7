/*
 * Adapts the platform interface to a Xiaomi login helper: one Xiaomi instance is created at
 * construction and receives the login, logout and destroy calls. Init reports success at once with
 * code 0. Login goes ahead only for the type "xiaomi" and runs on the UI thread of the current
 * activity. Most other interface methods are empty or return null or 0.
 */
package eldetia.game.Market;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import game.MainActivity;

import eldetia.game.PlatformInterface.LayaPlatformCallback;
import eldetia.game.PlatformInterface.LayaPlatformInterface;

import xiaomi.Xiaomi;

public class MarketJoyLuck implements LayaPlatformInterface {

    private final String TAG = "MarketJoyLuck";
    /**
     * Shared by login, logout and destroy; it is set in the constructor, so these calls never see
     * null.
     */
    private Xiaomi xiaomi;

    public MarketJoyLuck() {
        xiaomi = new Xiaomi();
    }

    @Override
    public void LP_Init(Context context) {
        Log.d(TAG, "init ok");
        // Sends code 0 to the callback singleton right away, without any SDK work in this method.
        LayaPlatformCallback.GetInstance().LP_InitCallback(0);
    }

    @Override
    public void LP_CZ(String data) {

    }

    @Override
    public void LP_Login(String loginType) {
        // Putting the constant first means a null loginType is ignored rather than throwing; any
        // other type is also dropped without a callback.
        if ("xiaomi".equals(loginType)) {
            // The SDK login is posted to the UI thread, so this needs a current activity to exist
            // when it is called.
            MainActivity.currentActivity().runOnUiThread(
                    () -> xiaomi.login(loginType)
            );
        }
    }

    @Override
    public void LP_Logout(String loginType) {
        // Runs whatever the type, and Xiaomi.logout reports "success" without asking the SDK.
        xiaomi.logout(loginType);
    }

    @Override
    public void LP_RefreshToken(String custom) {

    }

    /*监听游戏生命周期*/
    @Override
    public void LP_onRestart(Context context) {

    }

    @Override
    public void LP_onCreate(Context context) {

    }

    @Override
    public void LP_onResume(Context context) {

    }

    @Override
    public void LP_onPause(String params) {

    }

    @Override
    public void LP_onStop(Context context) {

    }

    @Override
    public void LP_onDestroy() {
        // Passes activity teardown on to the SDK through the helper.
        xiaomi.onDestroy();
    }

    @Override
    public Boolean LP_onExit(String custom) {
        // Returns null rather than true or false, so a caller must null-check before unboxing.
        return null;
    }

    @Override
    public void LP_onGameEvent(String params) {
    }


    /*内部使用*/
    @Override
    public void LP_EnterPlatform(String enterPlatform) {

    }

    @Override
    public void LP_LeavePlatform(String leavePlatform) {

    }

    @Override
    public void LP_SwitchUser(String switchUser) {

    }

    @Override
    public String LP_getMarketValue(String key) {
        // No values are stored, so every key gives null.
        return null;
    }

    @Override
    public void LP_setMarketValue(String key, String data) {

    }

    @Override
    public void LP_setCZInfo(String czInfo) {

    }

    /**
     * 以下接口，仅渠道需要时实现*
     **/




// 授权
    @Override
    public void LP_authorize(String custom) {

    }

    // 是否支持发送到桌面
    @Override
    public int LP_canSendToDesktop(String params) {
        // Reports 0 to the desktop-support query.
        return 0;
    }

    // 发送到桌面
    @Override
    public void LP_sendToDesktop(String params) {

    }

    @Override
    public void LP_openTopicCircle(String params) {

    }

//     分享、论坛
    @Override
    public void LP_enterBBS(String params) {

    }

    @Override
    public void LP_sendMessageToPlatform(String params) {

    }

    @Override
    public void LP_enterShareAndFeed(String params) {

    }

    @Override
    public void LP_getUserInfo(String params) {

    }

    @Override
    public void LP_getAvailableLoginType(String params) {

    }

    // 分享、邀请
    @Override
    public void LP_enterInvite(String params) {

    }

    @Override
    public void LP_enterFeedback(String params) {

    }


// 账号管理
    @Override

    public void LP_enterAccountMgr(String params) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}
