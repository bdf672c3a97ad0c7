/*
 * Exposes static entry points that the game script calls into, plus hooks that push state back to
 * it. Stored values live in one private SharedPreferences file, which holds the review record and
 * the value GetIDFA returns. UI work such as dismissing the splash or overlaying video is posted
 * to a main-looper Handler. GetIDFA may first make a storage-permission round trip through
 * EventDispatcher. Other calls route ads to ADUtil, open store, browser or mail intents, vibrate,
 * or relay pause and resume to script handlers.
 */
package game;

import adutil.ADUtil;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.galrilio.pyld.BuildConfig;
import com.galrilio.pyld.R;

import eventdispatcher.EventDispatcher;

import java.util.Objects;
import java.util.UUID;

import eldetia.game.browser.ConchJNI;
import eldetia.game.browser.ExportJavaFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSBridge {
    /**
     * Bound to the main looper so that posted tasks may touch views whichever thread calls in.
     */
    private static Handler m_Handler = new Handler(Looper.getMainLooper());

    public static void hideSplash() {
        m_Handler.post(() -> {
            if (SplashDialog.currentSplash() != null)
            {
                SplashDialog.currentSplash().dismissSplash();
                // Ad permission is requested only when a splash was showing, and only after it has
                // been dismissed.
                ADUtil.getInstance().requestAdPermission();
            }
        });
    }

    public static void onLayaInitCompleted(){
        // Values are inserted inside double quotes, so VERSION_CODE reaches the script as a
        // string, not a number.
        String jsCode = String.format("window.GameRuntimeVersionName = \"%s\";", BuildConfig.VERSION_NAME);
        jsCode += String.format("window.GameRuntimeVersionCode = \"%s\";", BuildConfig.VERSION_CODE);
        jsCode += String.format("window.NativeProductFlavor = \"%s\";", BuildConfig.FLAVOR_channel.toUpperCase());
        jsCode += String.format("window.ApplinkReferrer = \"%s\";", applinkReferrer);

        ConchJNI.RunJS(jsCode);

        String loadingMsg = MainActivity.currentActivity().getString(R.string.laya_initializing_msg);
        // This runs on the calling thread, not through m_Handler.
        SplashDialog.currentSplash().showLoading(loadingMsg);
    }

    public static void onLayaInitStart(){
        // 检查审核版本
        AppVersionHelper.checkAppReviewStatus();
    }

    static String applinkReferrer = "";

    private static final String accountPath = "JL_GAME.idfa";

    /**
     * Set while GetIDFA waits on a storage-permission result; the listener retries only while it
     * is still true.
     */
    private static boolean needGetIDFA = false;

    /**
     * Starts true and is switched off for the rest of the process once a permission payload other
     * than 0 arrives. While it is false, the id lives only in SharedPreferences.
     */
    private static boolean isAllowStoragePermission = true;

    /**
     * Lookup order is SharedPreferences, then the external file, then a new "an-" plus random UUID
     * that is written to both. If an exception leaves the id empty, a fresh one is kept in
     * SharedPreferences only.
     */
    private static String GenerateIDFA() {
        FileHelper fileHelper = new FileHelper();
        String idfa = "";
        try {
            idfa = GetLocalStorage(accountPath);
            if (idfa.isEmpty()&&isAllowStoragePermission) {
                idfa = fileHelper.readExternal(accountPath);
            }
            if (idfa.isEmpty()) {
                String player_id = "an-" + UUID.randomUUID().toString();
                if(isAllowStoragePermission) {
                    fileHelper.writeExternal(accountPath, player_id);
                }
                SetLocalStorage(accountPath, player_id);
                idfa = player_id;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        if (idfa.isEmpty()) {
            String player_id = "an-" + UUID.randomUUID().toString();

            SetLocalStorage(accountPath, player_id);
            idfa = player_id;
        }
        return idfa;
    }
    public static String GetIDFA() {
        // Without storage permission this returns null at once and answers later. The one-shot
        // listener removes itself, records whether the payload equals Integer 0, and calls GetIDFA
        // again; with storage disallowed, that call goes straight to GenerateIDFA. The id reaches
        // the script through the GetIDFA callback as well as the return value.
        if(!FileHelper.verifyStoragePermissions(MainActivity.currentActivity()) && isAllowStoragePermission) {
            needGetIDFA = true;
            EventDispatcher.getInstance().addListener(Manifest.permission.WRITE_EXTERNAL_STORAGE, new EventDispatcher.EventListener() {
                @Override
                public void handleEvent(String eventName, Object paramsObject) {
                    EventDispatcher.getInstance().removeListener(eventName, this);
                    if(IsNeedRegainIDFA()) {
                        isAllowStoragePermission =paramsObject.equals(0);
                        GetIDFA();
                    }
                }
            });
            return null;
        }else {
            needGetIDFA = false;
        }
        String idfa = GenerateIDFA();
        ExportJavaFunction.CallBackToJS(JSBridge.class,"GetIDFA", idfa);
        return idfa;
    }
    private static boolean IsNeedRegainIDFA() {
        return needGetIDFA;
    }

    public static String GetLocalStorage(String _key) {
        SharedPreferences sp = MainActivity.currentActivity().getSharedPreferences("JLGameLocalStorage", Context.MODE_PRIVATE);
        // A missing key reads as the empty string, which callers such as GenerateIDFA and
        // checkAppReviewStatus treat as absent.
        String value = sp.getString(_key, "");
        Log.d("GetLocalStorage", "key=" + _key + " value=" + value);
        return value;
    }

    public static void SetLocalStorage(String _key, String _value) {
        SharedPreferences sp = MainActivity.currentActivity().getSharedPreferences("JLGameLocalStorage", Context.MODE_PRIVATE);
        // apply updates the in-memory map at once and writes to disk in the background, so a
        // following GetLocalStorage already sees the value.
        sp.edit().putString(_key, _value).apply();
        Log.d("SetLocalStorage", "key=" + _key + " value=" + _value);
    }

    public static void RemoveLocalStorage(String _key) {
        SharedPreferences sp = MainActivity.currentActivity().getSharedPreferences("JLGameLocalStorage", Context.MODE_PRIVATE);
        sp.edit().remove(_key).apply();
    }

    public static void ClearLocalStorage() {
        SharedPreferences sp = MainActivity.currentActivity().getSharedPreferences("JLGameLocalStorage", Context.MODE_PRIVATE);
        sp.edit().clear().apply();
    }

    //跳转到应用商店(空字符串则当前应用自己)，如果无法打开应用商店则调用浏览器浏览
    public static void OpenAppStore(String androidAppStore) {
        try {
            Context context = MainActivity.currentActivity();
            boolean isGooglePlayStore = true;
            String appPackageName = context.getPackageName();
            if (androidAppStore != null && androidAppStore.length() > 0) {
                Uri uri = Uri.parse(androidAppStore);
                isGooglePlayStore = Objects.equals(uri.getHost(), "play.google.com");
                String p = uri.getQueryParameter("id");
                if (p != null) {
                    appPackageName = p;
                }
                Log.d("OpenAppStore", "isGooglePlayStore=" + isGooglePlayStore + " storeUrl=" + androidAppStore + " host=" + uri.getHost() + " appPackageName=" + appPackageName);
            } else {
                androidAppStore = "https://play.google.com/store/apps/details?id=" + appPackageName;
            }
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            if (isGooglePlayStore) {
                marketIntent.setPackage("com.android.vending");
            }
            ComponentName cn = marketIntent.resolveActivity(context.getPackageManager());
            if (cn != null) {
                Log.d("OpenAppStore", cn.getClassName());
                context.startActivity(Intent.createChooser(marketIntent, ""));
            } else {
                OpenBrowser(androidAppStore);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void OpenBrowser(String _url) {
        try {
            Context context = MainActivity.currentActivity();
            Intent _intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
            ComponentName cn = _intent.resolveActivity(context.getPackageManager());
            // When no activity resolves the intent, nothing opens and no error is reported.
            if (cn != null) {
                Log.d("OpenBrowser", cn.getClassName() + " url=" + _url);
                context.startActivity(Intent.createChooser(_intent, ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void OpenEmail(String _mail) {
        try {
            Context context = MainActivity.currentActivity();
            // The argument is parsed as the full target URI; no mailto: scheme is added here.
            Intent _intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(_mail));
            ComponentName cn = _intent.resolveActivity(context.getPackageManager());
            if (cn != null) {
                Log.d("OpenEmail", cn.getClassName() + " mail=" + _mail);
                context.startActivity(Intent.createChooser(_intent, ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void LoadRewardAd(String adCode) {
        ADUtil.getInstance().loadRewardedAd(adCode);
    }

    public static void OnLoadRewardAd(Boolean isLoaded){
        // The result is reported under the "LoadRewardAd" name, as 1 or 0, so the script can pair
        // it with its LoadRewardAd request.
        ExportJavaFunction.CallBackToJS(JSBridge.class,"LoadRewardAd", isLoaded?1:0);
    }

    public static void LoadInterstitialAd(String adCode){
        ADUtil.getInstance().loadInterstitialAd(adCode);
    }

    public static void OnLoadInterstitialAd(Boolean isLoaded){
        ExportJavaFunction.CallBackToJS(JSBridge.class,"LoadInterstitialAd", isLoaded?1:0);
    }

    public static void Vibrate(String level) {
        // Matching ignores case: "Short" vibrates for 50 ms, "LONG" for 400 ms, and any other word
        // does nothing.
        if (level.toLowerCase().equals("short")) {
            MainActivity.currentActivity().vibrate(50);
        } else if (level.toLowerCase().equals("long")) {
            MainActivity.currentActivity().vibrate(400);
        }
    }
    public static void OnPreLoadRes(String jsonStr) { // 预加载激励广告和插屏广告
        String[] adCodes;
        String[] adInterstitialCodes;
        try {
            // Expects {"adCodes": [...], "adInterstitialCodes": [...]}. A missing key or a bad
            // entry returns before either preload starts, so both lists load or neither does.
            JSONObject json = new JSONObject(jsonStr);
            JSONArray adCodeArray = json.getJSONArray("adCodes");
            JSONArray adInterstitialCodeArray = json.getJSONArray("adInterstitialCodes");
            adCodes = new String[adCodeArray.length()];
            adInterstitialCodes = new String[adInterstitialCodeArray.length()];
            for(int i = 0; i < adCodeArray.length(); ++i) {
                adCodes[i] = adCodeArray.getString(i);
            }
            for(int i = 0; i < adInterstitialCodeArray.length(); ++i) {
                adInterstitialCodes[i] = adInterstitialCodeArray.getString(i);
            }
        }catch(JSONException e) {
            e.printStackTrace();
            return;
        }
        ADUtil.getInstance().preloadRewardedAd(adCodes);
        ADUtil.getInstance().preloadInterstitialAd(adInterstitialCodes);
    }

    public static void onPause() {
        // The !! check calls the handler only when the script has defined it, so a pause that
        // comes before the game loads raises no script error.
        ConchJNI.RunJS("!!window[\"OnNativePause\"] && OnNativePause();");
    }

    public static void onResume() {
        ConchJNI.RunJS("!!window[\"OnNativeResume\"] && OnNativeResume();");
    }

    /**
     * Plays over the game on the main looper; the video is taken away when it completes.
     */
    public static void PlayVedio(String filePath, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        // Views must be built on the UI thread. The padding insets the video inside a view that
        // fills the content area.
        m_Handler.post(() -> {
            final VideoView videoView = new VideoView(MainActivity.currentActivity());
            videoView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            MainActivity.currentActivity().addContentView(videoView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            videoView.setOnCompletionListener(mp -> ((ViewGroup) videoView.getParent()).removeView(videoView));
            videoView.setVideoPath(filePath);
            videoView.start();// 播放视频
        });
    }

    public static void OnPlayerEnterWorld() {
    }

    public static void quit() {
        // Ends the process at once, so no activity lifecycle callbacks such as onPause or
        // onDestroy run first.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
