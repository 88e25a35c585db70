/*
 * Exercises the Drive upload from BackupActivity against a DriveServerStandIn that serves a
 * temporary folder, so every upload can be checked as a plain file under that folder. setUp seeds
 * one contact, makes one local backup through the backup button and waits for it, so each test
 * starts with exactly one backup file in the backup directory. Sign-in comes from the static
 * GoogleSignIn.signInAs, which tearDown resets along with stopping the server. The tests cover the
 * uploaded bytes, the listing in MainActivity's Drive tab, a failed upload and an upload that has
 * to wait for sign-in.
 */
package app.backup;

import static app.ObroVik.activities.BackupActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.ObroVik.activities.BackupActivity;
import app.ObroVik.activities.MainActivity;
import app.ObroVik.adapters.DriveFileAdapter;
import app.ObroVik.adapters.PagerAdapter;
import app.ObroVik.fragments.GdriveFragment;
import app.ObroVik.model.VcfFile;
import app.ObroVik.utils.StorageManager;
import prefs.PreferenceStore;
import standin.ContactsProviderStandIn;
import standin.DriveServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class DriveManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started fresh for each test on the drive folder and stopped in tearDown.
     */
    private DriveServerStandIn server;
    /**
     * Root folder the server serves; the tests read uploads straight from it instead of asking the
     * server.
     */
    private File drive;
    private BackupActivity activity;

    @Before
    public void setUp() throws Exception {
        drive = tmp.newFolder("drive");
        server = DriveServerStandIn.start(drive);
        // Written before any activity is built, which is the order the tests rely on for the app
        // to see this server's URL.
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication(), PreferenceStore.PrefKind.APP_DATA_PREF)
                .putString("drive_root_url", server.url());
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        // ContactsProviderStandIn keeps its contacts statically, so contacts from an earlier test
        // are cleared before the single card is added.
        ContactsProviderStandIn.clear();
        ContactsProviderStandIn.addContact("Ann", "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Ann\r\nEND:VCARD\r\n", true);
        activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        // Progress 100 marks the end of the backup, after which the first file in the backup
        // directory is taken as that backup.
        activity.backupButton.performClick();
        waitFor(() -> activity.progressBar.getProgress() == 100);
    }

    @After
    public void tearDown() {
        // signInAs sets static state, so without this reset a test's account would carry into the
        // next test.
        GoogleSignIn.signInAs(null);
        server.stop();
    }

    @Test
    public void backupUploadedFromBackupActivityIsListedByTheDriveTab() throws Exception {
        // Signed in beforehand, so the Drive click can upload at once instead of asking for
        // sign-in first.
        GoogleSignIn.signInAs("ann@example.com");
        File backup = StorageManager.getBackupDirectory(activity).listFiles()[0];
        activity.driveButton.performClick();
        waitFor(() -> activity.getString(R.string.upload_complete).equals(ShadowToast.getTextOfLatestToast()));
        // Uploads are expected inside a "My contacts backup" folder; comparing every byte shows
        // the whole file arrived unchanged.
        File uploaded = new File(drive, "My contacts backup/" + backup.getName());
        assertArrayEquals(Files.readAllBytes(backup.toPath()), Files.readAllBytes(uploaded.toPath()));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        // Selecting page 1 and then idling the main looper lets the pager create and attach the
        // Drive fragment before its view is read.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        GdriveFragment tab = (GdriveFragment) ((PagerAdapter) pager.getAdapter()).getItem(1);
        RecyclerView list = tab.getView().findViewById(R.id.rvAnimals);
        // The adapter is set only once the listing has arrived, so it is polled before item 0 is
        // read.
        waitFor(() -> list.getAdapter() != null);
        VcfFile listed = ((DriveFileAdapter) list.getAdapter()).getItem(0);
        // Backup files are expected to be named name_date.vcf: for a file a_b.vcf, dropping ".vcf"
        // and splitting on "_" gives a as the listed name and b as the date. Only the first two
        // parts are compared.
        String[] nameAndDate = backup.getName().replace(".vcf", "").split("_");
        assertEquals(nameAndDate[0], listed.getName());
        assertEquals(nameAndDate[1], listed.getDate());
    }

    @Test
    public void failedUploadReportsAndClosesTheDialog() throws Exception {
        GoogleSignIn.signInAs("ann@example.com");
        File backup = StorageManager.getBackupDirectory(activity).listFiles()[0];
        // With the local file deleted, the upload cannot read it; the error toast must name that
        // file and the progress dialog must be closed.
        backup.delete();
        activity.driveButton.performClick();
        // String.valueOf turns a null toast text into "null", so polling before any toast has been
        // shown does not throw.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(backup.getName()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void signedOutUploadWaitsForSignInThenUsesTheExistingFolder() throws Exception {
        // A folder that already holds one file; the upload must reuse it instead of creating a
        // second folder, which the count of drive's entries shows later.
        File folder = new File(drive, "My contacts backup");
        folder.mkdirs();
        Files.write(new File(folder, "older.vcf").toPath(), new byte[]{1});
        // No account is signed in, so the click starts the sign-in activity for a result instead
        // of uploading.
        activity.driveButton.performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent signIn = shadow.getNextStartedActivityForResult().intent;
        shadowOf(Looper.getMainLooper()).idle();
        // Still one file after idling: nothing is uploaded while sign-in is pending.
        assertEquals(1, folder.list().length);

        // The account is set before the result is delivered, because GoogleSignIn answers with
        // whatever account is set when the result is read.
        GoogleSignIn.signInAs("ann@example.com");
        shadow.receiveResult(signIn, Activity.RESULT_OK, new Intent());
        waitFor(() -> activity.getString(R.string.upload_complete).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, drive.list().length);
        // The single local backup's name must now be in the existing folder next to the older
        // file.
        assertTrue(new File(folder, StorageManager.getBackupDirectory(activity).list()[0]).exists());
    }
}
