package app.storage2;

import static app.ObroVik.activities.BackupActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.ObroVik.activities.BackupActivity;
import app.ObroVik.activities.BackupActivityTest;

/** DocumentPicker through BackupActivity, which registers its launchers and asks it for the copy. */
@RunWith(RobolectricTestRunner.class)
public class DocumentPickerTest {

    @Test
    public void cancelledPickerStillFinishesTheBackup() throws Exception {
        BackupActivityTest.addContacts();
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        activity.uploadButton.performClick();
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertTrue(request.getStringExtra(Intent.EXTRA_TITLE).endsWith(".vcf"));
        assertEquals(Uri.parse("content://com.android.externalstorage.documents/document/primary:Download"),
                request.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        assertTrue(activity.progressBar.getProgress() < 100);

        shadow.receiveResult(request, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, activity.progressBar.getProgress());
        assertTrue(activity.shareButton.isShown() && activity.uploadButton.isEnabled());
    }
}
