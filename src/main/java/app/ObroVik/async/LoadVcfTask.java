/*
 * Parses vCards in the background with ez-vcard and hands them to a listener on the UI thread. The
 * source is the file at filePath when that is non-null, otherwise the supplied stream. Parse
 * failures are logged and yield an empty list, so onTaskSuccess always receives a non-null list
 * unless the activity is null or finishing.
 */
package app.ObroVik.async;

import android.os.AsyncTask;
import android.util.Log;

import app.ObroVik.activities.VcfEditorActivity;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LoadVcfTask extends AsyncTask<Void, Long, ArrayList<VCard>> {

	/**
	 * A non-null filePath takes precedence, and the stream is then ignored by loadVcfFile.
	 */
	public LoadVcfTask(VcfEditorActivity activity, String filePath, InputStream inputStream) {
		activityReference = new WeakReference<>(activity);
		this.activity = activityReference.get();
		this.inputStream = inputStream;
		this.filePath = filePath;
	}

	private OnTaskCompletedListener listener;
	private WeakReference<VcfEditorActivity> activityReference;
	private VcfEditorActivity activity;
	private InputStream inputStream;
	private String filePath;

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
	protected void onProgressUpdate(Long... n) {
		super.onProgressUpdate(n);
	}

	@Override
	protected void onPostExecute(ArrayList<VCard> result) {
		super.onPostExecute(result);

		// Results are dropped when the activity is closing, so the listener is not called.
		if (activity == null || activity.isFinishing()) {
			return;
		}

        if (listener != null) {
			Log.w("listener", "not null");
            listener.onTaskSuccess(result);
        }

	}

	public interface OnTaskCompletedListener {
		void onTaskSuccess(ArrayList<VCard> cards);
		void onTaskError(String error);
	}

	@Override
	protected ArrayList<VCard> doInBackground(Void... none) {

		ArrayList<VCard> result = new ArrayList<>();

		try {
			result = loadVcfFile(filePath);

		} catch (Exception ex) {
			// Any parse or I/O exception leaves result as the empty list created above.
			ex.printStackTrace();
		}

		if (result == null) {
			result = new ArrayList<>();
		}

		return result;
	}

	private ArrayList<VCard> loadVcfFile(String filePath) throws Exception {

		// all() returns every card in the source in order; copying into an ArrayList matches the
		// task's result type.
		List<VCard> cards = filePath != null ? Ezvcard.parse(new File(filePath).toPath()).all() : Ezvcard.parse(inputStream).all();

		ArrayList<VCard> list = new ArrayList<>();
		list.addAll(cards);

		return list;
	}

}
