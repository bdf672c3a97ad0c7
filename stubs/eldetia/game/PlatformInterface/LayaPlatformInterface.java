// Stand-in for the engine's platform type, which a market class such as MarketJoyLuck implements.
package eldetia.game.PlatformInterface;

import android.content.Context;
import android.content.Intent;

public interface LayaPlatformInterface {
    void LP_Init(Context context);
    void LP_CZ(String data);
    void LP_Login(String loginType);
    void LP_Logout(String loginType);
    void LP_RefreshToken(String custom);
    void LP_onRestart(Context context);
    void LP_onCreate(Context context);
    void LP_onResume(Context context);
    void LP_onPause(String params);
    void LP_onStop(Context context);
    void LP_onDestroy();
    Boolean LP_onExit(String custom);
    void LP_onGameEvent(String params);
    void LP_EnterPlatform(String enterPlatform);
    void LP_LeavePlatform(String leavePlatform);
    void LP_SwitchUser(String switchUser);
    String LP_getMarketValue(String key);
    void LP_setMarketValue(String key, String data);
    void LP_setCZInfo(String czInfo);
    void LP_authorize(String custom);
    int LP_canSendToDesktop(String params);
    void LP_sendToDesktop(String params);
    void LP_openTopicCircle(String params);
    void LP_enterBBS(String params);
    void LP_sendMessageToPlatform(String params);
    void LP_enterShareAndFeed(String params);
    void LP_getUserInfo(String params);
    void LP_getAvailableLoginType(String params);
    void LP_enterInvite(String params);
    void LP_enterFeedback(String params);
    void LP_enterAccountMgr(String params);
    void onActivityResult(int requestCode, int resultCode, Intent intent);
    void onNewIntent(Intent intent);
}
