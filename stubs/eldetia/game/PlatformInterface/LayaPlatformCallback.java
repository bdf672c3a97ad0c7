// Stand-in for the engine's platform callbacks: each becomes a script call.
package eldetia.game.PlatformInterface;

import org.json.JSONObject;

import eldetia.game.browser.ConchJNI;

public class LayaPlatformCallback {
    private static final LayaPlatformCallback instance = new LayaPlatformCallback();

    public static LayaPlatformCallback GetInstance() {
        return instance;
    }

    private void call(String name, Object value) {
        ConchJNI.RunJS(String.format("window.%s(%s);", name, JSONObject.quote(String.valueOf(value))));
    }

    public void LP_InitCallback(int result) {
        call("LP_InitCallback", result);
    }

    public void LP_LoginCallback(String json) {
        call("LP_LoginCallback", json);
    }

    public void LP_onLogoutCallback(String result) {
        call("LP_onLogoutCallback", result);
    }
}
