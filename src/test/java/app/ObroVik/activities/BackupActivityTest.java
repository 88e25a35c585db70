/*
 * Robolectric tests of BackupActivity, driven through its buttons. Each test backs up the contacts
 * of ContactsProviderStandIn, runs the main looper until the progress bar or result text shows the
 * end, then reads the written vCard file to count cards and check content. Further tests cover a
 * provider that streams cards through a pipe, unreadable and missing contacts, the stored
 * document-tree folder behind uploadButton with its create-document step, and uploads to
 * DropboxServerStandIn over a temporary folder. The static helpers are public so
 * BackupRecieverTest can reuse them.
 */
package app.ObroVik.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;

import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.ObroVik.utils.StorageManager;
import prefs.PreferenceStore;
import standin.ContactsProviderStandIn;
import standin.DropboxServerStandIn;
import standin.ExternalStorageDocumentsStandIn;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

    /** Three contacts, the second with a JPEG photo. */
    public static void addContacts() {
        // Registering under the contacts authority makes the activity's contact queries reach
        // ContactsProviderStandIn.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        // The provider's contacts are shared through static calls, so they are cleared first to
        // keep earlier tests' contacts out.
        ContactsProviderStandIn.clear();
        for (String name : new String[]{"Ann", "Bob", "Cy"}) {
            // Bob's photo line ends with a blank line, which closes a base64 value in vCard 2.1;
            // the others get no photo.
            String photo = name.equals("Bob") ? "PHOTO;ENCODING=BASE64;JPEG:/9j/4AAQSkZJRgABAQAAAQABAAD\r\n\r\n" : "";
            ContactsProviderStandIn.addContact(name, "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:" + name
                    + "\r\nTEL;CELL:555\r\n" + photo + "END:VCARD\r\n", true);
        }
    }

    /**
     * Runs the main looper until done holds, up to 30 s; background tasks and local servers post
     * back to it. Rounds of real sleep: the sandbox's System.currentTimeMillis is its own clock.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean met = done.getAsBoolean();
        // At most 3000 rounds of 10 ms, which is the 30 s limit; a condition that is already true
        // returns before any sleep.
        for (int i = 0; i < 3000 && !met; i++) {
            Thread.sleep(10);
            // Idling the main looper runs what background work posted back, such as progress and
            // result updates.
            shadowOf(Looper.getMainLooper()).idle();
            met = done.getAsBoolean();
        }
        assertTrue(met);
    }

    public static String read(File file) throws Exception {
        // Decodes with the platform's default charset.
        return new String(Files.readAllBytes(file.toPath()));
    }

    public static int cards(String text) {
        // The -1 limit keeps trailing empty pieces, so n markers always give n + 1 pieces. For
        // example, "xBEGIN:VCARD" splits into "x" and "", counting 1, where the default limit
        // would drop the "" and count 0.
        return text.split("BEGIN:VCARD", -1).length - 1;
    }

    /**
     * The contacts stand-in whose vCards come through a pipe in two writes, as the phone's
     * provider streams them, so a reader may find only the first part available at first.
     */
    public static class PipedContacts extends ContactsProviderStandIn {
        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
            // Reads the whole card from the parent's file first, so the pipe can be fed from
            // memory.
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(openFile(uri, mode))) {
                byte[] card = in.readAllBytes();
                // nanoTime keeps the pipe name of each opened card distinct.
                File fifo = new File(getContext().getCacheDir(), "pipe" + System.nanoTime());
                // mkfifo must exist on the machine running the tests.
                new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
                // The write end runs on its own thread because opening either end of a FIFO blocks
                // until the other end is opened.
                Thread writer = new Thread(() -> {
                    try (FileOutputStream out = new FileOutputStream(fifo)) {
                        out.write(card, 0, card.length / 2);
                        out.flush();
                        // The pause between the halves is what makes a reader see a partial card.
                        // Example: a 61-byte card goes as 30 bytes, then 31.
                        Thread.sleep(100);
                        out.write(card, card.length / 2, card.length - card.length / 2);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
                // A daemon, so a writer that never finds a reader cannot keep the test run alive.
                writer.setDaemon(true);
                writer.start();
                // UNKNOWN_LENGTH, since a pipe has no size to report.
                return new AssetFileDescriptor(ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
            } catch (Exception e) {
                throw new FileNotFoundException(e.toString());
            }
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackupActivity activity;
    private DropboxServerStandIn dropbox;

    @Before
    public void setUp() throws Exception {
        new RecoverActivityTest().forgetFileProviderRoots();
        addContacts();
        // setup moves the activity through create, start and resume, so its buttons are ready for
        // clicks.
        activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
    }

    @After
    public void stopDropbox() {
        // Only the Dropbox tests start a server; the others leave dropbox null.
        if (dropbox != null) dropbox.stop();
    }

    @Test
    public void backupWritesOneVcfWithoutPhotosShowsResultAndShares() throws Exception {
        // With the "photo" setting true, the backup must leave photos out.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("photo", true).commit();
        activity.backupButton.performClick();
        // Progress 100 marks the end of the backup run.
        waitFor(() -> activity.progressBar.getProgress() == 100);

        File[] files = StorageManager.getBackupDirectory(activity).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".vcf"));
        String text = read(files[0]);
        assertEquals(3, cards(text));
        // Bob's PHOTO line must be gone even though his card is kept.
        assertFalse(text.contains("PHOTO"));
        assertEquals(View.VISIBLE, activity.resultView.getVisibility());
        assertEquals("Backup saved to " + files[0].getPath(), activity.resultView.getText().toString());
        assertTrue(activity.shareButton.isShown() && activity.shareButton.isEnabled());
        assertEquals(View.VISIBLE, activity.driveButton.getVisibility());

        activity.shareButton.performClick();
        // Robolectric records started activities, so the chooser is inspected instead of shown;
        // the ACTION_SEND intent is its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared content URI must point at the backup just written.
        assertTrue(stream.getPath().endsWith(files[0].getName()));
    }

    @Test
    public void photoIsKeptWhenTheSettingIsOff() throws Exception {
        activity.backupButton.performClick();
        waitFor(() -> activity.progressBar.getProgress() == 100);
        assertTrue(read(StorageManager.getBackupDirectory(activity).listFiles()[0]).contains("PHOTO;ENCODING=BASE64;JPEG"));
    }

    @Test
    public void cardsStreamedInPartsAreBackedUpWholeAndNotLogged() throws Exception {
        // Replaces the provider registered in setUp with PipedContacts before the backup starts.
        Robolectric.setupContentProvider(PipedContacts.class, ContactsContract.AUTHORITY);
        activity.backupButton.performClick();
        waitFor(() -> activity.progressBar.getProgress() == 100);
        String text = read(StorageManager.getBackupDirectory(activity).listFiles()[0]);
        // Counting END:VCARD rather than BEGIN:VCARD proves that the second half of each card
        // arrived.
        assertEquals(3, text.split("END:VCARD", -1).length - 1);
        // No log line may carry an FN: line, so contact names never reach the log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("FN:"));
    }

    @Test
    public void aContactWhoseCardCannotBeOpenedIsSkipped() throws Exception {
        // Listed, but without a vCard the provider can open.
        ContactsProviderStandIn.addContact("Dee", null, true);
        // The backup must still hold exactly the three readable cards and report success.
        activity.backupButton.performClick();
        waitFor(() -> activity.progressBar.getProgress() == 100);
        File[] files = StorageManager.getBackupDirectory(activity).listFiles();
        assertEquals(3, cards(read(files[0])));
        assertEquals("Backup saved to " + files[0].getPath(), activity.resultView.getText().toString());
    }

    @Test
    public void everyOneOf102ContactsIsBackedUpOnce() throws Exception {
        ContactsProviderStandIn.clear();
        for (int i = 1; i <= 102; i++) {
            ContactsProviderStandIn.addContact("C" + i, "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:C" + i + "\r\nEND:VCARD\r\n", true);
        }
        activity.backupButton.performClick();
        waitFor(() -> activity.resultView.getText().length() > 0);
        String text = read(StorageManager.getBackupDirectory(activity).listFiles()[0]);
        assertEquals(102, cards(text));
        // The trailing CRLF pins the exact name, since "FN:C10" alone would also match inside
        // "FN:C101".
        assertTrue(text.contains("FN:C101\r\n") && text.contains("FN:C102\r\n"));
    }

    @Test
    public void noContactsIsNoSavedBackup() throws Exception {
        ContactsProviderStandIn.clear();
        activity.backupButton.performClick();
        waitFor(() -> activity.progressBar.getProgress() == 100);
        // With nothing to back up, the only signal is an "Error" toast, and no result text is
        // shown.
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertEquals("", activity.resultView.getText().toString());
    }

    @Test
    public void otherVersionReportsNoBackupWhenItsStoredFolderIsNoFolder() throws Exception {
        // "Tree" is created as a plain file, so the stored tree URI points at something that is
        // not a folder.
        new File(Environment.getExternalStorageDirectory(), "Tree").createNewFile();
        // Serves the document-tree URIs that ExternalStorageDocumentsStandIn.treeUri builds.
        Robolectric.setupContentProvider(ExternalStorageDocumentsStandIn.class, ExternalStorageDocumentsStandIn.AUTHORITY);
        PreferenceStore.get(activity, PreferenceStore.PrefKind.APP_DATA_PREF)
                .putString("saf_folder_uri", ExternalStorageDocumentsStandIn.treeUri("Tree").toString());
        activity.uploadButton.performClick();
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        // Cancelling the requested screen must end the run at 100 with no result text.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, activity.progressBar.getProgress());
        assertEquals("", activity.resultView.getText().toString());
    }

    @Test
    public void otherVersionWritesIntoBackupsOfTheStoredTreeThenThePickedCopy() throws Exception {
        File ext = Environment.getExternalStorageDirectory();
        // Here "Tree" is a real folder, so the backup goes into its Backups subfolder.
        new File(ext, "Tree").mkdirs();
        Robolectric.setupContentProvider(ExternalStorageDocumentsStandIn.class, ExternalStorageDocumentsStandIn.AUTHORITY);
        PreferenceStore.get(activity, PreferenceStore.PrefKind.APP_DATA_PREF)
                .putString("saf_folder_uri", ExternalStorageDocumentsStandIn.treeUri("Tree").toString());

        activity.uploadButton.performClick();
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        // The backup is already in Tree/Backups before the create-document request is answered.
        File[] backups = new File(ext, "Tree/Backups").listFiles();
        assertEquals(1, backups.length);
        assertEquals(3, cards(read(backups[0])));

        File copy = new File(ext, "copy.vcf");
        // Answering with a file Uri makes the activity write its copy into copy.vcf.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, cards(read(copy)));
        assertEquals(100, activity.progressBar.getProgress());
        assertTrue(activity.resultView.getText().toString().contains(backups[0].getName()));
        assertTrue(activity.shareButton.isShown() && activity.openButton.isShown());
    }

    @Test
    public void dropboxButtonUploadsTheBackupIntoTheFolderTheDropboxTabLists() throws Exception {
        File remote = backUpTwoContactsWithDropbox("token");
        // The only backup file, holding the helper's two contacts.
        File backup = StorageManager.getBackupDirectory(activity).listFiles()[0];
        assertEquals(2, cards(read(backup)));

        activity.dropBoxButton.performClick();
        // String.valueOf turns a missing toast into "null", so the check never throws before a
        // toast appears.
        waitFor(() -> "Upload complete".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The upload must land at the top of the served folder under the backup's own name, byte
        // for byte.
        assertArrayEquals(Files.readAllBytes(backup.toPath()), Files.readAllBytes(new File(remote, backup.getName()).toPath()));
    }

    @Test
    public void dropboxButtonWithoutTokenStartsTheLogInAndUploadsNothing() throws Exception {
        File remote = backUpTwoContactsWithDropbox(null);

        activity.dropBoxButton.performClick();
        // With no token, the button starts Dropbox's AuthActivity.
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Idling runs anything that was posted, so a stray upload would show up in remote before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, remote.list().length);
    }

    /** Points the app at a Dropbox stand-in over an empty folder, stores a given token, backs up two contacts. */
    private File backUpTwoContactsWithDropbox(String token) throws Exception {
        // The server serves this empty temporary folder, which TemporaryFolder deletes after the
        // test.
        File remote = tmp.newFolder("dropbox");
        dropbox = new DropboxServerStandIn(remote);
        PreferenceStore.get(activity, PreferenceStore.PrefKind.APP_DATA_PREF)
                .putString("dropbox_server_url", "http://127.0.0.1:" + dropbox.start());
        if (token != null) {
            // commit writes the token synchronously, so it is stored before the backup runs.
            activity.getSharedPreferences("access", Context.MODE_PRIVATE).edit().putString("ACCESS_KEY", token).commit();
        }
        // Replaces the three contacts from setUp with two, so the backup holds exactly two cards.
        ContactsProviderStandIn.clear();
        for (String name : new String[]{"Ann", "Bob"}) {
            ContactsProviderStandIn.addContact(name, "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:" + name + "\r\nEND:VCARD\r\n", true);
        }
        activity.backupButton.performClick();
        waitFor(() -> activity.progressBar.getProgress() == 100);
        return remote;
    }
}
