/*
 * Maps the code to one manifest permission and asks the context whether this process's pid and uid
 * hold it. Any code other than 2, such as 0 or 3, falls back to the read permission.
 */
package util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Checks the runtime permissions the tracker needs, by code: 1 reads shared storage (the music
 * library), 2 writes it.
 */
public class PermissionUtils {
    public static boolean hasPermission(Context context, int code) {
        String permission = code == 2 ? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.READ_EXTERNAL_STORAGE;
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
