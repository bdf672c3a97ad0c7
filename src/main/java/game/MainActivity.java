/*
 * Starts and hosts the game engine and passes lifecycle events to it. onCreate sets up the
 * full-screen window, starts helper libraries, shows the splash and clears the LayaCache directory
 * when the build version code rises, then calls checkNetwork. When offline, a settings dialog
 * opens, and its result comes back through onActivityResult to run checkNetwork again. When
 * online, a worker thread compares the remote resource version, clears the cache if it changed,
 * and posts engine start to the UI thread, where it waits for the storage permission event. onStop
 * and onResume share enterBackgroundTimestamp, so a return after fifteen or more minutes in the
 * background calls Reboot.reboot.
 */
package game;

import adutil.ADUtil;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import bolts.AppLinks;

import com.galrilio.pyld.R;

import fenlavel.FenlaVel;

import eventdispatcher.EventDispatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import eldetia.game.IMarket.IPlugin;
import eldetia.game.Market.GameEngine;
import eldetia.game.conch.LayaConch5;
import eldetia.game.config.config;

import metadata.MetadataUtil;

/**
 * Activity that hosts the EldeTia engine. The engine is created only after the cache checks, the
 * network check, the resource version check and the storage permission have all passed.
 */
public class MainActivity extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy, so currentActivity() returns null before creation
     * and after destruction.
     */
    private static MainActivity currentInstance;

    public static MainActivity currentActivity() {
        return currentInstance;
    }

    /**
     * Stays null until initEngine runs. A non-null value blocks a second engine start and enables
     * forwarding of the lifecycle callbacks.
     */
    private IPlugin mPlugin = null;
    private Vibrator vibrator;
    /**
     * Set to true by the video-ad-will-show event so that onPause leaves the game running. It is
     * cleared by the failed-to-show event and on every onResume.
     */
    private boolean videoAdShowFlag = false;
    /**
     * Zero means no reload check is pending. Otherwise it holds the wall-clock time at which
     * onStop saw the whole app go to the background.
     */
    private long enterBackgroundTimestamp = 0;
    /**
     * 15 * 60 * 1000 = 900000 ms.
     */
    private static final long RELOAD_INTERVAL = 15 * 60 * 1000; // 15 minutes

    /**
     * Request code for the wireless settings screen, which onActivityResult matches to run
     * checkNetwork again.
     */
    public static final int AR_CHECK_NETWORK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // JSBridge.applinkReferrer is set only when an app link target exists. A target without a
        // referrer parameter stores an empty string, not null.
        Uri target = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        if (target != null) {
            String referrer = target.getQueryParameter("referrer");
            JSBridge.applinkReferrer = referrer == null ? "" : referrer;
            Log.d("MainActivity",
                    "----------onCreate----------\n"
                            + " intent: " + getIntent() + "\n"
                            + "targetUri: " + target + "\n"
                            + "referrer: " + JSBridge.applinkReferrer
            );
        }
        currentInstance = this;
        // Must run before any content view is set, because Window.requestFeature fails once
        // content has been added.
        fitScreenSize();

        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        MetadataUtil.onCreate(this);
        ADUtil.getInstance().onCreate(this);
        FenlaVel.OnCreate(this);
        SplashDialog.ShowSplash(this);
        addEventListeners();

        // Runs before checkNetwork, so a stale cache is removed before the engine can start from
        // it.
        checkCacheStatus();

        checkNetwork(this);
    }

    public void initEngineWithStoragePermission() {

        // checkNetwork can run more than once (after the settings screen, or on every
        // onActivityResult with that code), so this guard keeps the engine single.
        if(mPlugin != null){
            return;
        }

        // does it have storage permssion?
        if(!FileHelper.verifyStoragePermissions(this)){
            // no, register to wait
            String type = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // The listener removes itself before starting the engine, so it fires only once. It is
            // triggered when onRequestPermissionsResult dispatches an event whose type is this
            // permission name.
            EventDispatcher.getInstance().addListener(
                    type,
                    new EventDispatcher.EventListener() {
                        @Override
                        public void handleEvent(String eventType, Object event) {
                            EventDispatcher.getInstance().removeListener(type, this);
                            initEngine();
                        }
                    }
            );
            return; // wait
        }
        initEngine();
    }

    private void fitScreenSize() {
        // 去除标题，全屏显示，并且让屏幕宽度超过刘海区域
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // On API 28 and above, short-edges mode lets the layout extend into the display cutout, on
        // top of the full-screen flags set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

            getWindow().setAttributes(lp);
        }
    }

    private void initEngine() {
        // 引擎初始化
        config config = eldetia.game.config.config.GetInstance();
        // The runtime proxy and the options must be set before game_plugin_init, because the
        // engine's view is only requested after init.
        RuntimeProxy runtime = new RuntimeProxy(this);
        mPlugin = new GameEngine(this);
        mPlugin.game_plugin_set_runtime_proxy(runtime);
        mPlugin.game_plugin_set_option("localize", config.getProperty("GameLocalize"));
        mPlugin.game_plugin_set_option("gameUrl", config.getProperty("GameURL"));
        mPlugin.game_plugin_init(3);
        setContentView(mPlugin.game_plugin_get_view());
    }

    /**
     * Returns true without checking when config.ini turns the check off. It returns false when
     * there is no ConnectivityManager or no connected active network.
     */
    public boolean isOpenNetwork(Context context) {
        if(!config.GetInstance().m_bCheckNetwork) {
            return true;
        }

        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connManager != null) {
            NetworkInfo info = connManager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
        return false;

    }

    /**
     * Yes opens the wireless settings for a result; on API 10 and below it targets the settings
     * component explicitly. No finishes the activity. Touches outside the dialog do not cancel it.
     */
    public void settingNetwork(final Context context, final int requestCode) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.network_error).setMessage(
                R.string.network_settings);
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            Intent intent = null;
            try {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                } else {
                    intent = new Intent();
                    ComponentName component = new ComponentName(
                            "com.android.settings",
                            "com.android.settings.WirelessSettings");
                    intent.setComponent(component);
                    intent.setAction("android.intent.action.VIEW");
                }
                ((Activity) context).startActivityForResult(intent,
                        requestCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        builder.setNegativeButton(R.string.no, (dialog, which) -> {
            dialog.cancel();
            ((Activity) context).finish();
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

    }

    public void checkNetwork(final Context context) {
        // config.ini is read again on every call, and it must be loaded before isOpenNetwork reads
        // m_bCheckNetwork.
        InputStream iniIn = getClass().getResourceAsStream("/assets/config.ini");
        config.GetInstance().init(iniIn);

        if (isOpenNetwork(context)) {
            // The version request runs off the UI thread, because Android does not allow network
            // access on the main thread.
            new Thread(this::checkResVersion).start();
        } else {
            settingNetwork(context, AR_CHECK_NETWORK);
        }
    }

    /**
     * Runs on a worker thread, so the engine start is posted back to the UI thread. An empty
     * ResVersion skips the request. A status other than 200 or an exception still leads to the
     * engine start.
     */
    public void checkResVersion(){
        config config = eldetia.game.config.config.GetInstance();
        String addrVer = config.getProperty("ResVersion", "");
        if(addrVer.isEmpty()){
            this.runOnUiThread(this::initEngineWithStoragePermission);
            return;
        }else{
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(addrVer);
                urlConnection =
                        (HttpURLConnection) url.openConnection();
                // Only the connect timeout is set, at 1000 ms.
                urlConnection.setConnectTimeout(1000);
                urlConnection.connect();
                BufferedReader bufferedReader =
                        new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                int nResponseCode = urlConnection.getResponseCode();
                if (nResponseCode == HttpURLConnection.HTTP_OK) {
                    String temp;
                    StringBuilder sResult = new StringBuilder();
                    // Lines are joined without separators, so a body of "12\n" is compared as
                    // "12".
                    while ((temp = bufferedReader.readLine()) != null) {
                        sResult.append(temp);
                    }
                    SharedPreferences sp =
                            getSharedPreferences("JLGame",
                                    Activity.MODE_PRIVATE);
                    // On the first run the stored value is "", so any non-empty response counts as
                    // a change and clears the cache.
                    String oldver = sp.getString("ResVersion", "");
                    String ver = sResult.toString();
                    if (!oldver.equals(ver)) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("ResVersion", ver);
                        editor.apply();
                        // Builds /data/data/<package name>/LayaCache, the same path that
                        // checkCacheStatus clears.
                        String cacheDirPath =
                                String.format("/%s/%s/%s/LayaCache","data",
                                        "data", getPackageName());
                        File file= new File(cacheDirPath);
                        FileHelper.deleteDir(file);
                    }
                }
                // initEngineWithStoragePermission creates views, so it is posted to the UI thread.
                this.runOnUiThread(this::initEngineWithStoragePermission);
            }catch(Exception e){
                e.printStackTrace();
                this.runOnUiThread(this::initEngineWithStoragePermission);
            }finally{
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }

    private void checkCacheStatus() {
        SharedPreferences sp = getSharedPreferences("JLGame", Context.MODE_PRIVATE);
        // Example: stored 41 and current 42 saves 42 and deletes the cache. Equal or lower codes
        // leave it alone, and a fresh install with a code above 0 also clears it.
        int oldBuildVer = sp.getInt("BuildVersion", 0);
        int buildVer = MetadataUtil.getVersionCode();
        if (oldBuildVer < buildVer) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("BuildVersion", buildVer);
            editor.apply();

            String cacheDirPath =
                    String.format("/%s/%s/%s/LayaCache","data",
                            "data", getPackageName());
            File file= new File(cacheDirPath);
            FileHelper.deleteDir(file);

        }
    }

    public void vibrate(long milliseconds) {
        // Does nothing on devices without a vibrator.
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(milliseconds);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        // Only request code 1 is forwarded. Each permission name becomes an event type, with its
        // grant result as the payload.
        if (requestCode == 1) {
            for(int i=0; i<permissions.length;i++) {
                int result = grantResults[i];
                String type = permissions[i];
                EventDispatcher.getInstance().notifyListenerEvents(type, result);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the settings screen runs the whole network check again. Every result,
        // this one included, is then passed to the engine's platform once the engine exists.
        if(requestCode == AR_CHECK_NETWORK){
            checkNetwork(this);
        }

        if(mPlugin != null){
            // The cast holds because initEngine only ever assigns a GameEngine.
            LayaConch5 engine = ((GameEngine)mPlugin).mLayaGameEngine;
            engine.m_pPlatform.onActivityResult(requestCode, resultCode, data);
        }
    }

    private final EventDispatcher.EventListener videoAdWillShow = (type, o) -> videoAdShowFlag = true;
    private final EventDispatcher.EventListener videoAdFailedToShow = (type, o) -> videoAdShowFlag = false;

    /**
     * Lets onPause tell a video ad apart from a real move to the background. onDestroy removes
     * these listeners again.
     */
    private void addEventListeners() {
        EventDispatcher.getInstance().addListener("VIDEO_AD_WILL_SHOW", videoAdWillShow);
        EventDispatcher.getInstance().addListener("VIDEO_AD_FAILED_TO_SHOW", videoAdFailedToShow);
    }

    /**
     * Finds this app's process by package name and treats any importance other than FOREGROUND as
     * background. It returns false if the process is not listed.
     */
    private boolean isBackground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(getPackageName())) {
                return appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping while the app stays in the foreground leaves no reload pending.
        if (!isBackground()) {
            enterBackgroundTimestamp = 0;
        } else {
            enterBackgroundTimestamp = System.currentTimeMillis();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 视频广告展示时，会触发onPause，所以这里判断是否需要暂停游戏
        if (mPlugin != null && !videoAdShowFlag) {
            mPlugin.game_plugin_onPause();
            JSBridge.onPause();
            videoAdShowFlag = false;
        }
        FenlaVel.OnPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPlugin != null) {
            mPlugin.game_plugin_onResume();
            JSBridge.onResume();
        }
        // check if we need refresh
        if (enterBackgroundTimestamp > 0) {
            if (System.currentTimeMillis() - enterBackgroundTimestamp >= RELOAD_INTERVAL) {
                Reboot.reboot(this, 1000);
            }
            enterBackgroundTimestamp = 0;
        }

        //Check 是否需要重新设置NavigationBar
        if(ProcessUtil.checkDeviceHasNavigationBar(this)){
            ProcessUtil.solveNavigationBar(getWindow());
        }

        // 重置
        videoAdShowFlag = false;

        FenlaVel.OnResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The engine is destroyed and its reference dropped before the listeners and helper
        // libraries are released.
        if (mPlugin != null) {
            mPlugin.game_plugin_onDestory();
            mPlugin = null;
        }
        EventDispatcher.getInstance().removeListener("VIDEO_AD_WILL_SHOW", videoAdWillShow);
        EventDispatcher.getInstance().removeListener("VIDEO_AD_FAILED_TO_SHOW", videoAdFailedToShow);
        MetadataUtil.onDestroy();
        ADUtil.getInstance().onDestroy();
        FenlaVel.OnDestroy();
        currentInstance = null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the navigation bar again each time the window regains focus.
        if(hasFocus && ProcessUtil.checkDeviceHasNavigationBar(this)){
            ProcessUtil.solveNavigationBar(getWindow());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
