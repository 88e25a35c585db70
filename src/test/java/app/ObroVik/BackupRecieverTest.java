/*
 * Robolectric tests of two broadcast receivers. The backup alarm receiver must start BackupTask,
 * which then writes a backup file with no screen open. The reminder receiver must post
 * notification 100, whose tap opens MainActivity.
 */
package app.ObroVik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ObroVik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.ObroVik.activities.BackupActivityTest;
import app.ObroVik.activities.MainActivity;
import app.backup2.BackupPaths;

@RunWith(RobolectricTestRunner.class)
public class BackupRecieverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void alarmStartsTheServiceThatWritesABackupWithNoScreen() throws Exception {
        BackupActivityTest.addContacts();
        new BackupReciever().onReceive(app, new Intent());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BackupTask.class.getName(), start.getComponent().getClassName());
        // Robolectric records started services but does not run them, so the test builds
        // BackupTask from the recorded intent and drives its start command itself.
        BackupTask service = Robolectric.buildService(BackupTask.class, start).create().startCommand(0, 1).get();
        // The service works in the background; the test waits until it stops itself, its sign of
        // being done.
        BackupActivityTest.waitFor(() -> shadowOf(service).isStoppedBySelf());
        File[] files = new File(BackupPaths.getBackupPath(app)).listFiles();
        // Exactly one file, holding all three contacts.
        assertEquals(1, files.length);
        assertEquals(3, BackupActivityTest.cards(BackupActivityTest.read(files[0])));
    }

    @Test
    public void reminderTapOpensMainActivity() {
        new Notification_reciever().onReceive(app, new Intent());
        // 100 is the id the reminder is looked up by; its text and tap target are then checked.
        Notification reminder = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        assertEquals(app.getString(R.string.active), shadowOf(reminder).getContentText());
        assertEquals(MainActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
