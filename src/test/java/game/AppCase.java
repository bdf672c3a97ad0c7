/*
 * Base for app tests. serve fills a path-to-body map that a single local HTTP server answers from.
 * launch and startApp build game.MainActivity through Robolectric, and waitFor pumps the main
 * looper until a condition holds. The scripts sent to the engine are read back from the log by
 * tag. Named statics of other app classes are reset by reflection before each test, and the server
 * is stopped after it.
 */
package game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Test helper: launches game.MainActivity as the phone does, serves this machine's review and
 * resource-version URLs, and clears what the app keeps in statics between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /**
     * Written by the test thread and read by the server thread, hence concurrent; a later serve
     * for the same path replaces its body.
     */
    protected final Map<String, String> served = new ConcurrentHashMap<>();
    /**
     * Every path asked for, in order, 404s included; a test compares its size to prove that no
     * request was made.
     */
    protected final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Created by a test's first serve and stopped after that test.
     */
    private HttpServer server;

    /**
     * Public, so a test can also call it mid-run; it resets fields by class name, so this base
     * needs no access to those classes' private members.
     */
    @Before
    public void clearStatics() throws Exception {
        set("eventdispatcher.EventDispatcher", "instance", null);
        set("game.SplashDialog", "currentInstance", null);
        set("fenlavel.UMengUtil", "instance", null);
        set("adutil.ADUtil", "instance", null);
        set("game.JSBridge", "applinkReferrer", "");
        set("game.JSBridge", "needGetIDFA", false);
        set("game.JSBridge", "isAllowStoragePermission", true);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * For static fields only, since the receiver passed is null.
     */
    static void set(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Serves body at path on the port that config.ini and review_scheme name; "" answers 204. */
    protected void serve(String path, String body) throws Exception {
        served.put(path, body);
        // A running server reads served on each request, so only the map needs updating.
        if (server != null) {
            return;
        }
        // Bound to the loopback address only, on the fixed port that the app's URLs use.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18734), 0);
        server.createContext("/", exchange -> {
            String p = exchange.getRequestURI().getPath();
            requests.add(p);
            byte[] out = served.getOrDefault(p, "").getBytes(StandardCharsets.UTF_8);
            // Served with a body gives 200; served but empty gives 204 with length -1, meaning no
            // body; not served gives 404, also with no body.
            exchange.sendResponseHeaders(served.containsKey(p) ? (out.length == 0 ? 204 : 200) : 404, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    static Intent launcherIntent(String applink) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), "game.MainActivity");
        // An empty applink gives a plain launch; otherwise the link goes in the al_applink_data
        // bundle under target_url.
        if (!applink.isEmpty()) {
            Bundle data = new Bundle();
            data.putString("target_url", applink);
            intent.putExtra("al_applink_data", data);
        }
        return intent;
    }

    protected MainActivity launch(Intent intent) {
        // setup() drives the activity through create, start and resume until it is visible, before
        // returning.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Launches with storage allowed and waits until the engine's view is the content. */
    protected MainActivity startApp() {
        // Granted before the launch, so the activity's first check already finds it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        launch(launcherIntent(""));
        waitFor(this::engineShown);
        return activity;
    }

    protected eldetia.game.Market.GameEngine engine() throws Exception {
        // mPlugin is private, so it is read by reflection and cast to the engine type.
        Field plugin = MainActivity.class.getDeclaredField("mPlugin");
        plugin.setAccessible(true);
        return (eldetia.game.Market.GameEngine) plugin.get(activity);
    }

    protected boolean engineShown() {
        return shadowOf(activity).getContentView() != null;
    }

    /** Runs the main looper, with background threads, until cond holds; fails after 10 s. */
    static void waitFor(BooleanSupplier cond) {
        // 1000 rounds with a 10 ms sleep give the 10 s limit; idling each round runs whatever
        // background threads posted to the main looper.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checks once more, so a condition that became true during the last sleep still passes.
        assertTrue("timed out", cond.getAsBoolean());
    }

    /** The scripts that the engine received, in order. */
    static List<String> scripts() {
        return logs("ConchJNI");
    }

    static List<String> logs(String tag) {
        // Keeps only the messages, in log order, for the given tag.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    static String lastScript() {
        List<String> all = scripts();
        // Throws IndexOutOfBoundsException when no script has been logged yet.
        return all.get(all.size() - 1);
    }

    static boolean ran(String part) {
        return scripts().stream().anyMatch(s -> s.contains(part));
    }
}
