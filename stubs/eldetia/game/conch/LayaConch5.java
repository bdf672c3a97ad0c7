// Stand-in for the engine's runtime: it creates the platform class that config.ini names, calls
// its LP_Init and hands the lifecycle on to it.
package eldetia.game.conch;

import android.content.Context;
import android.util.Log;

import eldetia.game.PlatformInterface.LayaPlatformInterface;
import eldetia.game.config.config;

public class LayaConch5 {
    private static final String TAG = "LayaConch5";

    private final Context mContext;
    public LayaPlatformInterface m_pPlatform;

    public LayaConch5(Context context) {
        mContext = context;
    }

    public void start() {
        String name = config.GetInstance().getProperty("PlatformClassName", "");
        try {
            m_pPlatform = (LayaPlatformInterface) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("platform class " + name, e);
        }
        Log.i(TAG, "platform " + name);
        m_pPlatform.LP_Init(mContext);
    }

    public void onPause() {
        m_pPlatform.LP_onPause("");
    }

    public void onResume() {
        m_pPlatform.LP_onResume(mContext);
    }

    public void onDestroy() {
        m_pPlatform.LP_onDestroy();
    }
}
