/*
 * Each test starts the app through AppCase, calls JSBridge's static methods as the script would,
 * and checks the effect. The effect is read from the scripts sent back, from shadowed Android
 * services, or from view state. Two shadows replace ADUtil's preload calls with a record and
 * capture the VideoView that gets a path. Timed behavior is driven by advancing the main looper's
 * clock with idle, so delays are checked within the given steps.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.VideoView;

import adutil.ADUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVideoView;

/** What the game's script calls on game.JSBridge once game.MainActivity runs. */
@Config(shadows = {BridgeTest.Preloads.class, BridgeTest.LastVideo.class})
public class BridgeTest extends AppCase {

    /** Keeps the lists that ADUtil is handed to preload. */
    @Implements(ADUtil.class)
    public static class Preloads {
        /**
         * Static because Robolectric creates shadow instances itself; the test clears it before
         * use.
         */
        static final List<String> lists = new ArrayList<>();

        /**
         * Replaces the real preload; each record names the kind and the ids in the order given.
         */
        @Implementation
        public void preloadRewardedAd(String[] ids) {
            lists.add("rewarded" + Arrays.toString(ids));
        }

        @Implementation
        public void preloadInterstitialAd(String[] ids) {
            lists.add("interstitial" + Arrays.toString(ids));
        }
    }

    /** Keeps the last VideoView given a path. */
    @Implements(VideoView.class)
    public static class LastVideo extends ShadowVideoView {
        /**
         * Kept so the test can reach the view after the bridge has set its path.
         */
        static VideoView last;
        @RealObject
        VideoView video;

        @Implementation
        @Override
        protected void setVideoPath(String path) {
            last = video;
            // Super still records the path for getVideoPath.
            super.setVideoPath(path);
        }
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock and runs each task due by then; idle(0) runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void initCompletedPublishesGlobalsAndAnimatesTheLoadingText() {
        startApp();
        SplashDialog.currentSplash().showSplash();
        JSBridge.onLayaInitCompleted();
        // The globals come in one script, in this order, with an empty ApplinkReferrer for a plain
        // launch.
        assertTrue(ran("window.GameRuntimeVersionName = \"0.0.34\";window.GameRuntimeVersionCode = \"36\";"
                + "window.NativeProductFlavor = \"XIAOMI\";window.ApplinkReferrer = \"\";"));
        TextView tips = SplashDialog.currentSplash().findViewById(com.galrilio.pyld.R.id.tipsView);
        // The first dot appears at 1500 ms, then one more every 300 ms, wrapping from three dots
        // back to one.
        idle(1500);
        assertEquals("Loading.", tips.getText().toString());
        idle(300);
        assertEquals("Loading..", tips.getText().toString());
        idle(300);
        assertEquals("Loading...", tips.getText().toString());
        idle(300);
        assertEquals("Loading.", tips.getText().toString());
    }

    @Test
    public void hideSplashWaitsOneAndAHalfSecondsAndBackIsSwallowed() {
        startApp();
        SplashDialog splash = SplashDialog.currentSplash();
        // The splash consumes the back key.
        assertTrue(splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        splash.showSplash();
        JSBridge.hideSplash();
        // At 1300 ms the splash still shows; by 1600 ms it is gone and no current splash remains,
        // so the delay ends between the two.
        idle(1300);
        assertTrue(splash.isShowing());
        idle(300);
        assertFalse(splash.isShowing());
        assertNull(SplashDialog.currentSplash());
    }

    @Test
    public void reviewStatusFollowsTheServer() throws Exception {
        startApp();
        JSBridge.onLayaInitStart();
        // Before any /review.json is served, the flag is false and an error message global is set;
        // the load URL ends the script.
        assertTrue(lastScript().startsWith("window._isInReview = false;window.LayaInitErrorMsg = \""));
        assertTrue(lastScript().endsWith("window.loadConchUrl(\"http://127.0.0.1:18734/index.js\");"));
        // Each row gives a body to serve and the review flag expected after onLayaInitStart; a
        // body that is not JSON gives false.
        String[][] cases = {
                {"{\"android\":{\"reviewVersion\":\"0.0.34\",\"enabled\":true}}", "true"},
                {"{\"android\":{\"reviewVersion\":\"0.0.33\",\"enabled\":false}}", "true"},
                {"not json", "false"},
                {"{\"android\":{\"reviewVersion\":\"0.0.x\",\"enabled\":true}}", "true"},
                {"{\"android\":{\"reviewVersion\":\"0.0.34\",\"enabled\":false}}", "false"},
        };
        for (String[] c : cases) {
            serve("/review.json", c[0]);
            JSBridge.onLayaInitStart();
            // The body is the assertion message, so a failing row names itself.
            assertTrue(c[0], lastScript().startsWith("window._isInReview = " + c[1] + ";"));
            assertTrue(lastScript().contains("window.loadConchUrl(\"http://127.0.0.1:18734/index.js\");"));
        }
        // The served review version is kept in local storage.
        assertEquals("0.0.34", JSBridge.GetLocalStorage("last_review_version"));
        // A further call asks the server nothing and reports false.
        int asked = requests.size();
        JSBridge.onLayaInitStart();
        assertEquals(asked, requests.size());
        assertTrue(lastScript().startsWith("window._isInReview = false;"));
    }

    @Test
    public void playerIdIsMadeOnceAndKeptInStorageAndFile() throws Exception {
        startApp();
        // The id starts with an-, is sent to the script as a GetIDFA callback, and is written both
        // to local storage and to an external-storage file named after the same key.
        String id = JSBridge.GetIDFA();
        assertTrue(id.startsWith("an-"));
        assertTrue(lastScript().contains("\"GetIDFA\", \"" + id + "\""));
        assertEquals(id, JSBridge.GetLocalStorage("JL_GAME.idfa"));
        File file = new File(Environment.getExternalStorageDirectory(), "JL_GAME.idfa");
        assertEquals(id, new String(Files.readAllBytes(file.toPath())));
        assertEquals(id, JSBridge.GetIDFA());
        JSBridge.ClearLocalStorage();
        // Clearing local storage keeps the same id.
        assertEquals(id, JSBridge.GetIDFA());
    }

    @Test
    public void playerIdWaitsForTheStoragePermission() throws Exception {
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            // Resets statics and relaunches for each result, without granting the permission
            // first.
            clearStatics();
            launch(launcherIntent(""));
            int before = scripts().size();
            // Before the permission result arrives, the bridge returns null.
            assertNull(JSBridge.GetIDFA());
            if (result == PackageManager.PERMISSION_GRANTED) {
                // Granted on the shadow only in the granted round, so a later permission check
                // agrees with the result passed.
                shadowOf(activity.getApplication()).grantPermissions(STORAGE);
            }
            // Request code 1 is the one FileHelper.verifyStoragePermissions uses; both a denial
            // and a grant are expected to send an an- id to the script.
            activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{result});
            assertTrue(scripts().subList(before, scripts().size()).stream().anyMatch(s -> s.contains("\"GetIDFA\", \"an-")));
        }
    }

    @Test
    public void localStorageKeepsValues() {
        startApp();
        // Missing and removed keys read as empty text, not null.
        assertEquals("", JSBridge.GetLocalStorage("missing"));
        JSBridge.SetLocalStorage("a", "1");
        JSBridge.SetLocalStorage("b", "2");
        assertEquals("1", JSBridge.GetLocalStorage("a"));
        JSBridge.RemoveLocalStorage("a");
        assertEquals("", JSBridge.GetLocalStorage("a"));
        assertEquals("2", JSBridge.GetLocalStorage("b"));
        JSBridge.ClearLocalStorage();
        assertEquals("", JSBridge.GetLocalStorage("b"));
    }

    private void handles(Intent intent, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        // Package and name are enough for the shadowed package manager to resolve the intent to
        // this entry.
        info.activityInfo.name = pkg + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** The intent inside the chooser that was started last, or null. */
    private Intent chosen() {
        // getNextStartedActivity removes the intent it returns, so each call sees only what was
        // started since the previous one.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void appStoreOpensTheMarketOrFallsBackToTheBrowser() {
        startApp();
        String play = "https://play.google.com/store/apps/details?id=com.foo";
        JSBridge.OpenAppStore(play);
        // Nothing resolves yet, so no chooser is started.
        assertNull(chosen());
        handles(view(play), "browser");
        JSBridge.OpenAppStore(play);
        // With only a browser, the store link opens as given.
        assertEquals(play, chosen().getDataString());

        handles(view("market://details?id=com.foo").setPackage("com.android.vending"), "com.android.vending");
        JSBridge.OpenAppStore(play);
        Intent market = chosen();
        assertEquals("market://details?id=com.foo", market.getDataString());
        assertEquals("com.android.vending", market.getPackage());

        handles(view("market://details?id=com.foo"), "store");
        // A link from another host with an id param, while a market handler without a package
        // exists, gives an intent with no package set.
        JSBridge.OpenAppStore("https://store.test/app?id=com.foo");
        assertNull(chosen().getPackage());

        handles(view("market://details?id=com.example.pyld.mi").setPackage("com.android.vending"), "com.android.vending");
        // An empty link still opens the market page of a fixed id.
        JSBridge.OpenAppStore("");
        assertEquals("market://details?id=com.example.pyld.mi", chosen().getDataString());
    }

    @Test
    public void browserAndEmailOpenOnlyWhatIsHandled() {
        startApp();
        JSBridge.OpenBrowser("https://site.test/");
        JSBridge.OpenEmail("mailto:a@site.test");
        // Neither is started while nothing handles it.
        assertNull(chosen());
        handles(view("https://site.test/"), "browser");
        handles(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:a@site.test")), "mail");
        JSBridge.OpenBrowser("https://site.test/");
        assertEquals("https://site.test/", chosen().getDataString());
        JSBridge.OpenEmail("mailto:a@site.test");
        assertEquals(Intent.ACTION_SENDTO, chosen().getAction());
    }

    @Test
    public void adsLoadThroughTheSdkAndCallBack() {
        startApp();
        JSBridge.LoadRewardAd("ad1|reward");
        // The callback for a valid code arrives only after the looper runs; an empty code answers
        // 0 at once, without idling.
        idle(0);
        assertTrue(lastScript().endsWith("\"LoadRewardAd\", \"1\");"));
        JSBridge.LoadInterstitialAd("ad2");
        idle(0);
        assertTrue(lastScript().endsWith("\"LoadInterstitialAd\", \"1\");"));
        JSBridge.LoadRewardAd("");
        assertTrue(lastScript().endsWith("\"LoadRewardAd\", \"0\");"));
        JSBridge.LoadInterstitialAd("");
        assertTrue(lastScript().endsWith("\"LoadInterstitialAd\", \"0\");"));
        // A code that is empty before the bar ends in 0 after the looper runs.
        JSBridge.LoadRewardAd("|reward");
        idle(0);
        assertTrue(lastScript().endsWith("\"LoadRewardAd\", \"0\");"));
        // After ADUtil.onCreate is called again, a valid interstitial code answers 0 at once.
        ADUtil.getInstance().onCreate(activity.getApplication());
        JSBridge.LoadInterstitialAd("ad2");
        assertTrue(lastScript().endsWith("\"LoadInterstitialAd\", \"0\");"));
    }

    @Test
    public void preloadVibrateVideoAndQuit() {
        startApp();
        Preloads.lists.clear();
        JSBridge.OnPreLoadRes("{\"adCodes\":[\"r1\",\"r2\"]}");
        // Without adInterstitialCodes nothing is preloaded, not even the rewarded list.
        assertTrue(Preloads.lists.isEmpty());
        JSBridge.OnPreLoadRes("{\"adCodes\":[\"r1\",\"r2\"],\"adInterstitialCodes\":[\"i1\"]}");
        // With both lists, the rewarded list is preloaded before the interstitial one.
        assertEquals(Arrays.asList("rewarded[r1, r2]", "interstitial[i1]"), Preloads.lists);

        Vibrator vibrator = (Vibrator) activity.getSystemService(android.content.Context.VIBRATOR_SERVICE);
        JSBridge.Vibrate("Short");
        // Short matches despite its capital letter and vibrates 50 ms; long vibrates 400 ms, and
        // after medium the recorded duration is still 400.
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
        JSBridge.Vibrate("long");
        assertEquals(400, shadowOf(vibrator).getMilliseconds());
        JSBridge.Vibrate("medium");
        assertEquals(400, shadowOf(vibrator).getMilliseconds());

        JSBridge.PlayVedio("/sdcard/intro.mp4", 1, 2, 3, 4);
        idle(0);
        // The view is attached only after the posted work runs.
        assertTrue(LastVideo.last.isAttachedToWindow());
        shadowOf(LastVideo.last).getOnCompletionListener().onCompletion(null);
        // Completion detaches the view.
        assertNull(LastVideo.last.getParent());
        assertEquals("/sdcard/intro.mp4", shadowOf(LastVideo.last).getVideoPath());
        // Of the last four arguments, the third becomes the view's right padding.
        assertEquals(3, LastVideo.last.getPaddingRight());

        JSBridge.quit();
        // quit ends the process; the shadow records the kill instead of stopping the test.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
