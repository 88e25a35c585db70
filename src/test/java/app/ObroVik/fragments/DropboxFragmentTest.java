/*
 * Drives the third tab of the main screen's pager against an HTTP server that serves a temporary
 * folder holding two vCard files. The tests check the tab's log-in button, its file list, the
 * download, restore and delete actions, the storage-permission prompt, and how server errors and a
 * lost network reach the user. Before each test, startServer writes the files, starts the server
 * and stores its loopback URL under dropbox_server_url. Each test then calls open, which stores an
 * access token if one is given and builds MainActivity. Row actions go through choose, and
 * activities the tab launches are found with waitForStarted, which reads the application's queue
 * of started activities.
 */
package app.ObroVik.fragments;

import static app.ObroVik.activities.BackupActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ObroVik.R;
import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.ObroVik.activities.MainActivity;
import app.ObroVik.activities.RecoverActivityTest;
import app.ObroVik.adapters.PagerAdapter;
import app.backup2.BackupPaths;
import prefs.PreferenceStore;
import standin.ContactsProviderStandIn;
import standin.DropboxServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class DropboxFragmentTest {
    /**
     * One minimal vCard 3.0 card that both server files hold, so a download is checked by
     * comparing the whole local file with this exact text.
     */
    private static final String VCARD = "BEGIN:VCARD\nVERSION:3.0\nFN:Ann\nEND:VCARD\n";

    /**
     * Holds the folder the server serves, and JUnit deletes it after each test, so files removed
     * by one test are back for the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private DropboxServerStandIn server;
    /**
     * The served folder itself; deletes are checked by looking for files here directly rather than
     * by asking the server.
     */
    private File remote;
    private MainActivity activity;
    private DropboxFragment fragment;

    @Before
    public void startServer() throws Exception {
        new RecoverActivityTest().forgetFileProviderRoots();
        remote = tmp.newFolder("dropbox");
        // Two files with different names let the tests tell the rows apart.
        Files.write(new File(remote, "home_2024.vcf").toPath(), VCARD.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(remote, "work_2023.vcf").toPath(), VCARD.getBytes(StandardCharsets.UTF_8));
        server = new DropboxServerStandIn(remote);
        // MainActivity counts the phone's contacts on start.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        // Empties the provider's data so every test starts with the same contacts, whatever an
        // earlier test stored.
        ContactsProviderStandIn.clear();
        // start returns the port the server listens on, so the URL is loopback plus that port; it
        // is stored before open builds MainActivity, so the tab's first listing already uses it.
        PreferenceStore.getInstance(app, PreferenceStore.PrefKind.APP_DATA_PREF)
                .putString("dropbox_server_url", "http://127.0.0.1:" + server.start());
    }

    @After
    public void stopServer() {
        // Also runs after serverErrorsReachTheUserAsToasts has stopped the server itself, so that
        // test calls stop twice.
        server.stop();
    }

    @Test
    public void withoutTokenShowsLogInButtonThatStartsDropboxAuth() {
        // No token is stored, so the tab shows its logged-out state.
        open(null);
        TextView button = fragment.getView().findViewById(R.id.actionBtn);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(app.getString(R.string.log_in), button.getText().toString());
        button.performClick();
        // The click's started activity is recorded on the application, not the activity, and it
        // must be the Dropbox library's AuthActivity.
        assertEquals(AuthActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsDownloadsRestoresAndDeletesFiles() throws Exception {
        // Granting write storage beforehand skips the rationale dialog, so choosing download
        // starts it straight away.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open("token");
        RecyclerView list = fragment.getView().findViewById(R.id.rvAnimals);
        // The list is filled only after a network call, so the test waits for an adapter holding
        // both files instead of asserting at once.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals(View.INVISIBLE, fragment.getView().findViewById(R.id.actionBtn).getVisibility());
        // Row order is not assumed: home is 0 if the first row shows home_2024.vcf and otherwise
        // 1, and the other row must then be work_2023.vcf.
        int home = rowText(list, 0).equals("home_2024.vcf") ? 0 : 1;
        assertEquals("work_2023.vcf", rowText(list, 1 - home));
        File downloaded = new File(BackupPaths.getDownloadsPath(), "home_2024.vcf");

        // Item 0 is download. By the time the create-document request is seen, the file must
        // already hold the server's bytes.
        choose(list, home, 0);
        waitForStarted(Intent.ACTION_CREATE_DOCUMENT);
        assertEquals(VCARD, new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));

        // The local copy is deleted first, so restore has to download the file again before
        // opening it.
        downloaded.delete();
        choose(list, home, 1);
        // Restore hands the file to a viewer through a content URI whose last segment is the file
        // name, with the vCard type and a read grant so the other app may open it.
        Intent view = waitForStarted(Intent.ACTION_VIEW);
        assertEquals("text/x-vcard", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals(downloaded.getName(), view.getData().getLastPathSegment());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(downloaded.exists());

        choose(list, home, 2);
        // Item 2 only asks. The positive button sends the delete, and afterwards one row remains:
        // work_2023.vcf at position 0, with only that file left in the folder.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertFalse(new File(remote, "home_2024.vcf").exists());
        assertTrue(new File(remote, "work_2023.vcf").exists());
        assertEquals("work_2023.vcf", rowText(list, 0));
    }

    @Test
    public void downloadAsksForStoragePermissionFirstAndRunsOnceGranted() throws Exception {
        open("token");
        RecyclerView list = fragment.getView().findViewById(R.id.rvAnimals);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // No permission was granted in this test, so download first shows a rationale dialog
        // carrying the allow_perm text.
        choose(list, 0, 0);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.allow_perm), shadowOf(rationale).getMessage().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the rationale posts the permission request, and idling the main looper lets it
        // reach the activity.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code is the DOWNLOAD action's code, which ties the later result back to the
        // waiting download.
        assertEquals(DropboxFragment.FileAction.DOWNLOAD.getCode(), request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // While the request is pending, nothing has been downloaded.
        assertFalse(new File(BackupPaths.getDownloadsPath(), rowText(list, 0)).exists());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Feeding a granted result into the activity makes the fragment run the waiting download,
        // which ends in the same create-document request as in the previous test.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitForStarted(Intent.ACTION_CREATE_DOCUMENT);
        assertTrue(new File(BackupPaths.getDownloadsPath(), rowText(list, 0)).exists());
    }

    @Test
    public void serverErrorsReachTheUserAsToasts() throws Exception {
        open("token");
        RecyclerView list = fragment.getView().findViewById(R.id.rvAnimals);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // The file is gone on the server before the user deletes it here.
        assertTrue(new File(remote, rowText(list, 0)).delete());
        choose(list, 0, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast carries the server's error text, matched here by not_found. Because the delete
        // failed, both rows stay.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("not_found"));
        assertEquals(2, list.getAdapter().getItemCount());

        // The server is unreachable when the tab lists the folder.
        ShadowToast.reset();
        server.stop();
        // With the server stopped, detaching and reattaching the fragment rebuilds its view, which
        // lists the folder again and fails.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // After the failure toast, the no text is shown and the progress bar is hidden, so the tab
        // does not keep spinning.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.no).getVisibility());
        assertEquals(View.INVISIBLE, fragment.getView().findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void lostConnectionShowsNoConnectionText() throws Exception {
        open("token");
        View progress = fragment.getView().findViewById(R.id.progressBar);
        // Waits until the first listing has ended and hidden the progress bar before the network
        // is cut.
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
        // Clearing the active network and sending the connectivity broadcast is what tells the tab
        // the connection is gone; idling the looper delivers the broadcast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        TextView no = fragment.getView().findViewById(R.id.no);
        assertEquals(app.getString(R.string.no_connection), no.getText().toString());
        assertEquals(View.VISIBLE, no.getVisibility());
        assertEquals(View.INVISIBLE, fragment.getView().findViewById(R.id.rvAnimals).getVisibility());
    }

    /**
     * commit writes the token synchronously, before the activity is built. setup runs the full
     * activity start, index 2 selects this tab, and idling lets the pager create the fragment and
     * its view before it is read back through the adapter.
     */
    private void open(String token) {
        if (token != null) {
            app.getSharedPreferences("access", Context.MODE_PRIVATE).edit().putString("ACCESS_KEY", token).commit();
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (DropboxFragment) ((PagerAdapter) pager.getAdapter()).getItem(2);
    }

    /** Taps a row and then one item of its menu: 0 download, 1 restore, 2 delete. */
    private static void choose(RecyclerView list, int row, int item) {
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Idling runs the work the menu posted to the main looper; results that come from the
        // server arrive later, so callers still wait with waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row with no view, so this reads only
     * rows that are laid out.
     */
    private static String rowText(RecyclerView list, int row) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.name)).getText().toString();
    }

    /** Waits until the tab starts an activity with this action; others started before it are skipped. */
    private Intent waitForStarted(String action) throws InterruptedException {
        // A one-element array lets the lambda store the match, since a lambda cannot assign a
        // local variable.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // The loop stops at the first match, so intents queued after it stay for a later call,
            // and a later poll reads only newly started activities.
            for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (action.equals(next.getAction())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
