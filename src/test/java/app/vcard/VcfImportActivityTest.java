/*
 * Tests saving and renaming in VcfEditorActivity with a storage folder already granted. setUp
 * registers ExternalStorageDocumentsStandIn, creates ContactsBackup on external storage, stores
 * its tree uri under saf_folder_uri, persists read and write permission on that tree and grants
 * READ_EXTERNAL_STORAGE. saveAs fills whichever rename dialog is showing and picks the app's files
 * directory through FilePickerDialog; saved reports whether the progress bar has gone. Results are
 * checked by parsing files with ez-vcard, either in the Editor subfolder of ContactsBackup or in
 * the folder that was picked.
 */
package app.vcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.ObroVik.activities.BackupActivityTest;
import app.ObroVik.activities.VcfEditorActivity;
import app.ObroVik.activities.VcfEditorActivityTest;

import com.ObroVik.R;
import com.github.angads25.filepicker.view.FilePickerDialog;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.FormattedName;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import prefs.PreferenceStore;
import standin.ExternalStorageDocumentsStandIn;

@RunWith(RobolectricTestRunner.class)
public class VcfImportActivityTest {
    /**
     * The folder the stored tree uri points to; setUp creates it.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "ContactsBackup");
    /**
     * Subfolder where renamed and copied files are expected to appear.
     */
    private final File editor = new File(folder, "Editor");

    /** The storage folder was granted before, as in settings. */
    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ExternalStorageDocumentsStandIn.class, ExternalStorageDocumentsStandIn.AUTHORITY);
        folder.mkdirs();
        Uri tree = ExternalStorageDocumentsStandIn.treeUri("ContactsBackup");
        PreferenceStore.get(RuntimeEnvironment.getApplication(), PreferenceStore.PrefKind.APP_DATA_PREF).putString("saf_folder_uri", tree.toString());
        // Persisting the permission makes the stored tree count as granted, the way an earlier
        // pick in settings would.
        RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Fills the shown rename dialog: the name, a folder from the folder picker, then Save. */
    private static void saveAs(VcfEditorActivity activity, String name) {
        // The latest dialog has to be the rename AlertDialog; any other dialog fails this cast.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.file_name)).setText(name);
        dialog.findViewById(R.id.select_folder).performClick();
        FilePickerDialog picker = (FilePickerDialog) ShadowDialog.getLatestDialog();
        // Marks the files directory and confirms the picker; the assertion below checks that the
        // choice was copied into the dialog's path field.
        picker.markFiles(List.of(activity.getFilesDir().getPath()));
        picker.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
        assertEquals(activity.getFilesDir().getPath(), ((EditText) dialog.findViewById(R.id.file_path)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the save triggered by the positive button start before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean saved(VcfEditorActivity activity) {
        // True whenever the progress bar is gone, so callers that need a finished save also wait
        // for a file change.
        return activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE;
    }

    private static List<String> names(List<VCard> cards) {
        List<String> names = new ArrayList<>();
        // Each card becomes "FN phone", using only the first phone number; a card with no FN or no
        // phone throws here.
        for (VCard card : cards) names.add(card.getFormattedName().getValue() + " " + card.getTelephoneNumbers().get(0).getText());
        return names;
    }

    @Test
    public void renameRefusesANameWithoutVcfAndSavesUnderTheNewName() throws Exception {
        File original = VcfEditorActivityTest.threeCards();
        VcfEditorActivity activity = VcfEditorActivityTest.open(original);
        VcfEditorActivityTest.listed(activity, 3);

        activity.findViewById(R.id.rename_file).performClick();
        // A name that does not end in .vcf must be refused: nothing is written and the original
        // stays.
        saveAs(activity, "renamed.txt");
        assertFalse(new File(editor, "renamed.txt").exists());
        assertTrue(original.exists());

        activity.findViewById(R.id.rename_file).performClick();
        saveAs(activity, "renamed.vcf");
        // The renamed file is expected in Editor even though the dialog's folder was the files
        // directory; that folder is used by the next save.
        File renamed = new File(editor, "renamed.vcf");
        // Waits for the original to disappear as well, because saved alone may already be true
        // before the rename finishes.
        BackupActivityTest.waitFor(() -> saved(activity) && !original.exists());
        assertEquals(3, Ezvcard.parse(renamed.toPath()).all().size());

        // Later saves go to the file under its new name, in the picked folder.
        activity.findViewById(R.id.save_file).performClick();
        BackupActivityTest.waitFor(() -> saved(activity));
        assertFalse(original.exists());
        assertEquals(3, Ezvcard.parse(new File(activity.getFilesDir(), "renamed.vcf").toPath()).all().size());
    }

    /** A file handed in as a content uri is parsed from its stream and saved as a new file. */
    @Test
    public void cardsParsedFromAContentUriAreSavedUnchanged() throws Exception {
        // The source sits in the granted folder so that the document uri below resolves to it.
        File source = new File(folder, "shared.vcf");
        Files.copy(VcfEditorActivityTest.threeCards().toPath(), source.toPath());
        Uri uri = DocumentsContract.buildDocumentUri(ExternalStorageDocumentsStandIn.AUTHORITY, "primary:ContactsBackup/shared.vcf");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/x-vcard");
        // Opened through ACTION_VIEW with a content uri, so the editor has a stream to read and no
        // file path.
        VcfEditorActivity activity = Robolectric.buildActivity(VcfEditorActivity.class, view).setup().get();
        VcfEditorActivityTest.listed(activity, 3);

        activity.findViewById(R.id.save_file).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving a file that came from a content uri opens the rename dialog, filled in with the
        // document's name.
        assertEquals("shared.vcf", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.file_name)).getText().toString());
        saveAs(activity, "copy.vcf");
        File copy = new File(editor, "copy.vcf");
        BackupActivityTest.waitFor(() -> saved(activity));
        // The source cards are sorted before comparing, so the copy must hold the same cards in
        // sorted "name phone" order.
        List<String> expected = names(Ezvcard.parse(source.toPath()).all());
        expected.sort(null);
        assertEquals(expected, names(Ezvcard.parse(copy.toPath()).all()));
    }

    @Test
    public void cardsWithoutAFormattedNameAreParsedLast() throws Exception {
        VCard unnamed = VcfEditorActivityTest.card("Dan", "Dove", "555-0104");
        // Clearing the formatted name leaves a card with only a structured name.
        unnamed.setFormattedName((FormattedName) null);
        // Written in the order Brown, the unnamed card, Adams, so the expected order cannot come
        // from the file order.
        Files.copy(VcfEditorActivityTest.write(VcfEditorActivityTest.card("Bob", "Brown", "555-0102"), unnamed,
                VcfEditorActivityTest.card("Ann", "Adams", "555-0101")).toPath(), new File(folder, "mixed.vcf").toPath());
        Uri uri = DocumentsContract.buildDocumentUri(ExternalStorageDocumentsStandIn.AUTHORITY, "primary:ContactsBackup/mixed.vcf");
        VcfEditorActivity activity = Robolectric.buildActivity(VcfEditorActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/x-vcard")).setup().get();
        VcfEditorActivityTest.listed(activity, 3);

        activity.findViewById(R.id.save_file).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        saveAs(activity, "copy.vcf");
        BackupActivityTest.waitFor(() -> saved(activity));
        List<String> families = new ArrayList<>();
        for (VCard card : Ezvcard.parse(new File(editor, "copy.vcf").toPath()).all()) families.add(card.getStructuredName().getFamily());
        // The named cards come out sorted and the unnamed one last; its family name Dove would
        // sort last anyway, but its position comes from having no formatted name.
        assertEquals(List.of("Adams", "Brown", "Dove"), families);
    }

    /** Without a storage folder nothing is saved: the rename reports a failure and keeps the original. */
    @Test
    public void aFailedSaveIsReportedAndKeepsTheOriginal() throws Exception {
        // An empty saf_folder_uri means no folder is stored, so the save has nowhere to write.
        PreferenceStore.get(RuntimeEnvironment.getApplication(), PreferenceStore.PrefKind.APP_DATA_PREF).putString("saf_folder_uri", "");
        File original = VcfEditorActivityTest.threeCards();
        VcfEditorActivity activity = VcfEditorActivityTest.open(original);
        VcfEditorActivityTest.listed(activity, 3);
        // A Boolean array so that null can mean the callback has not run yet, which is different
        // from false.
        Boolean[] renamed = new Boolean[1];
        // Calling showRenameDialog directly exposes the result callback that the rename button
        // does not give the test.
        activity.showRenameDialog("three.vcf", original.getPath(), (result, newPath) -> renamed[0] = result);
        saveAs(activity, "renamed.vcf");
        BackupActivityTest.waitFor(() -> renamed[0] != null);
        assertFalse(renamed[0]);
        assertTrue(original.exists());
    }
}
