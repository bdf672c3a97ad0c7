/*
 * Before any activity starts, fills a shared MiAppInfo with the app id and key and initializes the
 * game-center SDK with it. The SDK callbacks log the init result and set the static miSplashEnd
 * flag when the SDK's splash ends, so other code can read both fields.
 */
package app;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.util.List;

public class MainApplication extends MultiDexApplication {

	private String appid = null;
	private String appkey = null;
	public static MiAppInfo appInfo = null;

	@Override
	public void onCreate() {
		super.onCreate();
		appInfo = new MiAppInfo();
		appid = "YOUR_APP_ID";
		appkey = "YOUR_APP_KEY";
		appInfo.setAppId(appid);
		appInfo.setAppKey(appkey);
		MiCommplatform.Init(this, appInfo, new OnInitProcessListener() {
						@Override
						public void finishInitProcess(List<String> netGameIdInfo, int code) {
							Log.i("Demo", "Init success " + netGameIdInfo);
						}
						@Override
						public void onMiSplashEnd() {
							miSplashEnd = true;
						}
				}
		);
		
	}

	public static boolean miSplashEnd=false;
	private final String
			TAG = "XiaomiMainApplication";
}
