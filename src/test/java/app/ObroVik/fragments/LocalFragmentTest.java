/*
 * Checks the local backups tab of the main screen against files in the app's backup directory. One
 * test uses a backup written through the scheduled path: the receiver starts BackupTask, which is
 * run to completion. The other places a file by hand whose name has a second underscore, next to a
 * stray file. Rows are worked through the same menu as the other tabs: item 1 opens the file in a
 * viewer, and item 2 asks before deleting.
 */
package app.ObroVik.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ObroVik.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import app.ObroVik.BackupReciever;
import app.ObroVik.BackupTask;
import app.ObroVik.activities.BackupActivityTest;
import app.ObroVik.activities.MainActivity;
import app.ObroVik.activities.RecoverActivityTest;
import app.ObroVik.utils.StorageManager;

@RunWith(RobolectricTestRunner.class)
public class LocalFragmentTest {

    @Before
    public void forgetFileProviderRoots() throws Exception {
        new RecoverActivityTest().forgetFileProviderRoots();
    }

    /** The backup is written by the scheduled backup, as the alarm starts it. */
    @Test
    public void listsScheduledBackupRestoresItAndDeletesOnlyAfterYes() throws Exception {
        BackupActivityTest.addContacts();
        Application app = RuntimeEnvironment.getApplication();
        // The receiver is called as the alarm would call it. It starts BackupTask, whose intent is
        // taken from the application to build and run the service, and the test waits until the
        // service stops itself.
        new BackupReciever().onReceive(app, new Intent());
        BackupTask service = Robolectric.buildService(BackupTask.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        BackupActivityTest.waitFor(() -> shadowOf(service).isStoppedBySelf());
        // The first file in the backup directory is the backup just written, and the list must
        // then show exactly one row for it.
        File backup = StorageManager.getBackupDirectory(app).listFiles()[0];
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment local = null;
        // The local tab is found among the fragment manager's fragments by its type rather than by
        // pager index.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof LocalFragment) local = f;
        RecyclerView list = local.getView().findViewById(R.id.rvAnimals);
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("Contacts", ((TextView) row.itemView.findViewById(R.id.name)).getText().toString());
        // The date column must read like 01.02.24 10:30: three two-digit groups joined by dots, a
        // space, then hours and minutes.
        assertTrue(((TextView) row.itemView.findViewById(R.id.date)).getText().toString().matches("\\d\\d\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d"));

        row.itemView.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Opening the viewer involves no network step, so its intent is read straight from the
        // activity.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/x-vcard", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals(backup.getName(), view.getData().getLastPathSegment());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        row.itemView.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(backup.exists());
        // Pressing the negative button must keep both the file and the row.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(backup.exists());
        assertEquals(1, list.getAdapter().getItemCount());

        row.itemView.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Only the positive button deletes the file and removes the row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(backup.exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** A name with two "_", as the other backup writes it, and a stray file without "_". */
    @Test
    public void listsEachBackupOnceAndFindsItsFileAgain() throws Exception {
        File folder = StorageManager.getBackupDirectory(RuntimeEnvironment.getApplication());
        File backup = new File(folder, "Contacts_01.02.24 10_30.vcf");
        // The file name has two underscores yet must give a single row, and notes, which has no
        // underscore, must be left out. Both files exist before the activity starts, so the first
        // listing sees them.
        assertTrue(backup.createNewFile() && new File(folder, "notes").createNewFile());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        // Moving to the third tab and back without animation means the list is checked after a
        // return to the local tab.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView().findViewById(R.id.rvAnimals);
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The viewer's URI ends with the exact file name, so the row leads back to its file
        // despite the extra underscore.
        assertEquals(backup.getName(), shadowOf(main).getNextStartedActivity().getData().getLastPathSegment());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming delete removes that same file.
        assertFalse(backup.exists());
    }
}
