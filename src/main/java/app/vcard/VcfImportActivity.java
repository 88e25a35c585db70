/*
 * Lets the user pick a vCard file or target folder with a file-picker dialog, parse a stream into
 * VCards, and save them under a chosen name and folder. Parsing fills the shared vcards list, and
 * saveVcf then writes out whatever the last parse stored. Both background tasks are kept in fields
 * alongside in-progress flags: onCreate re-executes a task whose flag is set, and onDestroy
 * cancels any task that was created. The progress bar is shown while a task runs, and a subclass
 * must assign it before either task starts.
 */
package app.vcard;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.backup.ParseVCardTask;
import app.backup.SaveVCardTask;
import app.backup2.BackupPaths;

import com.ObroVik.R;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import ezvcard.VCard;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class VcfImportActivity extends BaseActivity {

    protected ProgressBar progressBar;
    protected ArrayList<VCard> vcards;
    private SaveVCardTask saveTask;
    private ParseVCardTask parseTask;
    private boolean saveInProgress;
    private boolean parseInProgress;

    /**
     * Shows a file picker dialog.
     *
     * @param type 1 to select a folder, otherwise a .vcf file
     */
    protected void showFilePicker(final int type, final SelectCallback callback) {
        DialogProperties properties = new DialogProperties();

        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = type;
        properties.root = new File("sdcard");
        properties.error_dir = new File("/sdcard");
        properties.offset = new File("/sdcard");
        properties.extensions = null;

        final FilePickerDialog dialog = new FilePickerDialog(VcfImportActivity.this, properties);

        if (type == DialogConfigs.DIR_SELECT) dialog.setTitle(R.string.select_folder);
        else dialog.setTitle(R.string.select_vcf_file);

        dialog.setDialogSelectionListener(files -> {
            // Only the first selected path is passed on, and an empty selection reports false with
            // a null path. The callback may be null, in which case the selection is dropped.
            if (files.length > 0) {
                if (callback != null) callback.onSelected(true, files[0]);
            } else {
                if (callback != null) callback.onSelected(false, null);
            }
        });

        dialog.show();
    }

    protected void parseVcf(final InputStream is, final ParseCallback callback) {
        try {
            parseInProgress = true;
            showProgress();
            parseTask = new ParseVCardTask(this, null, is);
            // The parsed list is stored before onParsed runs, so the callback can read vcards
            // straight away.
            parseTask.setCallback(vcards -> {
                this.vcards = vcards;
                callback.onParsed(true);
                parseInProgress = false;
            });

            parseTask.execute();
        } catch (Exception ex) {
            // Any exception thrown while creating or starting the task is shown as a toast with
            // its message instead of being thrown.
            ex.printStackTrace();
            Toast.makeText(VcfImportActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    protected void showRenameDialog(final String currentFileName, final String currentFolder, final RenameCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.rename_file));
        builder.setCancelable(true);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_rename_file, null);
        builder.setView(dialogView);

        EditText editName = dialogView.findViewById(R.id.file_name);
        editName.setText(currentFileName);

        EditText editPath = dialogView.findViewById(R.id.file_path);
        editPath.setText(currentFolder);

        // A one-element array is used because the lambdas cannot reassign a captured local. The
        // folder picker writes the chosen folder here, and the Save button reads it.
        final String[] fileSavePath = new String[1];

        ImageView selectPath = dialogView.findViewById(R.id.select_folder);
        selectPath.setOnClickListener(v -> showFolderPicker(editPath, fileSavePath, v));

        builder.setPositiveButton(getString(R.string.save_1), (dialog, which) -> {
            // Save does nothing until a folder has been picked, since the slot stays null until
            // then, and an empty folder string reports failure. The name must be empty or end in
            // .vcf: "list.txt" reports failure, while "list.vcf" is saved into the chosen folder
            // plus "/".
            String newFolder = fileSavePath[0];
            if (newFolder != null) {
                if (newFolder.isEmpty()) {
                    callback.onRenamed(false, null);
                } else {
                    String newFileName = editName.getText().toString();
                    if (!newFileName.isEmpty() && !newFileName.endsWith(".vcf")) {
                        callback.onRenamed(false, null);
                    } else {
                        saveVcf(editName.getText().toString(), fileSavePath[0] + "/", (result, uri, relativePath) -> {
                            if (callback != null) {
                                if (result) {
                                    new File(currentFolder).delete();
                                    dialog.cancel();
                                }
                                // The reported path joins folder and name: folder "/sdcard/x" and
                                // name "a.vcf" give "/sdcard/x/a.vcf".
                                callback.onRenamed(result, fileSavePath[0] + "/" + newFileName);
                            }

                        });
                    }
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected void saveVcf(final String fileName, final String folder, final SaveCallback callback) {
        saveInProgress = true;
        showProgress();
        saveTask = new SaveVCardTask(this, fileName, folder, vcards);
        // The task reports a message string, which is shown in a snackbar. It counts as success
        // only when it equals the save_success string resource.
        saveTask.setCallback((result, uri, relativePath) -> {
            BackupPaths.showSnackbar(VcfImportActivity.this, result);
            hideProgress();
            callback.onSaved(getString(R.string.save_success).equals(result), uri, relativePath);
            parseInProgress = false;
        });
        saveTask.execute();
    }

    protected void showProgress() {
        this.progressBar.setVisibility(View.VISIBLE);
    }

    protected void hideProgress() {
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (saveInProgress && saveTask != null) saveTask.execute();
        if (parseInProgress && parseTask != null) parseTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (saveTask != null) saveTask.cancel(true);
        if (parseTask != null) parseTask.cancel(true);
    }

    protected boolean isViewIntent() {
        final Intent intent = getIntent();
        final String action = intent.getAction();
        final String type = intent.getType();

        // True only for an ACTION_VIEW intent that carries a MIME type; a view intent without a
        // type gives false.
        return Intent.ACTION_VIEW.equals(action) && type != null;
    }

    private void showFolderPicker(EditText editPath, String[] fileSavePath, View v) {
        // An empty pick sets both the text field and the saved folder to null, so a later Save
        // press does nothing.
        showFilePicker(DialogConfigs.DIR_SELECT, (result, selectedPath) -> {
            editPath.setText(selectedPath);
            fileSavePath[0] = selectedPath;
        });
    }
}
