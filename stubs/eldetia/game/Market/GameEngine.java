// Stand-in for the game engine's plug-in: it runs no script. It keeps its options, starts the
// LayaConch5 stand-in and shows a plain coloured view.
package eldetia.game.Market;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import eldetia.game.IMarket.IPlugin;
import eldetia.game.IMarket.IPluginRuntimeProxy;
import eldetia.game.conch.LayaConch5;

public class GameEngine implements IPlugin {
    private static final String TAG = "GameEngine";

    private final Activity mActivity;
    private final Map<String, String> mOptions = new HashMap<>();
    private IPluginRuntimeProxy mProxy;
    private View mView;
    public LayaConch5 mLayaGameEngine;

    public GameEngine(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void game_plugin_set_runtime_proxy(IPluginRuntimeProxy proxy) {
        mProxy = proxy;
    }

    @Override
    public void game_plugin_set_option(String key, String value) {
        mOptions.put(key, value);
    }

    @Override
    public void game_plugin_init(int threadMode) {
        Log.i(TAG, "engine starting: gameUrl=" + mOptions.get("gameUrl") + " localize=" + mOptions.get("localize")
                + " cache=" + (mProxy == null ? null : mProxy.laya_get_value("CacheDir")));
        mLayaGameEngine = new LayaConch5(mActivity);
        mLayaGameEngine.start();
        mView = new View(mActivity);
        mView.setBackgroundColor(Color.rgb(0x20, 0x60, 0x40));
    }

    @Override
    public View game_plugin_get_view() {
        return mView;
    }

    @Override
    public void game_plugin_onPause() {
        Log.i(TAG, "onPause");
        mLayaGameEngine.onPause();
    }

    @Override
    public void game_plugin_onResume() {
        Log.i(TAG, "onResume");
        mLayaGameEngine.onResume();
    }

    @Override
    public void game_plugin_onDestory() {
        Log.i(TAG, "onDestroy");
        mLayaGameEngine.onDestroy();
    }
}
