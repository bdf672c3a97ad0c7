package metadata;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * The manifest's application meta-data and the installed version code, read once in onCreate.
 */
public class MetadataUtil {
    private static final String TAG = "MetadataUtil";

    private static Bundle metaData;
    private static int versionCode;

    public static void onCreate(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
            versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package not found", e);
        }
    }

    public static void onDestroy() {
        metaData = null;
    }

    /**
     * Null when the key is absent. A value that the manifest gives as a number comes back as text.
     */
    public static String getString(String key) {
        Object value = metaData == null ? null : metaData.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public static int getVersionCode() {
        return versionCode;
    }
}
