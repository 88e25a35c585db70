/*
 * Exports every contact in a visible group to a single .vcf file in the app's backup directory and
 * shows progress on the owning BackupActivity's progress bar. doInBackground walks the contacts
 * cursor row by row. For each row, readVcard fetches that contact's vCard text into vcards, and
 * the entry is then appended to the output file in cursor order. onPostExecute passes the file to
 * the completion listener on success, shows and re-enables the activity's action buttons, and
 * shows a Snackbar with the file path, after an interstitial ad closes if one is loaded. The UI
 * callbacks return early once the activity is null or finishing.
 */
package app.ObroVik.async;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.ObroVik.activities.BackupActivity;
import app.ObroVik.utils.StorageManager;

import com.ObroVik.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.drive.DriveFile;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BackupAsyncTask extends AsyncTask<Integer, Integer, String> {

	/**
	 * Next progress value to publish; starts at 1 and rises by one per published tick, and the
	 * loop stops publishing once it would reach 101.
	 */
	int progressStep = 1;


	private WeakReference<BackupActivity> activityReference;
	private CoordinatorLayout coordinatorLayout;
	private OnBackupCompleted onCompleteListener;
	BackupActivity activity;

	private final Context context;
	String fileName;
	/**
	 * One vCard string per cursor row, indexed by row position; a failed row gets an empty string
	 * so indexes stay aligned with the loop counter.
	 */
	ArrayList<String> vcards;
	/**
	 * Set in doInBackground and read again in onPostExecute to build the File for the listener and
	 * the Snackbar text.
	 */
	String backupFilePath;
	public DriveFile file;
	Cursor cursor;

	public BackupAsyncTask(BackupActivity activity) {
        this.activityReference = new WeakReference<>(activity);
        this.activity = activityReference.get();
        this.context = activity;
    }

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

    	// Skips UI work when the activity is gone or closing; otherwise resets the bar and
    	// disables the backup button so another export cannot be started from it while this one
    	// runs.
    	if (activity == null || activity.isFinishing()) {
			return;
		}

		activity.progressBar.setProgress(0, false);
		activity.progressBar.setVisibility(View.VISIBLE);
		activity.backupButton.setEnabled(false);


	}

	@Override
	protected String doInBackground(Integer... param) {

		try {
			Date currentTime = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy HH:mm",Locale.getDefault());
			formatter.setTimeZone(TimeZone.getDefault());
			String dateString = formatter.format(currentTime);
			// The name has the form <file_name resource>_dd.MM.yy HH:mm.vcf in the default time
			// zone, so two backups in the same minute share a name and the later one overwrites
			// the earlier, since the stream opens with append false.
			fileName = activity.getResources().getString(R.string.file_name)+"_"+dateString+".vcf";
			vcards = new ArrayList<>();

			// Only contacts with in_visible_group=1 are exported; all columns are requested, and
			// readVcard later reads the lookup key from them.
			cursor = activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, "in_visible_group=1", null, null, null);
			backupFilePath = StorageManager.getBackupDirectory(context).getAbsolutePath() + File.separator + fileName;

			// With a null cursor or no visible contacts, no file is written and Error is returned.
			if (cursor != null && cursor.getCount() > 0) {
				FileOutputStream out = new FileOutputStream(backupFilePath, false);
				cursor.moveToFirst();
				// Rows between progress ticks, aiming at about 90 ticks per export. Example: 450
				// contacts give 5, so step 1 is published at row 5, step 2 at row 10, up to step
				// 89 at row 445. With fewer than 90 contacts this is 0, so only step 1 is
				// published, at row 0, and the bar then jumps to 100 in onPostExecute.
				int rowsPerTick = cursor.getCount() / 90;
				for (int i = 0; i < cursor.getCount(); i++) {

					readVcard(cursor);

					// Relies on readVcard() having appended exactly one entry for this row.
					Log.d("TAG", "Contact " + (i + 1) + "VcF String length is" + vcards.get(i).length());

					if (i == (progressStep * rowsPerTick) && progressStep != 101) {
						publishProgress(progressStep);
						progressStep++;
					}

					// Moving the cursor before the write does not affect output, because
					// vcards.get(i) was already filled by readVcard for this row.
					cursor.moveToNext();
					out.write(vcards.get(i).getBytes());

				}
				out.close();
				cursor.close();
			} else {
				return "Error";
			}

		} catch (Exception e) {
			// Any exception, such as an unwritable backup path or a failed read or write, turns
			// the result into Error.
			e.printStackTrace();
			return "Error";
		}

		// Success text; onPostExecute treats any result other than the literal Error as success.
		return activity.getString(R.string.backupdone);
	}


	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);

		if (activity == null || activity.isFinishing()) {
			return;
		}

		activity.progressBar.setProgress(progress[0], false);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if (activity == null || activity.isFinishing()) {
			return;
		}

		// Only a successful run notifies the listener, with the file at the path built in
		// doInBackground.
		if(!result.equals("Error")) {
			if (onCompleteListener != null) {
				onCompleteListener.onComplete(new File(backupFilePath));
			}
		}

		// The buttons are shown and enabled for both outcomes, so the share and upload actions
		// appear even after Error.
		activity.backupButton.setEnabled(true);
		activity.driveButton.setVisibility(View.VISIBLE);
		activity.dropBoxButton.setEnabled(true);
		activity.driveButton.setEnabled(true);
		activity.dropBoxButton.setVisibility(View.VISIBLE);
		activity.resultView.setVisibility(View.VISIBLE);
		activity.shareButton.setVisibility(View.VISIBLE);
		activity.shareButton.setEnabled(true);

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		// If there is no network connectivity then disable buttons
		if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting()) {
			activity.backupButton.setEnabled(false);
			activity.dropBoxButton.setEnabled(false);
		}

		// Completes the bar whatever number of ticks the loop published.
		activity.progressBar.setProgress(100, false);

		// When an interstitial ad is ready it is shown first and the Snackbar waits for
		// onAdClosed; otherwise the same Snackbar is shown at once.
		if (BackupActivity.mInterstitialAd.isLoaded()) {
			BackupActivity.mInterstitialAd.show();

			BackupActivity.mInterstitialAd.setAdListener(new AdListener() {

				@Override
				public void onAdClosed() {
					coordinatorLayout = activity.findViewById(R.id.coordinator_layout);
					Snackbar.make(coordinatorLayout, "2131623977" + backupFilePath, Snackbar.LENGTH_LONG).setAction(R.string.open, view -> {
						try {
							Intent fileChooserIntent = new Intent();
							fileChooserIntent.setAction(Intent.ACTION_GET_CONTENT);
							fileChooserIntent.setType("file/*");
							activity.startActivity(fileChooserIntent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}).show();
					super.onAdClosed();
				}
			});
		} else {
			coordinatorLayout = activity.findViewById(R.id.coordinator_layout);
			Snackbar.make(coordinatorLayout, "2131623977" + backupFilePath, Snackbar.LENGTH_LONG).setAction(R.string.open, view -> {
				try {
					Intent fileChooserIntent = new Intent();
					fileChooserIntent.setAction(Intent.ACTION_GET_CONTENT);
					fileChooserIntent.setType("file/*");
					activity.startActivity(fileChooserIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).show();
		}

		// Shows the raw result, either the success string or Error.
		Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
	}

	public void setOnCompleteListener(OnBackupCompleted listener) {
		this.onCompleteListener = listener;
	}

	/**
	 * Called only after a successful export, with the written backup file.
	 */
	@FunctionalInterface
	public interface OnBackupCompleted {
		void onComplete(File file);
	}

	/**
	 * Reads one contact's vCard through its lookup key and appends it to vcards. On any failure the
	 * exception is logged and an empty entry is appended, so the contact is skipped.
	 */
	private void readVcard(Cursor mCursor) {
		// When the photo preference is true, embedded JPEG photos are cut out of the vCard before
		// it is stored.
		boolean photo = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("photo", false);
		// Builds the per-contact vCard URI from the lookup key of the row the shared cursor field
		// currently points at.
		Uri vcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY)));
		Log.e("uri", "" + vcardUri.toString());

		try {
			AssetFileDescriptor fd = activity.getContentResolver().openAssetFileDescriptor(vcardUri, "r");
			InputStream inputStream = fd.createInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies the whole vCard stream into memory in 8 KB chunks.
			for (int n; (n = inputStream.read(buffer)) != -1; )
				bytes.write(buffer, 0, n);
			inputStream.close();

			String vcardstring = bytes.toString();
			Log.e("vcardstring", "" + vcardstring.length());


			// Removes everything from the JPEG photo marker up to, but not including, END:VCARD.
			// Example: "TEL:1\nPHOTO;ENCODING=BASE64;JPEG:abc\nEND:VCARD" becomes
			// "TEL:1\nEND:VCARD", so any property placed after the photo is dropped as well.
			if (photo && (vcardstring.contains("PHOTO;ENCODING=BASE64;JPEG") || vcardstring.contains("PHOTO;ENCODING=BASE64;TYPE=JPEG"))) {
				int index = vcardstring.indexOf("PHOTO;ENCODING=BASE64;JPEG");
				int last = vcardstring.indexOf("END:VCARD");
				// The ENCODING=BASE64;JPEG form is searched first; the TYPE=JPEG form is used only
				// when the first is absent.
				if (index == -1) {
					index = vcardstring.indexOf("PHOTO;ENCODING=BASE64;TYPE=JPEG");
				}

				String stringToReplace = vcardstring.substring(index, last);
				Log.e("stringToReplace ", "" + stringToReplace.length());
				vcardstring = vcardstring.replace(stringToReplace, "");
				Log.e("vcardstring", "" + vcardstring.length());
			}
			vcards.add(vcardstring);


		} catch (Exception e) {
			e.printStackTrace();
			// Keeps one entry per row so the caller's vcards.get(i) stays valid; an empty entry
			// writes no bytes.
			vcards.add("");
		}
	}
}
