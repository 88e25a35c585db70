/*
 * Reads cards into the inherited vcards list, through LoadVcfTask for a path or parseVcf for a
 * stream. showCards then builds a fresh ContactsAdapter over a copy each time the list changes.
 * Editing happens on a page that takes the list's place on screen; saveFile writes the page back,
 * closes it and rebuilds the list before saving. filePath decides how saving goes: when set,
 * SaveVcfToFileTask rewrites that file; when null, renameFile asks for folder access and a name
 * first. Picked images arrive in onActivityResult and go to whichever page registered last.
 */
package app.ObroVik.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ObroVik.adapters.ContactsAdapter;
import app.ObroVik.async.LoadVcfTask;
import app.ObroVik.async.SaveVcfToFileTask;
import app.ObroVik.fragments.ContactEditorFragment;
import app.ObroVik.fragments.ContactFragment;
import app.backup2.BackupPaths;
import app.storage.StorageAccessHelper;
import app.storage2.DocumentPicker;
import app.vcard.VcfImportActivity;

import com.ObroVik.R;
import com.github.angads25.filepicker.model.DialogConfigs;

import ezvcard.VCard;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The vCard editor. It opens the .vcf of an ACTION_VIEW intent (a file path, or a content uri read
 * as a stream) or, started without one, the file picked in the vCard file picker; lists the cards
 * with ContactsAdapter, filters, selects and deletes them, shows one card in ContactFragment (a new
 * one in ContactEditorFragment) and saves the file in place, or under a new name through the
 * rename dialog.
 */
public class VcfEditorActivity extends VcfImportActivity implements ContactsAdapter.ItemClickListener {

    /** Request code of the image chooser that the contact pages start. */
    public static final int PICK_IMAGE = 22;

    /** The page of ContactEditorFragment that receives the picked photo. */
    public interface PhotoListener {
        void onPhotoChanged(Bitmap bitmap);
    }

    /** The page of ContactFragment that receives the picked image. */
    public interface OnImageSelected {
        void onSelected(Bitmap bitmap);
    }

    private PhotoListener photoListener;
    private OnImageSelected imageSelectedListener;
    private final StorageAccessHelper storageAccess = new StorageAccessHelper();
    private ContactsAdapter adapter;
    private RecyclerView contactsList;
    private View contactPage;
    private EditText search;
    /** The opened file; null when it was read from a content uri, which is then saved as a new file. */
    private String filePath;
    private String fileName;

    public void setPhotoListener(PhotoListener photoListener) {
        this.photoListener = photoListener;
    }

    public void setImageSelectedListener(OnImageSelected imageSelectedListener) {
        this.imageSelectedListener = imageSelectedListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vcf_editor);
        storageAccess.register(this);
        progressBar = findViewById(R.id.progress_bar);
        contactPage = findViewById(R.id.contact_page);
        contactsList = findViewById(R.id.contacts_list);
        contactsList.setLayoutManager(new LinearLayoutManager(this));
        search = findViewById(R.id.search_contacts);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The adapter does not exist while the file is still loading; text typed then is
                // applied when showCards builds it.
                if (adapter != null) adapter.getFilter().filter(s);
            }
        });
        findViewById(R.id.select_all).setOnClickListener(v -> {
            if (adapter != null) adapter.selectOrDeselectAll();
        });
        findViewById(R.id.delete_selected).setOnClickListener(v -> deleteSelected());
        findViewById(R.id.add_contact).setOnClickListener(v -> showPage(new ContactEditorFragment()));
        findViewById(R.id.rename_file).setOnClickListener(v -> renameFile());
        findViewById(R.id.save_file).setOnClickListener(v -> saveFile());
        openFile();
    }

    private void openFile() {
        // Only a view intent supplies a uri; any other start, or a view intent with no data, opens
        // the picker instead.
        Uri uri = isViewIntent() ? getIntent().getData() : null;
        if (uri == null) {
            showFilePicker(DialogConfigs.FILE_SELECT, (result, selectedPath) -> {
                if (result) loadFile(selectedPath);
            });
        } else if ("file".equals(uri.getScheme())) {
            // A file uri is read by its path, so filePath is set and later saves overwrite that
            // file.
            loadFile(uri.getPath());
        } else {
            // filePath is not set on this branch, which sends the first save through renameFile.
            fileName = DocumentPicker.getInstance().getDisplayName(this, uri);
            try {
                // parseVcf reports to the callback; if the uri cannot be opened, only a toast is
                // shown.
                parseVcf(getContentResolver().openInputStream(uri), result -> showCards());
            } catch (IOException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void loadFile(String path) {
        // Both are set before loading, so they still point at this file even when the load fails.
        filePath = path;
        fileName = new File(path).getName();
        showProgress();
        LoadVcfTask task = new LoadVcfTask(this, path, null);
        task.setOnTaskCompletedListener(new LoadVcfTask.OnTaskCompletedListener() {
            @Override
            public void onTaskSuccess(ArrayList<VCard> cards) {
                vcards = cards;
                showCards();
            }

            @Override
            public void onTaskError(String error) {
                hideProgress();
                BackupPaths.showSnackbar(VcfEditorActivity.this, error);
            }
        });
        task.execute();
    }

    /**
     * The adapter sorts and filters its own copy of the cards; vcards keeps every card of the file.
     */
    private void showCards() {
        hideProgress();
        adapter = new ContactsAdapter(this, new ArrayList<>(vcards));
        adapter.setClickListener(this);
        contactsList.setAdapter(adapter);
        // Reapplies the current search text, because the new adapter starts unfiltered.
        if (search.length() > 0) adapter.getFilter().filter(search.getText());
    }

    @Override
    public void onItemClick(View view, int position) {
        // While any row is selected, a tap adds or removes that row from the selection instead of
        // opening the card.
        if (adapter.getSelectedCount() > 0) {
            adapter.toggleSelection(position);
        } else {
            ContactFragment page = new ContactFragment();
            page.setData(adapter.getItem(position));
            showPage(page);
        }
    }

    @Override
    public void onLongItemClick(View view, int position) {
        adapter.toggleSelection(position);
    }

    private void deleteSelected() {
        if (adapter == null) return;
        List<Integer> selected = adapter.getSelectedItems();
        adapter.clearSelections();
        // Must run before removeItems, while the positions still refer to the adapter's rows as
        // they are, so that vcards and the adapter lose the same cards.
        for (int position : selected) vcards.remove(adapter.getItem(position));
        adapter.removeItems(selected);
    }

    /**
     * Only the page shown last listens for the picked image; its onAttach registers it again.
     */
    private void showPage(Fragment page) {
        photoListener = null;
        imageSelectedListener = null;
        getSupportFragmentManager().beginTransaction().replace(R.id.contact_page, page).commit();
        // The page and the list share the same space; only one is visible at a time.
        contactPage.setVisibility(View.VISIBLE);
        contactsList.setVisibility(View.GONE);
    }

    private void closePage(Fragment page) {
        getSupportFragmentManager().beginTransaction().remove(page).commit();
        contactPage.setVisibility(View.GONE);
        contactsList.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the shown page into its card (a new card joins the file), then saves the file in place;
     * a file read from a content uri goes through the rename dialog instead.
     */
    private void saveFile() {
        // Nothing has been loaded yet, so there is nothing to save.
        if (vcards == null) return;
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.contact_page);
        // The card page writes its fields into its own card. The editor page adds a card only when
        // something was entered in it.
        if (page instanceof ContactFragment) {
            ((ContactFragment) page).getUpdatedVcard();
        } else if (page instanceof ContactEditorFragment && ((ContactEditorFragment) page).hasContent()) {
            VCard card = ((ContactEditorFragment) page).getCard();
            // A card without a name was refused by the page, which tells why; nothing is saved.
            if (card.getStructuredName() == null) return;
            vcards.add(card);
        }
        // The page is closed and the list rebuilt before writing, so the shown list matches what
        // is saved.
        if (page != null) {
            closePage(page);
            showCards();
        }
        if (filePath == null) {
            renameFile();
            return;
        }
        showProgress();
        // The task gets vcards itself, not the adapter's filtered copy, so cards hidden by the
        // search are saved as well.
        SaveVcfToFileTask task = new SaveVcfToFileTask(this, filePath, vcards);
        task.setOnTaskCompletedListener(text -> {
            hideProgress();
            BackupPaths.showSnackbar(this, text);
        });
        task.execute();
    }

    /**
     * The new file is written to the granted storage folder from Android 10 on, so access to it is
     * asked for first. A renamed file replaces the opened one.
     */
    private void renameFile() {
        if (vcards == null) return;
        storageAccess.requestFolderAccess(this, "ContactsBackup", new StorageAccessHelper.StorageAccessCallback() {
            @Override
            public void onGranted() {
                // A file with no path of its own starts from BackupPaths' editor path in the
                // rename dialog.
                String current = filePath != null ? filePath : BackupPaths.getEditorPath(VcfEditorActivity.this);
                showRenameDialog(fileName, current, (result, newPath) -> {
                    if (result) {
                        // Only an accepted dialog changes filePath, so the next save goes to the
                        // renamed file.
                        filePath = newPath;
                        fileName = new File(newPath).getName();
                    }
                });
            }

            @Override
            public void onCancelled() {
            }
        });
    }

    /**
     * The contact pages start the image chooser from this activity; the picked image goes to the
     * page that is listening.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled chooser and a result with no uri are all ignored.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        // try-with-resources closes the stream even when decoding throws.
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            // decodeStream returns null for data it cannot decode, and that null goes to the
            // listeners as it is.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // When both listeners are set, both receive the same bitmap.
            if (photoListener != null) photoListener.onPhotoChanged(bitmap);
            if (imageSelectedListener != null) imageSelectedListener.onSelected(bitmap);
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
