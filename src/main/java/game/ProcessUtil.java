/*
 * Static window and process helpers. One finds the current process name by pid, one decides
 * whether the device shows a software navigation bar, and one sets the system UI flags that hide
 * the navigation and status bars; MainActivity pairs the last two to hide the bar.
 */
package game;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class ProcessUtil {

    /**
     * Scans the running processes for this process's pid. It returns null if none matches or if
     * the lookup throws.
     */
    public static String getProcessName(Context context) {
        String processName = null;
        try{
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();
            int pid = android.os.Process.myPid();
            while (iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo info = iterator.next();

                if(info.pid == pid) {
                    processName = info.processName;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return processName;
    }

    /**
     * Starts from the framework resource config_showNavigationBar, then reads the system property
     * qemu.hw.mainkeys by reflection: "1" forces false, "0" forces true, and any other value keeps
     * the resource answer. Reflection failures are ignored.
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception ignored) {
        }
        return hasNavigationBar;

    }

    public static void solveNavigationBar(Window window){
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        // Sticky immersive mode needs API 19 (KitKat); older devices get low-profile mode instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }

        window.getDecorView().setSystemUiVisibility(uiOptions);
    }
}
