/*
 * Singleton with a private constructor. It checks one named permission against this process's own
 * pid and uid, and answers true only when the context reports it granted.
 */
package permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Tells whether the app holds a runtime permission. Used through its single INSTANCE.
 */
public final class PermissionChecker
{
    public static final PermissionChecker INSTANCE = new PermissionChecker();

    private PermissionChecker()
    {
    }

    public boolean hasPermission(Context context, String permission)
    {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
