/*
 * Builds activity, broadcast and service PendingIntents. On Android 12 (API S) and later it ORs
 * FLAG_IMMUTABLE into the caller's flags, because the platform there rejects a PendingIntent that
 * states neither mutability nor immutability.
 */
package app.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PendingIntentFactory {
    public static PendingIntent getActivityPendingIntent(Context context, int requestCode, Intent intent, int flags)
    {
        // Below API S the extra flag is 0, so the caller's flags pass through unchanged. The
        // activity variant also passes a null options Bundle.
        int immutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?  PendingIntent.FLAG_IMMUTABLE : 0;
        return PendingIntent.getActivity(context, requestCode, intent, flags | immutableFlag, null);
    }

    public static PendingIntent getBroadcastPendingIntent(Context context, int requestCode, Intent intent, int flags)
    {
        int immutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?  PendingIntent.FLAG_IMMUTABLE : 0;

        return PendingIntent.getBroadcast(context, requestCode, intent, flags | immutableFlag);
    }

    public static PendingIntent getServicePendingIntent(Context context, int requestCode, Intent intent, int flags)
    {
        int immutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?  PendingIntent.FLAG_IMMUTABLE : 0;

        return PendingIntent.getService(context, requestCode, intent, flags | immutableFlag);
    }
}
