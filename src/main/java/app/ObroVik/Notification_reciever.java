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
	public void onReceive(Context c, Intent intent) {
		Resources res = c.getResources();
		NotificationManager NM = (NotificationManager) c
				.getSystemService(c.NOTIFICATION_SERVICE);
		
		
		Intent i = new Intent( c , MainActivity.class );
		// Brings back an existing MainActivity and finishes the activities above it, rather than
		// stacking a new copy.
		i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		// Request code 100 with FLAG_UPDATE_CURRENT reuses one PendingIntent across broadcasts and
		// replaces its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity( c, 100, i ,PendingIntent.FLAG_UPDATE_CURRENT );


		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				c).setContentIntent( pendingIntent ).setSmallIcon(android.R.drawable.ic_popup_reminder)
				.setContentTitle(res.getString( R.string.app_name) )
				.setContentText( res.getString( R.string.active )).setAutoCancel(true);
		// The fixed id 100 makes each broadcast replace the previous notification. Auto-cancel
		// removes it when tapped.
		NM.notify( 100, builder.build());
		
		
	}

}
