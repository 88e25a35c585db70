/*
 * Checks RecoverActivity against a recovery copy made by VcardBackup.autoRecover from the three
 * contacts that VcardBackupTest adds. The copy on disk must not contain plain vCard text, the
 * screen must list the three names in order, and export must share a readable .vcf through the
 * FileProvider. A second test adds a contact with two numbers that both match a filter and checks
 * that it shows once. The Before method clears FileProvider's cached roots by reflection so each
 * test resolves paths under its own files directory.
 */
package app.ObroVik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ObroVik.R;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.backup2.VcardBackup;
import app.backup2.VcardBackupTest;
import app.ui.VCardAdapter;
import standin.ContactsProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class RecoverActivityTest {

    /**
     * FileProvider keeps its roots per authority in a static map, which outlives the data folder
     * of an earlier test in the same sandbox.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // sCache is private, so it is reached by reflection with setAccessible; the map is static,
        // which is why it is read with get(null).
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void listsTheRecoveryCopyAndSharesItThroughTheFileProvider() throws Exception {
        VcardBackupTest.addThreeContacts();
        VcardBackup.autoRecover(RuntimeEnvironment.getApplication());
        // The recovery copy in internal storage is encrypted.
        File[] copies = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sf22").listFiles();
        // Exactly one file sits in sf22 after one autoRecover call.
        assertEquals(1, copies.length);
        // Read as ISO-8859-1 so every byte maps to one character and the search for the vCard
        // header cannot fail on decoding.
        assertFalse(new String(Files.readAllBytes(copies[0].toPath()), StandardCharsets.ISO_8859_1).contains("BEGIN:VCARD"));

        // Opens the screen as if from a notification, through the fromNotification extra.
        Intent fromNotification = new Intent().putExtra("fromNotification", true);
        RecoverActivity activity = Robolectric.buildActivity(RecoverActivity.class, fromNotification).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recover_list);
        assertEquals(3, list.getAdapter().getItemCount());
        StringBuilder shown = new StringBuilder();
        // Reads the bound child views rather than adapter items, so the check is on the names
        // actually shown; all three rows are laid out here.
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.append(((TextView) list.getChildAt(i).findViewById(R.id.contact_name)).getText()).append(';');
        }
        assertEquals("Alice Adams;Bob Brown;Carol Clark;", shown.toString());

        // Export wraps an ACTION_SEND in a chooser, and its stream is a content URI under the
        // FileProvider authority, not a file URI.
        activity.findViewById(R.id.export).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.ObroVik.com.ultimatesoft-il.com.share", stream.getAuthority());
        // The shared file is temp/recover.vcf under the files dir; split yields one more piece
        // than there are headers, so three cards give 4 pieces and the count 3.
        String exported = new String(Files.readAllBytes(new File(activity.getFilesDir(), "temp/recover.vcf").toPath()));
        assertEquals(3, exported.split("BEGIN:VCARD").length - 1);
    }

    @Test
    public void aContactWithTwoMatchingNumbersIsListedOnceByTheFilter() throws Exception {
        VcardBackupTest.addThreeContacts();
        // Dan Doe has the numbers 4445 and 5444, and both contain "444".
        ContactsProviderStandIn.addContact("Dan Doe", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Dan Doe\r\nTEL:4445\r\nTEL:5444\r\nEND:VCARD\r\n", true);
        VcardBackup.autoRecover(RuntimeEnvironment.getApplication());
        RecoverActivity activity = Robolectric.buildActivity(RecoverActivity.class).setup().get();
        VCardAdapter adapter = (VCardAdapter) ((RecyclerView) activity.findViewById(R.id.recover_list)).getAdapter();
        // Filtering finishes off the main thread, so the test waits until the count drops below
        // the four unfiltered rows.
        adapter.getFilter().filter("444");
        BackupActivityTest.waitFor(() -> adapter.getItemCount() < 4);
        // A single row is left: a card that matches on two numbers is still listed once.
        assertEquals(1, adapter.getItemCount());
    }
}
