/*
 * Wraps the UMeng analytics and game SDK behind a lazily created singleton with two flags.
 * onCreate reads the app key, channel and push secret from metadata and marks the instance
 * initialized when key and channel are present. tryEnabled then configures and starts the SDK and
 * sets the enabled flag. Each tracking and lifecycle method checks that flag first and returns
 * silently when it is off, so calls made before enabling are dropped rather than queued. Ad
 * callbacks are turned into custom events that carry the channel, the ad id and a 0/1 finished
 * flag.
 */
package fenlavel;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.Map;

import metadata.MetadataUtil;

public class UMengUtil {
    private static UMengUtil instance;
    //应用的AppKey
    private String appkey = "";
    //友盟渠道标识
    private String channel = "";
    //友盟推送密钥Message Secret；
    private String pushsecret = "";

    //调试模式：关闭加密并开启日志
    private boolean isDebug = false;
    private boolean isInited = false; // 是否已经经过appkey, channel等参数的初始化
    private boolean isEnabled = false; //是否可用，是否调用了UMConfigure.init等
    /**
     * Synchronized so that two threads calling it first cannot each build an instance.
     */
    public static synchronized UMengUtil getInstance() {
        if (instance == null) {
            instance = new UMengUtil();
        }
        return instance;
    }

    private UMengUtil() {
    }

    /**
     * appkey and channel are required, but pushsecret may be empty. isDebug is always reset to
     * false here, so encryption stays on and logging off.
     */
    private boolean readMetadata() {
        isDebug = false;
        appkey = MetadataUtil.getString("umeng_appkey");
        channel = MetadataUtil.getString("umeng_channel");
        pushsecret = MetadataUtil.getString("umeng_pushsecret");

        // Example: appkey "abc" with channel "" yields false, which leaves the SDK unconfigured.
        // pushsecret is not checked and goes to UMConfigure.init as read.
        return !this.isEmpty(appkey) && !this.isEmpty(channel);
    }

    /**
     * If the metadata is missing, isInited stays false, so a later onCreate reads it again instead
     * of returning early.
     */
    public void onCreate(Context context) {
        if (isInited) {
            return;
        }
        isInited = readMetadata();
        tryEnabled(context);
    }

    /**
     * Signs the player profile off at destruction, matching the sign-in done by tracingLoginIn.
     */
    public void onDestroy() {
        if (getIsEnabled()) {
            UMGameAgent.onProfileSignOff();
        }
    }

    public void onPause(Context cxt) {
        if (getIsEnabled()) {
            UMGameAgent.onPause(cxt);
        }
    }

    public void onResume(Context cxt) {
        if (getIsEnabled()) {
            UMGameAgent.onResume(cxt);
        }
    }

    public void onPageStart(String pageName) {
        if (getIsEnabled()) {
            UMGameAgent.onPageStart(pageName);
        }
    }

    public void onPageEnd(String pageName) {
        if (getIsEnabled()) {
            UMGameAgent.onPageEnd(pageName);
        }
    }

    /**
     * 尝试初始化
     * return: 返回当前的使能状态
     */
    public boolean tryEnabled(Context context) {
        // 只有经过初始化，并且在有METADATA的情况下才开启
        if (isInited) {
            // 初始化友盟：appKey、渠道号、设备类型（手机）、推送密钥
            UMConfigure.init(context, appkey, channel, UMConfigure.DEVICE_TYPE_PHONE, pushsecret);
            UMConfigure.setEncryptEnabled(!isDebug);
            UMConfigure.setLogEnabled(isDebug);
            //游戏内数据采集初始化，在 UMConfigure.init 之后调用。
            UMGameAgent.init(context);
            //自动统计Activity页面
            UMGameAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

            // isEnabled is assigned only here and only to true, so once enabled it stays on. When
            // isInited is false the call just reports the current state.
            isEnabled = true;
        }
        return isEnabled;
    }

    /**
     * 是否初始化了的
     */
    public boolean getIsEnabled() {
        // Reports whether tryEnabled has started the SDK, which is a separate thing from isInited,
        // the flag that records a successful metadata read.
        return isEnabled;
    }


    public void tracingLoginIn(String userId) {
        tracingLoginIn(userId, "");
    }

    /**
     * A null or empty user id drops the sign-in. A blank provider selects the one-argument SDK
     * call; otherwise the provider is passed as the first argument.
     */
    public void tracingLoginIn(String userId, String provider) {
        if (!getIsEnabled()) {
            return;
        }
        if (userId == null || userId.equals("")) {
            return;
        }
        if (provider == null || provider.equals("")) {
            UMGameAgent.onProfileSignIn(userId);
        } else {
            UMGameAgent.onProfileSignIn(provider, userId);
        }
    }

    /**
     * 判断一个String是否为空
     */
    private boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * 游戏过关事件跟踪
     * @param levelId: 关卡编号
     * @param type: 行为，start开始，fail失败，finish完成
     */
    public void trackingLevel(String levelId, String type) {
        if (!getIsEnabled()) {
            return;
        }
        if (this.isEmpty(levelId) || this.isEmpty(type)) {
            return;
        }
        // Any type other than the three exact lowercase words is ignored, so "Start" reports
        // nothing.
        switch (type) {
            case "start":
                UMGameAgent.startLevel(levelId);
                break;
            case "finish":
                UMGameAgent.finishLevel(levelId);
                break;
            case "fail":
                UMGameAgent.failLevel(levelId);
                break;
        }
    }

    /**
     * 玩家级别统计
     * @param level 玩家角色级别，小于0时不上报
     */
    public void trackingPlayerLevel(int level) {
        if (!getIsEnabled()) {
            return;
        }
        if (level >= 0) {
            UMGameAgent.setPlayerLevel(level);
        }
    }

    /**
     * 点击事件跟踪
     * @param label 标签
     */
    public void trackingEvent(Context context, String eventName, String label) {
        if (!getIsEnabled()) {
            return;
        }
        if (this.isEmpty(eventName)) {
            return;
        }
        // label may be empty or null; only the event name is checked.
        UMGameAgent.onEvent(context, eventName, label);
    }

    /**
     * 自定义类型事件跟踪
     * @param map 事件参数
     */
    public void trackingCustomEvent(Context context, String eventName, Map<String, String> map) {
        if (!getIsEnabled()) {
            return;
        }
        if (this.isEmpty(eventName)) {
            return;
        }
        UMGameAgent.onEvent(context, eventName, map);
    }

    /**
     * Builds {adChannel, adId, isFinished} and reports it through trackingCustomEvent, which
     * repeats the enabled check and rejects an empty event name. A null context also drops the
     * event here. Example: onRewardAdClosed(ctx, "X", "7", false) sends rewardedAd_closed_count
     * with adChannel=X, adId=7, isFinished=0.
     */
    public void trackingAdEvent(Context context, String eventName, String adplatform, String adId, Boolean isFlag){
        if (!getIsEnabled() || context == null) {
            return;
        }

        Map<String, String> args = new HashMap<>();
        args.put("adChannel", adplatform);
        args.put("adId", adId);
        args.put("isFinished",isFlag ? "1" : "0");

        trackingCustomEvent(context, eventName, args);
    }
    /**
     * The loaded, opened and clicked callbacks always pass true, so their events carry
     * isFinished=1. Only the two close callbacks pass the caller's flag.
     */
    public void onRewardedAdLoaded(Context context, String adplatform, String adId) {
        trackingAdEvent(context, "rewardedAd_loaded_count", adplatform, adId, true);
    }
    public void onRewardedAdOpened(Context context, String adplatform, String adId){
        trackingAdEvent(context, "rewardedAd_opened_count", adplatform, adId, true);
    }
    public void onRewardedAdClicked(Context context, String adplatform, String adId){
        trackingAdEvent(context, "rewardedAd_clicked_count", adplatform, adId, true);
    }
    public void onRewardAdClosed(Context context, String adplatform, String adId, Boolean isRewarded) {
        trackingAdEvent(context, "rewardedAd_closed_count", adplatform, adId, isRewarded);
    }
    public void onInterstitialAdLoaded(Context context, String adplatform, String adId) {
        trackingAdEvent(context, "interstitialAd_loaded_count", adplatform, adId, true);
    }
    public void onInterstitialAdOpened(Context context, String adplatform, String adId){
        trackingAdEvent(context, "interstitialAd_opened_count", adplatform, adId, true);
    }
    public void onInterstitialAdClicked(Context context, String adplatform, String adId){
        trackingAdEvent(context, "interstitialAd_clicked_count", adplatform, adId, true);
    }
    public void onInterstitialAdClosed(Context context, String adplatform, String adId, Boolean isFinished) {
        trackingAdEvent(context, "interstitialAd_closed_count", adplatform, adId, isFinished);
    }
}
