/*
 * Tests VcfEditorActivity on .vcf files written with ez-vcard into the app's files dir. The public
 * helpers build cards, write them to three.vcf, open the editor on a file URI and wait for the
 * list to reach a count, so other tests can reuse them. Loading, filtering and saving finish off
 * the main thread, so each step waits through waitFor, either on the adapter or on the progress
 * bar becoming GONE. The tests cover opening through the file picker, sorting by family name,
 * filtering by name or number, selection by long press and by select-all, and deletions written
 * back to the same file.
 */
package app.ObroVik.activities;

import static app.ObroVik.activities.BackupActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ObroVik.adapters.ContactsAdapter;

import com.ObroVik.R;
import com.github.angads25.filepicker.view.FilePickerDialog;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.ImageType;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VcfEditorActivityTest {

    /**
     * Sets the structured given and family names, a formatted "given family" name and one phone
     * number; the editor sorts and filters on these fields.
     */
    public static VCard card(String given, String family, String phone) {
        VCard card = new VCard();
        StructuredName name = new StructuredName();
        name.setGiven(given);
        name.setFamily(family);
        card.setStructuredName(name);
        card.setFormattedName(given + " " + family);
        card.addTelephoneNumber(phone);
        return card;
    }

    /** A .vcf of three cards, given out of family-name order. */
    public static File threeCards() throws Exception {
        // Carol Cohen comes first, so a list shown as Adams, Brown, Cohen proves that the editor
        // sorts.
        return write(card("Carol", "Cohen", "555-0103"), card("Ann", "Adams", "555-0101"), card("Bob", "Brown", "555-0102"));
    }

    public static File write(VCard... cards) throws Exception {
        // Every write goes to the same three.vcf and replaces its content; mkdirs makes sure the
        // files dir exists first.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "three.vcf");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Ezvcard.write(cards).go(out);
        }
        return file;
    }

    /**
     * Typing into the search box refilters asynchronously, so this waits until the listed family
     * names equal shown exactly, order included.
     */
    static void filter(VcfEditorActivity activity, String text, List<String> shown) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.search_contacts)).setText(text);
        RecyclerView list = activity.findViewById(R.id.contacts_list);
        waitFor(() -> families((ContactsAdapter) list.getAdapter()).equals(shown));
    }

    static List<String> savedFamilies(VcfEditorActivity activity, File file) throws Exception {
        // The save is done once the progress bar is GONE; the file is then parsed back and its
        // family names are returned in file order.
        activity.findViewById(R.id.save_file).performClick();
        waitFor(() -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        List<String> names = new ArrayList<>();
        for (VCard card : Ezvcard.parse(file.toPath()).all()) names.add(card.getStructuredName().getFamily());
        return names;
    }

    /** Opens the editor as a restore from the backups list does: ACTION_VIEW of a file uri. */
    public static VcfEditorActivity open(File file) {
        // A file URI with the vCard MIME type, so the editor loads that file directly instead of
        // asking for one.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/x-vcard");
        return Robolectric.buildActivity(VcfEditorActivity.class, intent).setup().get();
    }

    public static ContactsAdapter listed(VcfEditorActivity activity, int count) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.contacts_list);
        // Waits for both an adapter and the expected count, since the adapter may be attached
        // before loading ends.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return (ContactsAdapter) list.getAdapter();
    }

    static List<String> families(ContactsAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) names.add(adapter.getItem(i).getStructuredName().getFamily());
        return names;
    }

    /**
     * Lays the list out at a fixed 1080 by 1920 so a holder exists for the position; without
     * layout findViewHolderForAdapterPosition finds none.
     */
    static View row(VcfEditorActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.contacts_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opened from the home screen without a file, the editor asks for one with its vCard picker. */
    @Test
    public void opensThePickedFileSortedByFamilyNameAndFiltersByNameOrNumber() throws Exception {
        // Read permission is granted before setup, when the editor opens its picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        VcfEditorActivity activity = Robolectric.buildActivity(VcfEditorActivity.class).setup().get();
        // The latest dialog is the picker the editor showed during setup.
        FilePickerDialog picker = (FilePickerDialog) ShadowDialog.getLatestDialog();
        // Marks three.vcf as chosen and presses the picker's own select button, the same path a
        // user takes.
        picker.markFiles(List.of(threeCards().getPath()));
        picker.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
        ContactsAdapter adapter = listed(activity, 3);
        assertEquals(List.of("Adams", "Brown", "Cohen"), families(adapter));

        EditText search = activity.findViewById(R.id.search_contacts);
        // "0102" matches only Brown's number 555-0102.
        search.setText("0102");
        waitFor(() -> adapter.getItemCount() == 1);
        assertEquals(List.of("Brown"), families(adapter));
        // Lowercase "carol" matches Carol Cohen, so name matching ignores case.
        search.setText("carol");
        waitFor(() -> adapter.getItemCount() == 1 && families(adapter).equals(List.of("Cohen")));
        // Clearing the text brings back all three cards.
        search.setText("");
        waitFor(() -> adapter.getItemCount() == 3);
    }

    @Test
    public void aPhotoGivenAsALinkIsListedWithoutIt() throws Exception {
        VCard linked = card("Ann", "Adams", "555-0101");
        // The photo is given as a URL rather than embedded data, and the row must still show the
        // name.
        linked.addPhoto(new Photo("http://example.com/ann.jpg", ImageType.JPEG));
        VcfEditorActivity activity = open(write(linked));
        listed(activity, 1);
        assertEquals("Ann Adams", ((TextView) row(activity, 0).findViewById(R.id.contact_name)).getText().toString());
    }

    @Test
    public void longPressSelectsAndDeletingTwoSavesTheOneLeft() throws Exception {
        File file = threeCards();
        VcfEditorActivity activity = open(file);
        ContactsAdapter adapter = listed(activity, 3);

        // Long presses on rows 0 and 2 select Adams and Cohen; getSelectedItems returns the
        // positions as [0, 2].
        row(activity, 0).performLongClick();
        row(activity, 2).performLongClick();
        assertEquals(List.of(0, 2), adapter.getSelectedItems());
        // The delete leaves Brown and resets the selection count to zero.
        activity.findViewById(R.id.delete_selected).performClick();
        assertEquals(List.of("Brown"), families(adapter));
        assertEquals(0, adapter.getSelectedCount());

        // The save writes to the file that was opened, which then holds only Bob Brown.
        activity.findViewById(R.id.save_file).performClick();
        waitFor(() -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        List<VCard> saved = Ezvcard.parse(file.toPath()).all();
        assertEquals(1, saved.size());
        assertEquals("Bob Brown", saved.get(0).getFormattedName().getValue());
    }

    @Test
    public void afterSelectAllATappedRowIsDeselectedAndStays() throws Exception {
        File file = threeCards();
        VcfEditorActivity activity = open(file);
        ContactsAdapter adapter = listed(activity, 3);

        // Select-all marks all three, and a plain tap on row 1 (Brown) then deselects it and keeps
        // it deselected, so delete removes only Adams and Cohen.
        activity.findViewById(R.id.select_all).performClick();
        row(activity, 1).performClick();
        activity.findViewById(R.id.delete_selected).performClick();
        assertEquals(List.of("Brown"), families(adapter));
        assertEquals(List.of("Brown"), savedFamilies(activity, file));
    }

    @Test
    public void filterDropsTheSelectionListsEachCardOnceAndForgetsDeletedCards() throws Exception {
        VCard adams = card("Ann", "Adams", "555-0101");
        // Adams gets a second number, 555-0111, so the filter "555-01" matches him on two numbers
        // and must still list him once.
        adams.addTelephoneNumber("555-0111");
        File file = write(adams, card("Bob", "Brown", "555-0102"), card("Carol", "Cohen", "555-0103"));
        VcfEditorActivity activity = open(file);
        ContactsAdapter adapter = listed(activity, 3);

        // Adams is selected and the filter then switches to "COH", which drops the selection, so
        // the delete that follows removes nothing.
        row(activity, 0).performLongClick();
        filter(activity, "COH", List.of("Cohen"));
        assertEquals(0, adapter.getSelectedCount());
        activity.findViewById(R.id.delete_selected).performClick();

        // Cohen is still listed after that delete, which proves it deleted nothing.
        filter(activity, "555-01", List.of("Adams", "Brown", "Cohen"));
        filter(activity, "brown", List.of("Brown"));
        // Brown is selected in the filtered list and deleted from the full data, so clearing the
        // filter shows only Adams and Cohen, and the saved file matches.
        row(activity, 0).performLongClick();
        activity.findViewById(R.id.delete_selected).performClick();
        filter(activity, "", List.of("Adams", "Cohen"));
        assertEquals(List.of("Adams", "Cohen"), savedFamilies(activity, file));
    }
}
