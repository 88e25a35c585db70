/*
 * Parses vCards on a background thread, from a file when a path is given and from the supplied
 * stream otherwise. The cards are sorted by formatted name and passed to the callback on the UI
 * thread, but only while the host activity is alive and a callback is set. If parsing throws, the
 * empty list created first is what gets delivered.
 */
package app.backup;

import android.os.AsyncTask;
import android.util.Log;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import app.vcard.VcfImportActivity;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import logging.Logger;

public class ParseVCardTask extends AsyncTask<Void, Long, ArrayList<VCard>> {
    private String filePath;
    private InputStream inputStream;
    private WeakReference<VcfImportActivity> activityRef;

    private VcfImportActivity host;
    private ParseCallback callback;

    public ParseVCardTask(VcfImportActivity host, String filePath, InputStream inputStream) {
        this.activityRef = new WeakReference<>(host);
        this.host = activityRef.get();
        this.inputStream = inputStream;
        this.filePath = filePath;
    }

    public interface ParseCallback {
        void onParsed(ArrayList<VCard> cards);
    }

    /**
     * Cards missing a formatted name go after the others.
     */
    private static int compareByFormattedName(VCard first, VCard second) {
        // With both names present, the order is String.compareTo on the values, so it is
        // case-sensitive.
        if(first.getFormattedName() != null && second.getFormattedName() != null){
            Logger.debug(first.getFormattedName().getValue());
            return first.getFormattedName().getValue().compareTo(second.getFormattedName().getValue());

        }
        // Boolean.compare(false, true) is -1, so a named card sorts before an unnamed one; two
        // unnamed cards compare as 0.
        return Boolean.compare(first.getFormattedName() == null, second.getFormattedName() == null);
    }

    private ArrayList<VCard> parseFile(String inFilePath) throws Exception{
        ArrayList<VCard> cards = null;
        // A non-null path wins; the stream is read only when the path is null.
        if(inFilePath != null){
            cards = new ArrayList<>();
            cards.addAll(Ezvcard.parse(new File(inFilePath).toPath()).all());
        }
        else{
            cards = new ArrayList<>();
            cards.addAll(Ezvcard.parse(this.inputStream).all());
        }
        return cards;
    }

    @Override
    protected ArrayList<VCard> doInBackground(Void... voids) {
        ArrayList<VCard> cards = new ArrayList<>();
        try {
            cards = parseFile(filePath);
            // If sorting throws, cards already holds the parsed list, which is then returned
            // unsorted.
            Collections.sort(cards, ParseVCardTask::compareByFormattedName);
        }catch (Exception e){
            e.printStackTrace();
        }
        if(cards == null){
            cards = new ArrayList<>();
        }
        return cards;
    }

    @Override
    protected void onPostExecute(ArrayList<VCard> result) {
        super.onPostExecute(result);
        // When the host is gone or finishing, or no callback is set, the result is dropped.
        if (host != null && !host.isFinishing()) {
            if(callback != null){
                Log.w("listener", "not null");
                callback.onParsed(result);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
    }

    public void setCallback(ParseCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (host != null) {
            if (host.isFinishing()) {
                return;
            }
        }
    }

}
