// Stand-in for the engine's script bridge: it runs no script and logs each one it is handed.
package eldetia.game.browser;

import android.util.Log;

public class ConchJNI {
    public static void RunJS(String script) {
        Log.i("ConchJNI", script);
    }
}
