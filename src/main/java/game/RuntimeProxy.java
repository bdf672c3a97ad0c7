package game;

import android.app.Activity;

import eldetia.game.IMarket.IPluginRuntimeProxy;

/**
 * What the engine asks of the host app.
 */
public class RuntimeProxy implements IPluginRuntimeProxy {
    private final Activity mActivity;

    public RuntimeProxy(Activity activity) {
        mActivity = activity;
    }

    /**
     * "CacheDir" is the engine's cache folder, the one MainActivity clears.
     */
    @Override
    public Object laya_get_value(String key) {
        if ("CacheDir".equals(key)) {
            return String.format("/%s/%s/%s/LayaCache", "data", "data", mActivity.getPackageName());
        }
        return null;
    }
}
