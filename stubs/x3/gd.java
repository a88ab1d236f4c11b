/* Stand-in for the support library's permission check, answered by the context. */
package x3;

import android.content.Context;
import android.os.Process;

public final class gd {
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
