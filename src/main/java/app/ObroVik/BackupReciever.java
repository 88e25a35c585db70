package app.ObroVik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.ObroVik.R;

/**
 * @category Backup Reciever <br>
 *when called, runs the backup task
 * 
 */
public class BackupReciever extends BroadcastReceiver {
		
	@Override
	public void onReceive( Context context, Intent intent ){
		// The backup runs in the BackupTask service because onReceive runs on the main thread and
		// must return quickly.
		Intent i = new Intent(context, BackupTask.class);
		context.startService(i);
		Toast.makeText( context , R.string.starting, Toast.LENGTH_SHORT).show();
	}

	}
