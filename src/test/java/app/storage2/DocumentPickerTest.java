/*
 * Tests the create-document flow of DocumentPicker. The first test clicks upload in
 * BackupActivity, cancels the save picker and expects the backup screen to finish all the same.
 * The second calls DocumentPicker.getInstance().createDocument directly and checks that the picked
 * file receives the source vCard whole. Both answer the request through the shadow of a
 * BackupActivity that is already running, so that activity is always built before the picker is
 * used.
 */
package app.storage2;

import static app.ObroVik.activities.BackupActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.ObroVik.activities.BackupActivity;
import app.ObroVik.activities.BackupActivityTest;
import standin.ContactsProviderStandIn;

import java.io.File;
import java.nio.file.Files;

/** DocumentPicker through BackupActivity, which registers its launchers and asks it for the copy. */
@RunWith(RobolectricTestRunner.class)
public class DocumentPickerTest {

    @Test
    public void cancelledPickerStillFinishesTheBackup() throws Exception {
        BackupActivityTest.addContacts();
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        activity.uploadButton.performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The request shows up only after asynchronous work, so it is polled with peek, which
        // leaves it queued for the get on the next line.
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertTrue(request.getStringExtra(Intent.EXTRA_TITLE).endsWith(".vcf"));
        // The save picker is expected to open in the Download folder of primary external storage.
        assertEquals(Uri.parse("content://com.android.externalstorage.documents/document/primary:Download"),
                request.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        // Below 100 while the picker is open: the backup counts as done only after the picker has
        // answered.
        assertTrue(activity.progressBar.getProgress() < 100);

        // Cancelled with no data; the backup must still reach 100, show the share button and
        // enable upload again.
        shadow.receiveResult(request, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, activity.progressBar.getProgress());
        assertTrue(activity.shareButton.isShown() && activity.uploadButton.isEnabled());
    }

    @Test
    public void createdDocumentGetsTheWholeSourceReadFromAStream() throws Exception {
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        // The provider is swapped after the activity is built; the card added next is what the
        // copy must equal byte for byte.
        Robolectric.setupContentProvider(BackupActivityTest.PipedContacts.class, ContactsContract.AUTHORITY);
        ContactsProviderStandIn.clear();
        String card = "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Ann\r\nTEL;CELL:555\r\nEND:VCARD\r\n";
        ContactsProviderStandIn.addContact("Ann", card, true);
        boolean[] done = {false};
        // The source is the contact's vCard uri; the callback only records whether the copy
        // succeeded.
        DocumentPicker.getInstance().createDocument("copy.vcf", Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, "lookup1"),
                "text/x-vcard", (success, uri) -> done[0] = success);
        // A temporary file is the target, so the written bytes can be read back through
        // Uri.fromFile.
        File copy = File.createTempFile("copy", ".vcf");
        // The request is found on this activity's shadow, so the picker singleton must launch
        // through the BackupActivity built above.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(copy)));
        // Idling lets the copy and its callback finish before done is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done[0]);
        assertEquals(card, new String(Files.readAllBytes(copy.toPath())));
    }
}
