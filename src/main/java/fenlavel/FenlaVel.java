/*
 * Routes tracking requests and app lifecycle signals into the UMengUtil singleton. The instance
 * methods take string commands from the JavaScript side. enabledTrackingSDK starts the SDK and
 * answers the script, and trackingEvent dispatches on an event kind to the matching UMengUtil
 * call. The static On* methods forward activity lifecycle, page and ad events, filling in
 * MainActivity.currentActivity() as the context where UMengUtil needs one. UMengUtil gates each
 * forwarded call on its enabled flag, so nothing is reported until onCreate or tryEnabled has
 * succeeded.
 */
package fenlavel;

import android.content.Context;

import game.MainActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import eldetia.game.browser.ExportJavaFunction;

import org.json.JSONException;
import org.json.JSONObject;

public class FenlaVel {
    /**
     * Only "UMeng" enables anything and other names fall through, yet the script still receives 1
     * in every case, so the callback signals completion, not success.
     */
    public void enabledTrackingSDK(String trackingName) {
        switch (trackingName){
            case "UMeng":
                UMengUtil.getInstance().tryEnabled(MainActivity.currentActivity());
                break;
            default:
                break;
        }
        ExportJavaFunction.CallBackToJS(this,"enabledTrackingSDK",1);
    }

    /**
     * Unrecognized event kinds return without doing anything. What value and data mean depends on
     * the kind: for "login" they are the user id and provider, for "level" a level id and start,
     * finish or fail, and for "event" an event name and label.
     */
    public void trackingEvent(String eventName, String value, String data) {
        switch (eventName) {
            case "login":
                UMengUtil.getInstance().tracingLoginIn(value, data);
                return;
            case "level":
                UMengUtil.getInstance().trackingLevel(value, data);
                return;
            case "playerLevel":
                // -1 is the fallback for unparsable text, and trackingPlayerLevel drops negatives,
                // so "12" reports level 12 while "abc" reports nothing.
                int level = -1;
                try {
                    level = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                UMengUtil.getInstance().trackingPlayerLevel(level);
                return;
            case "event":
                UMengUtil.getInstance().trackingEvent(MainActivity.currentActivity(), value, data);
                return;
            case "customEvent":
                try {
                    // data is expected as {"umeng": {"k": "v", ...}, ...}. Only top-level keys
                    // equal to "umeng", ignoring case, are sent, with each inner value read as a
                    // string and value used as the event name. A top-level value that is not an
                    // object throws JSONException, which ends the loop for all remaining keys.
                    JSONObject all = new JSONObject(data);
                    Iterator<String> it = all.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        JSONObject jso = all.getJSONObject(key);
                        Iterator<String> subit = jso.keys();
                        if ("umeng".equals(key.toLowerCase())) {
                            Map<String, String> map = new HashMap<>();
                            while (subit.hasNext()) {
                                String subkey = subit.next();
                                map.put(subkey, jso.getString(subkey));
                            }
                            UMengUtil.getInstance().trackingCustomEvent(MainActivity.currentActivity(), value, map);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
        }
    }

    static public void OnPause(Context context) {
        UMengUtil.getInstance().onPause(context);
    }
    static public void OnResume(Context context){
        UMengUtil.getInstance().onResume(context);
    }
    static public void OnCreate(Context context){
        UMengUtil.getInstance().onCreate(context);
    }
    static public void OnDestroy(){
        UMengUtil.getInstance().onDestroy();
    }
    static public void OnPageStart(String page){
        UMengUtil.getInstance().onPageStart(page);
    }
    static public void OnPageEnd(String page){
        UMengUtil.getInstance().onPageEnd(page);
    }
    static public void OnPurchase(Context context, String userId, String totalPrice, Double unitPrice, String iapName, String iapId) {
    }
    static public void OnRewardedAdLoaded(String adChannel, String adId){
        UMengUtil.getInstance().onRewardedAdLoaded(MainActivity.currentActivity(), adChannel, adId);
    }
    static public void OnRewardedAdOpened(String adChannel, String adId){
        UMengUtil.getInstance().onRewardedAdOpened(MainActivity.currentActivity(), adChannel, adId);
    }
    static public void OnRewardedAdClicked(String adChannel, String adId){
        UMengUtil.getInstance().onRewardedAdClicked(MainActivity.currentActivity(), adChannel, adId);
    }
    static public void OnRewardedAdClosed(String adChannel, String adId, boolean isFinished){
        UMengUtil.getInstance().onRewardAdClosed(MainActivity.currentActivity(), adChannel, adId, isFinished);
    }
    static public void OnInterstitialAdLoaded(String adChannel, String adId){
        UMengUtil.getInstance().onInterstitialAdLoaded(MainActivity.currentActivity(), adChannel, adId);
    }
    static public void OnInterstitialAdOpened(String adChannel, String adId){
        UMengUtil.getInstance().onInterstitialAdOpened(MainActivity.currentActivity(), adChannel, adId);
    }
    static public void OnInterstitialAdClicked(String adChannel, String adId){
        UMengUtil.getInstance().onInterstitialAdClicked(MainActivity.currentActivity(), adChannel, adId);
    }
    static public void OnInterstitialAdClosed(String adChannel, String adId, boolean isFinished){
        UMengUtil.getInstance().onInterstitialAdClosed(MainActivity.currentActivity(), adChannel, adId, isFinished);
    }
}
