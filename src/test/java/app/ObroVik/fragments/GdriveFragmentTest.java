/*
 * Drives the second tab of the main screen's pager against an HTTP server that serves a temporary
 * folder. The backups the tab should list sit in that folder's My contacts backup subfolder. setUp
 * starts the server, stores its URL under drive_root_url and clears the signed-in account with
 * signInAs(null); tearDown clears it again, so each test signs in only when it needs to. Files are
 * placed with putBackup before open builds MainActivity. Row actions go through chooseRowAction,
 * which is static and package-private so other tests in the package can call it too.
 */
package app.ObroVik.fragments;

import static app.ObroVik.activities.BackupActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.RecyclerView;

import com.ObroVik.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.ObroVik.activities.MainActivity;
import app.ObroVik.activities.RecoverActivityTest;
import app.ObroVik.adapters.PagerAdapter;
import app.ObroVik.utils.StorageManager;
import prefs.PreferenceStore;
import standin.ContactsProviderStandIn;
import standin.DriveServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class GdriveFragmentTest {
    /**
     * The tab shows this name as Contacts with the date 01.02.24 10:30, as
     * signedInListsDownloadsRestoresAndDeletes checks.
     */
    static final String BACKUP = "Contacts_01.02.24 10:30.vcf";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    DriveServerStandIn server;
    File folder;
    MainActivity activity;
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = DriveServerStandIn.start(tmp.newFolder("drive"));
        // Backups are written into this subfolder of the served root, and deletes are checked here
        // directly.
        folder = new File(tmp.getRoot(), "drive/My contacts backup");
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication(), PreferenceStore.PrefKind.APP_DATA_PREF)
                .putString("drive_root_url", server.url());
        GoogleSignIn.signInAs(null);
        new RecoverActivityTest().forgetFileProviderRoots();
    }

    @After
    public void tearDown() {
        GoogleSignIn.signInAs(null);
        server.stop();
    }

    static void chooseRowAction(RecyclerView list, int row, int action) {
        // Measures and lays out the list at a fixed 480 by 800, so the row has a view holder to
        // click even if nothing has laid the list out since it was filled.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The first idle lets the click show its menu dialog; the second runs the work that the
        // chosen action posts.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The home screen, on its Google Drive tab. */
    private GdriveFragment open() {
        // The contacts provider is installed and emptied before MainActivity starts, so every test
        // opens with the same contacts.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        ContactsProviderStandIn.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Index 1 is this tab, and idling lets the pager create it before it is fetched from the
        // adapter.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        return (GdriveFragment) ((PagerAdapter) pager.getAdapter()).getItem(1);
    }

    private void putBackup(String name, String content) throws Exception {
        // mkdirs does nothing once the folder exists, so several backups can share it.
        folder.mkdirs();
        Files.write(new File(folder, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void signedOutShowsLogInAndListsNothing() throws Exception {
        putBackup(BACKUP, "BEGIN:VCARD\nEND:VCARD\n");
        GdriveFragment fragment = open();
        View button = fragment.getView().findViewById(R.id.actionBtn);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(activity.getString(R.string.log_in), ((TextView) button).getText().toString());
        // A backup exists on the server, but no account is signed in, so the adapter stays null
        // and nothing is listed.
        assertNull(((RecyclerView) fragment.getView().findViewById(R.id.rvAnimals)).getAdapter());

        button.performClick();
        // The log-in click starts an activity for a result rather than a plain activity.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void signedInListsDownloadsRestoresAndDeletes() throws Exception {
        putBackup(BACKUP, "BEGIN:VCARD\nFN:Ann\nEND:VCARD\n");
        // The two backups hold different cards, so a download can be matched by its text.
        putBackup("Contacts_02.02.24 11:00.vcf", "BEGIN:VCARD\nFN:Bob\nEND:VCARD\n");
        GoogleSignIn.signInAs("ann@example.com");
        GdriveFragment fragment = open();
        RecyclerView list = fragment.getView().findViewById(R.id.rvAnimals);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, fragment.getView().findViewById(R.id.actionBtn).getVisibility());
        // Row order is not fixed, so row is whichever one shows the date 01.02.24 10:30 taken from
        // BACKUP, and that row's name must read Contacts.
        int row = fragment.adapter.getItem(0).getDate().equals("01.02.24 10:30") ? 0 : 1;
        assertEquals("Contacts", fragment.adapter.getItem(row).getName());

        File downloaded = new File(StorageManager.getDriveDownloadDirectory(activity), BACKUP);
        chooseRowAction(list, row, 0);
        waitFor(downloaded::exists);
        // The file may exist before its bytes are complete, so a second wait checks that the
        // content holds the first card; readOrEmpty keeps an unreadable file from throwing inside
        // the condition.
        waitFor(() -> new String(readOrEmpty(downloaded), StandardCharsets.UTF_8).contains("FN:Ann"));
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // A snackbar then reports the full local path.
        assertEquals("Downloaded to " + downloaded.getPath(), snackbar.getText().toString());

        // With the local copy gone, restore has to download it again.
        downloaded.delete();
        chooseRowAction(list, row, 1);
        Intent view = awaitStarted(Intent.ACTION_VIEW);
        assertEquals("text/x-vcard", view.getType());
        // The data URI must equal the one FileProvider builds for the downloaded file under the
        // app's share authority.
        assertEquals(FileProvider.getUriForFile(activity, activity.getPackageName() + ".com.ultimatesoft-il.com.share", downloaded), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(downloaded.exists());

        chooseRowAction(list, row, 2);
        // Choosing delete alone leaves the file on the server until the dialog is confirmed.
        assertTrue(new File(folder, BACKUP).exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertFalse(new File(folder, BACKUP).exists());
        assertTrue(new File(folder, "Contacts_02.02.24 11:00.vcf").exists());
    }

    @Test
    public void restartAfterTheLastBackupWentLeavesNoStaleRow() throws Exception {
        putBackup(BACKUP, "BEGIN:VCARD\nEND:VCARD\n");
        GoogleSignIn.signInAs("ann@example.com");
        RecyclerView list = open().getView().findViewById(R.id.rvAnimals);
        // Counting child views checks what is drawn, not only what the adapter holds.
        waitFor(() -> list.getChildCount() == 1);
        new File(folder, BACKUP).delete();
        // After the only backup leaves the server, a stop-and-restart cycle must refresh the list
        // to empty rather than keep drawing the old row.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> list.getChildCount() == 0);
    }

    @Test
    public void serverErrorToastsAndLostConnectionShowsNoConnection() throws Exception {
        putBackup(BACKUP, "BEGIN:VCARD\nEND:VCARD\n");
        GoogleSignIn.signInAs("ann@example.com");
        GdriveFragment fragment = open();
        RecyclerView list = fragment.getView().findViewById(R.id.rvAnimals);
        waitFor(() -> list.getAdapter() != null);

        new File(folder, BACKUP).delete();
        // The file is removed before the download, so the server answers 404 and the tab shows
        // that in a toast.
        chooseRowAction(list, 0, 0);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("404"));

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and sending the connectivity broadcast tells the tab the
        // connection is gone; idling delivers it.
        shadowOf(manager).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = fragment.getView().findViewById(R.id.no);
        assertEquals(activity.getString(R.string.no_connection), message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(View.INVISIBLE, list.getVisibility());
    }

    /**
     * Reads the activity's started intents, draining the whole queue on each poll. A later match
     * replaces an earlier one, so every queued intent is consumed.
     */
    private Intent awaitStarted(String action) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                if (action.equals(next.getAction())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Returns empty bytes while the file cannot be read, so a waitFor condition sees no match
     * instead of throwing.
     */
    private static byte[] readOrEmpty(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
