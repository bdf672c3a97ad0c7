package game;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Files in shared external storage, which outlive the app's own data, and the storage permission.
 */
public class FileHelper {

    public String readExternal(String name) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        if (!file.isFile()) {
            return "";
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public void writeExternal(String name, String text) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * True when storage may be written. Otherwise asks for it with request code 1, and the result
     * comes back through MainActivity.onRequestPermissionsResult.
     */
    public static boolean verifyStoragePermissions(Activity activity) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, 1);
        return false;
    }

    /**
     * Deletes the folder with all it holds; a missing folder is left as it is.
     */
    public static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }
}
