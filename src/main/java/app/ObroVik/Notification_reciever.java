/*
 * Posts a notification whenever this receiver gets a broadcast, and tapping it opens the main
 * activity. The pending intent and the notification share the id 100, so each new broadcast
 * replaces the shown notification instead of adding another, and FLAG_UPDATE_CURRENT keeps one
 * pending intent whose extras are refreshed.
 */
package app.ObroVik;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import androidx.core.app.NotificationCompat;

import app.ObroVik.activities.MainActivity;

import com.ObroVik.R;

/**
 * 
 * @notification reciever<br>
 * shows a notification that opens the main activity when tapped
 *
 */
public class Notification_reciever extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Resources res = context.getResources();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(context.NOTIFICATION_SERVICE);
		
		
		Intent i = new Intent( context , MainActivity.class );
		// If the main activity is already in the task, the activities above it are finished rather
		// than stacking another copy.
		i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		PendingIntent pendingIntent = PendingIntent.getActivity( context, 100, i ,PendingIntent.FLAG_UPDATE_CURRENT );


		
		// With auto cancel set, tapping the notification also removes it from the status bar.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context).setContentIntent( pendingIntent ).setSmallIcon(android.R.drawable.ic_popup_reminder)
				.setContentTitle(res.getString( R.string.app_name) )
				.setContentText( res.getString( R.string.active )).setAutoCancel(true);
		notificationManager.notify( 100, builder.build());
		
		
	}

}
