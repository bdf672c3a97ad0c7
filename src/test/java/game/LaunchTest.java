/*
 * Drives game.MainActivity under Robolectric through launch, the version checks that keep or clear
 * the resource cache, the storage permission, the no-network dialog, lifecycle callbacks, a long
 * absence and immersive mode. Each test starts the app with startApp or launch. It then checks the
 * outcome through the engine's view, the script strings the engine ran, lines logged under SDK
 * tags, the "JLGame" preferences, files under CACHE and the shadowed alarm and process state.
 * Tests that start the app twice first take the activity through pause, stop and destroy, so each
 * start runs its checks again on a fresh activity.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eldetia.game.PlatformInterface.LayaPlatformInterface;
import eldetia.game.conch.LayaConch5;
import eldetia.game.config.config;
import eventdispatcher.EventDispatcher;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;

/** Launch, network, permission and lifecycle of game.MainActivity. */
public class LaunchTest extends AppCase {
    /**
     * The resource cache directory: a test fills it before a start, and after the start the
     * directory still existing means the cache was kept, while its absence means it was cleared.
     */
    static final File CACHE = new File("/data/data/com.example.pyld.mi/LayaCache");

    /**
     * The preferences file whose BuildVersion and ResVersion values the tests seed before a start
     * and read back after it.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("JLGame", Context.MODE_PRIVATE);
    }

    /**
     * Creates the directory if needed and puts an empty res.bin in it, asserting both. A later
     * assertFalse(CACHE.exists()) therefore proves that a directory with content was removed, not
     * that it was never made.
     */
    private static void fillCache() throws Exception {
        assertTrue(CACHE.isDirectory() || CACHE.mkdirs());
        File file = new File(CACHE, "res.bin");
        file.createNewFile();
        assertTrue(file.isFile());
    }

    /**
     * Counts the GameEngine log lines that begin with "engine starting", so a test can prove a
     * repeated trigger did not start the engine a second time.
     */
    private int engineStarts() {
        return (int) logs("GameEngine").stream().filter(l -> l.startsWith("engine starting")).count();
    }

    @Test
    public void launchShowsTheEngineAndLoadsTheGameUrl() throws Exception {
        startApp();
        // The activity's content view must be the engine plugin's own view.
        assertEquals(engine().game_plugin_get_view(), shadowOf(activity).getContentView());
        JSBridge.onLayaInitStart();
        String url = config.GetInstance().getProperty("GameURL");
        // GameURL from the config must point at the loopback host, and init start must hand it,
        // quoted, to window.loadConchUrl.
        assertTrue(url.startsWith("http://127.0.0.1"));
        assertTrue(ran("window.loadConchUrl(\"" + url + "\");"));
    }

    @Test
    public void appLinkReferrerReachesTheScript() {
        // The referrer query value "abc" reaches the script as window.ApplinkReferrer once init
        // completes.
        launch(launcherIntent("https://link.test/open?referrer=abc"));
        JSBridge.onLayaInitCompleted();
        assertTrue(ran("window.ApplinkReferrer = \"abc\";"));
        // A later link without a referrer must reset the field to the empty string rather than
        // keep "abc" from the previous launch.
        launch(launcherIntent("https://link.test/open"));
        assertEquals("", JSBridge.applinkReferrer);
    }

    @Test
    public void onlyARisingVersionCodeClearsTheCache() throws Exception {
        // Stored 36 keeps the cache and stored 35 clears it, and the stored value then reads 36.
        // So the asserts tie the running build's version code to 36, and only a stored value below
        // it clears the cache.
        fillCache();
        prefs().edit().putInt("BuildVersion", 36).commit();
        startApp();
        assertTrue(CACHE.exists());
        // The first activity is destroyed so the second startApp runs the version check again on a
        // fresh launch.
        controller.pause().stop().destroy();
        prefs().edit().putInt("BuildVersion", 35).commit();
        startApp();
        assertFalse(CACHE.exists());
        assertEquals(36, prefs().getInt("BuildVersion", 0));
    }

    @Test
    public void resVersionChangeClearsTheCache() throws Exception {
        // BuildVersion is set to 36 so that only the resource version decides whether the cache is
        // cleared.
        prefs().edit().putInt("BuildVersion", 36).commit();
        serve("/resversion.txt", "v1");
        fillCache();
        startApp();
        // On the first start nothing is stored, so the fetched "v1" differs from the default "".
        // It is saved and the cache is cleared.
        assertEquals("v1", prefs().getString("ResVersion", ""));
        assertFalse(CACHE.exists());
        fillCache();
        controller.pause().stop().destroy();
        // The same "v1" is served again, so this start must keep the refilled cache.
        startApp();
        assertTrue(CACHE.exists());
        controller.pause().stop().destroy();
        serve("/resversion.txt", "v2");
        startApp();
        assertFalse(CACHE.exists());
        // Three starts gave three requests, so every start fetches resversion.txt once.
        assertEquals(3, requests.size());
        controller.pause().stop().destroy();
        // This start, with an empty served body, has no assertion; it only has to complete without
        // throwing.
        serve("/resversion.txt", "");
        startApp();
    }

    @Test
    public void emptyResVersionStartsTheEngineWithoutARequest() throws Exception {
        serve("/resversion.txt", "v1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // With no active network the launch stops before the engine, even though storage is
        // granted. The engine can then only appear through the direct checkResVersion call below.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch(launcherIntent(""));
        assertFalse(engineShown());
        // The config is reloaded with an empty ResVersion. checkResVersion must then show the
        // engine without fetching anything, even though "v1" is being served.
        config.GetInstance().init(new ByteArrayInputStream("ResVersion=\nGameURL=g\nPlatformClassName=eldetia.game.Market.MarketJoyLuck"
                .getBytes(StandardCharsets.UTF_8)));
        activity.checkResVersion();
        assertTrue(engineShown());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void storagePermissionResultStartsTheEngineOnce() {
        launch(launcherIntent(""));
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // The storage permission is asked with request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(engineShown());
        String[] storage = {STORAGE};
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // A result for request code 2 is ignored; only code 1 starts the engine.
        activity.onRequestPermissionsResult(2, storage, granted);
        assertFalse(engineShown());
        activity.onRequestPermissionsResult(1, storage, granted);
        assertTrue(engineShown());
        // A second code 1 result must not start the engine again: engineStarts stays at 1.
        activity.onRequestPermissionsResult(1, storage, granted);
        assertEquals(1, engineStarts());
    }

    @Test
    public void noNetworkAsksForTheSettings() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        launch(launcherIntent(""));
        // With no network and storage granted, the launch shows a dialog that cannot be dismissed
        // by touching outside it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(com.galrilio.pyld.R.string.network_error), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(com.galrilio.pyld.R.string.network_settings), shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        // The positive button opens the wireless settings for a result under AR_CHECK_NETWORK.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.AR_CHECK_NETWORK, asked.requestCode);
        Intent settings = asked.intent;
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());
        // The network is restored before the settings result returns, so the network check passes
        // on its return and the engine is shown.
        shadowOf(cm).setActiveNetworkInfo(connected);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        waitFor(this::engineShown);

        List<Object> results = new ArrayList<>();
        LayaConch5 conch = engine().mLayaGameEngine;
        // Swaps the engine's platform for a proxy that records the request code of each
        // onActivityResult it receives. Every proxied call returns null, which only suits methods
        // that return void or an object; a method returning a primitive would throw on unboxing.
        conch.m_pPlatform = (LayaPlatformInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LayaPlatformInterface.class}, (p, m, args) -> {
                    if (m.getName().equals("onActivityResult")) {
                        results.add(args[0]);
                    }
                    return null;
                });
        // A request code the activity does not handle itself (5 here) is passed on to the platform
        // exactly once.
        shadowOf(activity).callOnActivityResult(5, Activity.RESULT_OK, null);
        assertEquals(1, results.size());

        shadowOf(cm).setActiveNetworkInfo(null);
        launch(launcherIntent(""));
        // The negative button of a new no-network dialog finishes the activity instead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeReachEngineScriptAndAnalytics() {
        startApp();
        controller.pause();
        assertTrue(logs("GameEngine").contains("onPause"));
        assertTrue(ran("OnNativePause()"));
        // A pause reaches the engine, the script's OnNativePause() and the analytics agent.
        assertTrue(logs("UMGameAgent").contains("onPause"));
        controller.resume();
        assertTrue(logs("GameEngine").contains("onResume"));
        assertTrue(ran("OnNativeResume()"));
        // Once VIDEO_AD_WILL_SHOW has been dispatched, the next pause is not passed to the engine,
        // so "onPause" is still logged only once.
        EventDispatcher.getInstance().notifyListenerEvents("VIDEO_AD_WILL_SHOW", null);
        controller.pause();
        assertEquals(1, Collections.frequency(logs("GameEngine"), "onPause"));
    }

    /** Goes to the background and comes back as if away for that long. */
    private void backgroundFor(Duration away) throws Exception {
        controller.pause().stop();
        // Reads the private timestamp the activity sets when stopping; a rename of that field
        // makes this throw NoSuchFieldException.
        java.lang.reflect.Field since = MainActivity.class.getDeclaredField("enterBackgroundTimestamp");
        since.setAccessible(true);
        assertTrue(since.getLong(activity) > 0);
        // Moving the timestamp back by the given duration makes the restart see that much time
        // away. For example, 15 minutes shifts it back by 900000 ms.
        since.setLong(activity, since.getLong(activity) - away.toMillis());
        controller.restart().resume();
    }

    @Test
    public void aLongAbsenceRebootsTheApp() throws Exception {
        startApp();
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), android.os.Process.myPid(), null);
        // The process is reported as cached, the importance this test gives it for a long absence.
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // 13 min 59 s away stays below the limit, so no alarm is set and the app keeps running.
        backgroundFor(Duration.ofMinutes(14).minusSeconds(1));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        long now = android.os.SystemClock.elapsedRealtime();
        backgroundFor(Duration.ofMinutes(15));
        // 15 min away schedules a restart alarm 1000 ms after the time read just before, and kills
        // the process.
        assertEquals(now + 1000, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void destroyTearsDownEnginePlatformAndAnalytics() {
        startApp();
        controller.pause().stop().destroy();
        assertTrue(logs("GameEngine").contains("onDestroy"));
        assertTrue(logs("MiCommplatform").contains("onMainActivityDestory"));
        assertTrue(logs("UMGameAgent").contains("onProfileSignOff"));
        // After destroy, no current activity is left.
        assertNull(MainActivity.currentActivity());
    }

    @Test
    public void processNameAndNavigationBar() {
        startApp();
        assertEquals(activity.getPackageName(), ProcessUtil.getProcessName(activity));
        // With qemu.hw.mainkeys set to "0", gaining focus sets the hide-navigation and
        // immersive-sticky flags. A resume sets them again after they have been cleared.
        ShadowSystemProperties.override("qemu.hw.mainkeys", "0");
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
        decor.setSystemUiVisibility(0);
        controller.pause().resume();
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
        // With the property set to "1", gaining focus leaves the visibility flags at 0.
        ShadowSystemProperties.override("qemu.hw.mainkeys", "1");
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(0, decor.getSystemUiVisibility());
    }
}
