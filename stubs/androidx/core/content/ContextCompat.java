package androidx.core.content;

import android.content.Context;
import android.os.Process;

/** Stand-in for AndroidX core's ContextCompat (an AAR, not served): the permission check of this process. */
public class ContextCompat
{
    public static int checkSelfPermission(Context context, String permission)
    {
        // No null-permission check here; the library throws.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
