package game;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import org.junit.Test;

/**
 * The start: plays the phone's part in launching the app under Robolectric and prints what the app
 * does. Run by the README's start command, optionally with -Dapplink=URL.
 */
public class Phone extends AppCase {

    @Test
    public void launchAsThePhoneDoes() {
        launch(launcherIntent(System.getProperty("applink", "")));
        say("splash showing: " + SplashDialog.currentSplash().isShowing());
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        say("storage permission asked; the user allows it");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(this::engineShown);
        say("engine view shown");
        JSBridge.onLayaInitStart();
        JSBridge.onLayaInitCompleted();
        JSBridge.hideSplash();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        say("splash dismissed: " + (SplashDialog.currentSplash() == null));
    }

    private static void say(String line) {
        System.out.println("[phone] " + line);
    }
}
