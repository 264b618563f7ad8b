package app.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Each factory ORs FLAG_IMMUTABLE into the caller's flags on API 31 and above, where Android
 * requires mutability to be declared. On older levels the flags pass through unchanged.
 */
public class PendingIntentFactory {
    public static PendingIntent getActivityPendingIntent(Context paramContext, int paramInt1, Intent paramIntent, int paramInt2)
    {
        int immutableFlag = Build.VERSION.SDK_INT >= 31 ?  PendingIntent.FLAG_IMMUTABLE : 0;
        // The trailing null passes no activity options Bundle.
        return PendingIntent.getActivity(paramContext, paramInt1, paramIntent, paramInt2 | immutableFlag, null);
    }

    public static PendingIntent getBroadcastPendingIntent(Context paramContext, int paramInt1, Intent paramIntent, int paramInt2)
    {
        int immutableFlag = Build.VERSION.SDK_INT >= 31 ?  PendingIntent.FLAG_IMMUTABLE : 0;

        return PendingIntent.getBroadcast(paramContext, paramInt1, paramIntent, paramInt2 | immutableFlag);
    }

    public static PendingIntent getServicePendingIntent(Context paramContext, int paramInt1, Intent paramIntent, int paramInt2)
    {
        int immutableFlag = Build.VERSION.SDK_INT >= 31 ?  PendingIntent.FLAG_IMMUTABLE : 0;

        return PendingIntent.getService(paramContext, paramInt1, paramIntent, paramInt2 | immutableFlag);
    }
}
