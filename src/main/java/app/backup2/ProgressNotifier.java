/*
 * One shared instance posts and updates a single progress notification. onProgress creates the
 * channel where needed, keeps the NotificationManager it used, and reposts under the same id, so
 * each call replaces the last. hide and onExternalActivity cancel that notification through the
 * kept manager, and dismissAll clears every notification of the app.
 */
package app.backup2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ObroVik.R;

/**
 * Shows the progress of a running backup as a notification, hides it while another app's screen
 * (a picker) is in front, and dismisses all of the app's notifications when the app exits.
 */
public final class ProgressNotifier {
    public static final ProgressNotifier INSTANCE = new ProgressNotifier();

    private static final String CHANNEL_ID = "backup_progress";
    private static final int NOTIFICATION_ID = 4201;

    /**
     * Null until the first onProgress, so hide before that does nothing.
     */
    private NotificationManager manager;

    private ProgressNotifier() {
    }

    public void onProgress(Context context, int percent) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Example: 40 gives a bar at 40 of 100 that the user cannot swipe away; 100 gives a full
        // bar that is removed when tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(context.getString(R.string.app_name))
                .setProgress(100, percent, false)
                .setOngoing(percent < 100)
                .setAutoCancel(percent >= 100);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public void hide() {
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }

    public void onExternalActivity() {
        hide();
    }

    public void dismissAll(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
