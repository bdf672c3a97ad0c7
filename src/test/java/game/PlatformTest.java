/*
 * Tests the application start, the sign-in platform the engine builds from its config, the login
 * and logout flow, and the analytics that the manifest keys turn on. Results are read from lines
 * logged under SDK tags and from the script strings the engine ran. Each test that needs the
 * engine calls startApp first, and platform() reads the platform from that started engine.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import app.MainApplication;

import com.umeng.commonsdk.UMConfigure;

import eldetia.game.Market.MarketJoyLuck;
import eldetia.game.PlatformInterface.LayaPlatformInterface;

import fenlavel.FenlaVel;
import fenlavel.UMengUtil;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import xiaomi.Xiaomi;

/** App start, the sign-in platform and analytics. */
public class PlatformTest extends AppCase {
    /**
     * Valid only after startApp, since it reads the platform from the started engine.
     */
    private LayaPlatformInterface platform() throws Exception {
        return engine().mLayaGameEngine.m_pPlatform;
    }

    @Test
    public void appStartInitsTheSignInSdk() {
        // The flag is reset before onCreate is called directly, so the assertion proves that this
        // call set it.
        MainApplication.miSplashEnd = false;
        ((MainApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertTrue(MainApplication.miSplashEnd);
        // The sign-in SDK must be initialised with the app id held in MainApplication.appInfo.
        assertTrue(logs("MiCommplatform").contains("Init appId=" + MainApplication.appInfo.getAppId()));
    }

    @Test
    public void theEngineCreatesTheConfiguredPlatform() throws Exception {
        startApp();
        assertTrue(platform() instanceof MarketJoyLuck);
        // Creating the platform reports "0" to the script's init callback.
        assertTrue(ran("window.LP_InitCallback(\"0\");"));
    }

    @Test
    public void loginSendsTheAccountAndLogoutAndDestroyReachTheSdk() throws Exception {
        startApp();
        platform().LP_Login("xiaomi");
        String script = lastScript();
        assertTrue(script.startsWith("window.LP_LoginCallback("));
        // Cuts off the call prefix and the two trailing characters ");". What remains is a quoted
        // JSON string. Wrapping it in an array lets JSONArray unquote it into the login JSON
        // itself, so "\"{...}\"" becomes {...}.
        String arg = script.substring("window.LP_LoginCallback(".length(), script.length() - 2);
        JSONObject login = new JSONObject(new JSONArray("[" + arg + "]").getString(0));
        assertEquals("xiaomi", login.getString("sdk"));
        assertEquals("getUserInfo", login.getString("event"));
        JSONObject result = login.getJSONObject("result");
        assertFalse(result.getString("id").isEmpty());
        assertFalse(result.getString("sessionId").isEmpty());
        assertFalse(result.getString("name").isEmpty());

        // The script count is taken before the calls below.
        int sent = scripts().size();
        platform().LP_Login("qq");
        new Xiaomi().finishLoginProcess(-102, null);
        new Xiaomi().finishLoginProcess(-18006, null);
        // A login for another sdk name, and login results -102 and -18006, must send no script.
        assertEquals(sent, scripts().size());

        platform().LP_Logout("any");
        // Logout answers "success" whatever argument it is given.
        assertEquals("window.LP_onLogoutCallback(\"success\");", lastScript());
        platform().LP_onDestroy();
        assertTrue(logs("MiCommplatform").contains("onMainActivityDestory"));
    }

    @Test
    public void xiaomiInitReadsItsKeysFromTheManifest() {
        startApp();
        new Xiaomi().init();
        // The ids come from the manifest's meta-data, here the local test values.
        assertEquals("local-xiaomi-app-id", Xiaomi.appInfo.getAppId());
        assertEquals("local-xiaomi-appkey", Xiaomi.appInfo.getAppKey());
        assertTrue(Xiaomi.miSplashEnd);
    }

    @Test
    public void analyticsStartFromTheManifestKeys() {
        startApp();
        assertTrue(UMengUtil.getInstance().getIsEnabled());
        // The analytics SDK initialises asynchronously, so the test waits for its init status.
        waitFor(UMConfigure::getInitStatus);
        new FenlaVel().enabledTrackingSDK("UMeng");
        // Once analytics are on, asking for "UMeng" answers "1" to the script through
        // onJavaCallback.
        assertEquals("window.onJavaCallback(\"fenlavel.FenlaVel\", \"enabledTrackingSDK\", \"1\");", lastScript());
    }

    @Test
    public void analyticsStayOffWithoutTheirKeys() throws Exception {
        // Each pass removes one key and puts it back at the end, so each start is missing exactly
        // one key. Statics and logs are reset first so the earlier pass leaves nothing behind.
        for (String key : new String[]{"umeng_appkey", "umeng_channel"}) {
            clearStatics();
            ShadowLog.clear();
            Bundle meta = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .getInternalMutablePackageInfo("com.example.pyld.mi").applicationInfo.metaData;
            String value = meta.getString(key);
            meta.remove(key);
            startApp();
            new FenlaVel().trackingEvent("event", "click", "button");
            controller.pause();
            assertFalse(UMengUtil.getInstance().getIsEnabled());
            // With either key missing, analytics stay off: neither the event nor the pause reaches
            // the game agent.
            assertEquals(Collections.emptyList(), logs("UMGameAgent"));
            meta.putString(key, value);
        }
    }

    @Test
    public void trackingEventsReachTheGameAgent() {
        startApp();
        ShadowLog.clear();
        FenlaVel f = new FenlaVel();
        // An empty provider signs in with the user id alone; a non-empty provider is passed first.
        f.trackingEvent("login", "u1", "");
        f.trackingEvent("login", "u2", "google");
        for (String type : new String[]{"start", "finish", "fail", "skip"}) {
            // "start", "finish" and "fail" map to level calls, while "skip" produces nothing.
            f.trackingEvent("level", "L1", type);
        }
        for (String level : new String[]{"7", "abc", "-2"}) {
            // Only "7" becomes a player level; "abc" and "-2" are dropped.
            f.trackingEvent("playerLevel", level, "");
        }
        f.trackingEvent("event", "click", "button");
        // Only the object under the "UMeng" key is sent, matched regardless of case ("umeng" too),
        // and other keys are ignored. Maps are expected with their keys sorted.
        f.trackingEvent("customEvent", "buy", "{\"UMeng\":{\"stage\":\"3\"}}");
        f.trackingEvent("customEvent", "gift", "{\"other\":{\"x\":\"1\"},\"umeng\":{\"a\":\"b\"}}");
        f.trackingEvent("unknown", "x", "y");
        // A closed rewarded ad with false gives isFinished=0, while a loaded interstitial gives
        // isFinished=1. Both are counted as "<kind>_<state>_count" events.
        FenlaVel.OnRewardedAdClosed("mimo", "ad1", false);
        FenlaVel.OnInterstitialAdLoaded("mimo", "ad2");
        FenlaVel.OnPageStart("Shop");
        assertEquals(Arrays.asList("onProfileSignIn u1", "onProfileSignIn google u2",
                "startLevel L1", "finishLevel L1", "failLevel L1", "setPlayerLevel 7",
                "onEvent click button", "onEvent buy {stage=3}", "onEvent gift {a=b}",
                "onEvent rewardedAd_closed_count {adChannel=mimo, adId=ad1, isFinished=0}",
                "onEvent interstitialAd_loaded_count {adChannel=mimo, adId=ad2, isFinished=1}",
                "onPageStart Shop"), logs("UMGameAgent"));
    }
}
