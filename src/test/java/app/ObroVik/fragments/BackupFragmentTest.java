/*
 * Tests BackupFragment under Robolectric against a DriveServerStandIn that serves a temporary
 * folder. The download folder is a tree on external storage, reached through
 * ExternalStorageDocumentsStandIn. setUp writes one vCard backup into the served "My contacts
 * backup" folder, signs in, attaches the fragment, sends a connectivity broadcast and waits for a
 * single row. Each test then changes files, preferences or the network and sends the broadcast
 * again to reload the list. Results are read from toasts, started intents, dialogs and files on
 * disk, and tearDown signs out and stops the server.
 */
package app.ObroVik.fragments;

import static app.ObroVik.activities.BackupActivityTest.waitFor;
import static app.ObroVik.fragments.GdriveFragmentTest.chooseRowAction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import prefs.PreferenceStore;
import standin.DriveServerStandIn;
import standin.ExternalStorageDocumentsStandIn;

@RunWith(RobolectricTestRunner.class)
public class BackupFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set anew in setUp for every test; backup is the file the server lists, so deleting it
     * changes what the next reload finds.
     */
    DriveServerStandIn server;
    File backup;
    AppCompatActivity activity;
    BackupFragment fragment;
    RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = DriveServerStandIn.start(tmp.newFolder("drive"));
        // tmp.newFolder("drive") is the server's root, so this folder sits inside what the server
        // serves.
        File folder = new File(tmp.getRoot(), "drive/My contacts backup");
        folder.mkdirs();
        // The test expects this name to show as name "Contacts_01.02.24" and date "01.02.24
        // 10:30", with the underscore in the time read as a colon.
        backup = new File(folder, "Contacts_01.02.24 10_30.vcf");
        Files.write(backup.toPath(), "BEGIN:VCARD\nFN:Ann\nEND:VCARD\n".getBytes(StandardCharsets.UTF_8));
        // Registers the provider under its authority so the tree and document URIs set below
        // resolve to it.
        Robolectric.setupContentProvider(ExternalStorageDocumentsStandIn.class, ExternalStorageDocumentsStandIn.AUTHORITY);
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme must be set before setup(), because setup runs onCreate and inflation needs
        // it.
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
        PreferenceStore prefs = PreferenceStore.getInstance(activity, PreferenceStore.PrefKind.APP_DATA_PREF);
        prefs.putString("drive_root_url", server.url());
        // The download target is the "Tree" tree, whose backing folder is created on the next
        // line.
        prefs.putString("saf_folder_uri", ExternalStorageDocumentsStandIn.treeUri("Tree").toString());
        new File(Environment.getExternalStorageDirectory(), "Tree").mkdirs();
        GoogleSignIn.signInAs("ann@example.com");

        fragment = new BackupFragment();
        // commitNow attaches the fragment synchronously, so getView() below already returns its
        // inflated layout.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The system's connectivity broadcast, which lets the page load.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        list = fragment.getView().findViewById(R.id.rvAnimals);
        // The list loads asynchronously; tests rely on it already holding exactly the one backup.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
    }

    @After
    public void tearDown() {
        // Sign-in is static state, so clearing it keeps a later test from starting signed in.
        GoogleSignIn.signInAs(null);
        server.stop();
    }

    @Test
    public void signedInListsDownloadsRestoresAndDeletesOnDrive() throws Exception {
        // Action 0 on the first row downloads; the file is expected under Tree/Downloads with the
        // time and extension dropped from its name.
        chooseRowAction(list, 0, 0);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Contacts_01.02.24", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("01.02.24 10:30", ((TextView) row.findViewById(R.id.date)).getText().toString());

        File downloaded = new File(Environment.getExternalStorageDirectory(), "Tree/Downloads/Contacts_01.02.24");
        waitFor(() -> activity.getString(R.string.success_download_p).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("BEGIN:VCARD\nFN:Ann\nEND:VCARD\n", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));

        // Action 1 is expected to open the backup with an ACTION_VIEW intent of type text/x-vcard,
        // using a content URI of the documents provider.
        chooseRowAction(list, 0, 1);
        Intent[] view = new Intent[1];
        // The one-element array lets the lambda store the intent it polled, since captured locals
        // must be effectively final.
        waitFor(() -> (view[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("text/x-vcard", view[0].getType());
        assertTrue(view[0].getData().toString().startsWith("content://" + ExternalStorageDocumentsStandIn.AUTHORITY));

        // Action 2 asks for confirmation; after the positive button the row goes away and the file
        // is removed from the served folder.
        chooseRowAction(list, 0, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertFalse(backup.exists());
    }

    /** A row that RecyclerView hands from one backup to the other shows the new one's date. */
    @Test
    public void aReusedRowShowsTheDateOfItsNewBackup() throws Exception {
        // An empty file whose name carries no date, so its row is expected to show an empty date.
        Files.write(new File(backup.getParentFile(), "My backup.vcf").toPath(), new byte[0]);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        RecyclerView.ViewHolder[] rows = {list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1)};
        for (int i = 0; i < 2; i++) {
            // Each holder is rebound to the other position, so a row that showed "01.02.24 10:30"
            // must clear it when it now shows "My backup.vcf".
            list.getAdapter().bindViewHolder(rows[i], 1 - i);
            String name = ((TextView) rows[i].itemView.findViewById(R.id.name)).getText().toString();
            assertEquals(name.equals("My backup.vcf") ? "" : "01.02.24 10:30", ((TextView) rows[i].itemView.findViewById(R.id.date)).getText().toString());
        }
    }

    @Test
    public void missingFolderListsNothingAndAFailedSearchEndsTheSpinner() throws Exception {
        View spinner = fragment.getView().findViewById(R.id.progressBar);
        // The file goes first because File.delete fails on a non-empty folder.
        backup.delete();
        backup.getParentFile().delete();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> list.getAdapter().getItemCount() == 0 && spinner.getVisibility() == View.GONE);

        // Nothing is expected to answer on port 1, so the search fails and the generic error toast
        // appears.
        PreferenceStore.getInstance(activity, PreferenceStore.PrefKind.APP_DATA_PREF).putString("drive_root_url", "http://127.0.0.1:1/");
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> activity.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
        // The spinner must be hidden after a failed search as well as after an empty one.
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void failedDownloadsCloseTheDialogAndRestoreOpensNothing() throws Exception {
        // With no download folder set, the download is expected to stop with a toast and the
        // progress dialog to be closed.
        PreferenceStore.getInstance(activity, PreferenceStore.PrefKind.APP_DATA_PREF).putString("saf_folder_uri", "");
        chooseRowAction(list, 0, 0);
        waitFor(() -> activity.getString(R.string.select_download_folder).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The file is gone from the server, so opening it is expected to fail with a 404 message
        // and start no activity.
        backup.delete();
        chooseRowAction(list, 0, 1);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("404"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void lostConnectionShowsNoConnectionOverTheListAndReconnectingReloads() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network is kept so it can be restored for the reconnect step.
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is handled on the main looper, so it is idled before the message view is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = fragment.getView().findViewById(R.id.no);
        assertEquals(activity.getString(R.string.no_connection), message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());

        // Deleting the backup before reconnecting lets the test tell a real reload, which finds no
        // rows and shows notf, from the old list.
        backup.delete();
        shadowOf(manager).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(activity.getString(R.string.notf), message.getText().toString());
    }
}
