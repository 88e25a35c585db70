/*
 * Checks how access to the storage folder is requested and kept. One test goes through
 * VcfEditorActivity's rename button, and the other calls StorageAccessHelper directly on a bare
 * AppCompatActivity. answer replies to the oldest pending activity-for-result request with a given
 * uri and returns that request so its action and extras can be checked. Requests are answered in
 * the order the activity started them: the create-document request comes first, then the
 * folder-tree request.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;

import app.ObroVik.activities.VcfEditorActivity;
import app.ObroVik.activities.VcfEditorActivityTest;

import com.ObroVik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class StorageAccessHelperTest {

    /**
     * Takes the next pending request off the queue and answers it RESULT_OK with the uri as data;
     * with no request pending, reading request.intent throws a NullPointerException.
     */
    private static Intent answer(Activity activity, Uri uri) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return request.intent;
    }

    /** Saving under a new name asks for the storage folder first; a granted folder is kept. */
    @Test
    public void grantedFolderIsStoredAsSafFolderUriAndAskedOnlyOnce() throws Exception {
        VcfEditorActivity activity = VcfEditorActivityTest.open(VcfEditorActivityTest.threeCards());
        VcfEditorActivityTest.listed(activity, 3);
        // The same folder as a document uri and as a tree uri; only the tree form must end up
        // stored.
        Uri created = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AContactsBackup");
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AContactsBackup");

        activity.findViewById(R.id.rename_file).performClick();
        Intent create = answer(activity, created);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The suggested title is the folder name, with no extension.
        assertEquals("ContactsBackup", create.getStringExtra(Intent.EXTRA_TITLE));
        Intent openTree = answer(activity, tree);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, openTree.getAction());
        // The tree picker opens at the document just created, which is passed as
        // EXTRA_INITIAL_URI.
        assertEquals(created, openTree.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        // Idling runs the result handling posted to the main looper before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(tree.toString(), PreferenceStore.get(activity, PreferenceStore.PrefKind.APP_DATA_PREF).getString("saf_folder_uri"));
        assertTrue(StorageAccessHelper.hasPersistedUriPermission(activity, tree.toString()));
        // The grant is followed by a dialog; it is dismissed so that the dialog found after the
        // second click is a new one.
        assertNotNull(ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().dismiss();

        activity.findViewById(R.id.rename_file).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No picker is started the second time: a granted, persisted folder is reused and only the
        // dialog appears.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dismissedPickerReportsCancelled() {
        new File(Environment.getExternalStorageDirectory(), "ContactsBackup").mkdirs();
        // register runs after create and before start, the window in which AndroidX lets result
        // launchers be registered on a lifecycle owner.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).create();
        StorageAccessHelper helper = new StorageAccessHelper();
        helper.register(controller.get());
        AppCompatActivity activity = controller.start().resume().get();
        // A one-element array lets the anonymous callback write the outcome; "" means no callback
        // has run.
        String[] ended = {""};
        helper.requestFolderAccess(activity, "ContactsBackup", new StorageAccessHelper.StorageAccessCallback() {
            public void onGranted() { ended[0] = "granted"; }
            public void onCancelled() { ended[0] = "cancelled"; }
        });
        Intent openTree = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, openTree.getAction());
        // Cancelled with null data; the assertion follows without idling the looper, so
        // onCancelled must run during receiveResult.
        shadowOf(activity).receiveResult(openTree, Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", ended[0]);
    }
}
