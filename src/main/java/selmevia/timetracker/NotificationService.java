/*
 * Keeps the tracking notification on screen through a started service for as long as the
 * notification preference is on. start picks startService or startForegroundService from a util
 * flag and the API level, and each start reaches handleIntent through onStartCommand. handleIntent
 * either makes the service foreground with the tracking notification or stops the service and
 * cancels the notification. The static running and instance fields are set by handleIntent and
 * onCreate and cleared in onDestroy, so the static stop helper acts only while a service is live.
 */
package selmevia.timetracker;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import app.util.AppPreferences;

/**
 * Service that keeps the tracking notification shown in the foreground.
 */
public class NotificationService extends Service {

    public static boolean running;
    public static NotificationService instance;

    public static void start(Context context) {
        if (context != null) {
            Intent intent = new Intent();
            intent.setClass(context, NotificationService.class);

            // Under the skip flag a plain start is used; otherwise on API 26+
            // startForegroundService expects a startForeground call, which handleIntent makes
            // under the same flag.
            if (AppUtils.skipForegroundService()) {
                context.startService(intent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    public static void stopRunning(Context context) {
        if (instance != null && context != null) {
            Log.d("Timetracker", "*** To low priority");
            // running is set only in handleIntent, so stopSelf and cancel happen only after a
            // start command was handled.
            if (running) {
                instance.stopSelf();
                TrackingNotifications.cancelNotification(context);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public final void handleIntent(Intent intent) {
        try {
            running = true;

            // With notifications turned off, the service stops itself and removes any notification
            // still showing.
            if (AppPreferences.showNotification) {

                if (!AppUtils.skipForegroundService()) {
                    startForegroundNotification();
                }
            } else {
                stopSelf();
                TrackingNotifications.cancelNotification(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("ForegroundServiceType")
    public final void startForegroundNotification() {
        // startForeground is called only up to API 33; on newer levels this method does nothing.
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
            Notification notification = TrackingNotifications.showTrackingNotification(NotificationService.this);
            startForeground(TrackingNotifications.NOTIFICATION_ID, notification);
        }
    }

    public void stopInstance(Context context) {
        if (context != null && instance != null) {
            instance.stopSelf();
            TrackingNotifications.cancelNotification(context);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("Timetracker", "***** RESTARTED BY SYSTEM ******");
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        running = false;
        instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);

        // START_STICKY lets the system recreate a killed service; onCreate then logs the restart,
        // and the intent may be null, which handleIntent never reads.
        return Service.START_STICKY;
    }
}
