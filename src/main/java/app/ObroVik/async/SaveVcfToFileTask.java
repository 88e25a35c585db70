/*
 * Writes a collection of vCards to a file path in the background with ez-vcard and reports a
 * message to a listener. The target file is emptied first, then every card is written to it. The
 * same listener method receives either the save_success string or the exception's message, so
 * callers can only tell success from failure by the text.
 */
package app.ObroVik.async;

import android.os.AsyncTask;
import android.util.Log;

import app.ObroVik.activities.VcfEditorActivity;

import com.ObroVik.R;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Collection;

public class SaveVcfToFileTask extends AsyncTask<Void, Void, String> {

	private OnTaskCompletedListener listener;

	private WeakReference<VcfEditorActivity> activityReference;
	private VcfEditorActivity activity;

	Collection<VCard> cards;
	private String filePath;

	/**
	 * The cards collection is kept by reference and written when the task runs.
	 */
	public SaveVcfToFileTask(VcfEditorActivity activity, String filePath, Collection<VCard> cards) {
		activityReference = new WeakReference<>(activity);
		this.activity = activityReference.get();
		this.cards = cards;
		this.filePath = filePath;
	}

	public void setOnTaskCompletedListener(OnTaskCompletedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (activity == null || activity.isFinishing()) {
			return;
		}

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if (activity == null || activity.isFinishing()) {
			return;
		}

		if (listener != null) {
			listener.onTaskSuccess(result);
		}

	}

	public interface OnTaskCompletedListener {
		void onTaskSuccess(String text);
	}

	@Override
	protected String doInBackground(Void... none) {

		// Resolved before the try so a successful write returns the localized success text.
		String result = activity.getString(R.string.save_success);

		try {
			File saveFile = new File(filePath);

			// Truncate the file before writing the cards
			FileOutputStream truncator = new FileOutputStream(filePath);
			truncator.write("".getBytes());
			truncator.close();

			Log.w("fragment", cards.toString());

			Ezvcard.write(cards).go(saveFile.toPath());

		} catch (Exception ex) {
			ex.printStackTrace();
			// The message replaces the success text; it can be null for exceptions created without
			// a message.
			result = ex.getMessage();

			return result;
		}

		return result;
	}
}
