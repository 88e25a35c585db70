package app.storage2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DocumentPickerTest {
    private AppCompatActivity activity;
    private DocumentPicker picker;
    private final List<Object> results = new ArrayList<>();

    /** The activity that uses the picker registers its launchers before it starts. */
    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).create();
        activity = controller.get();
        DocumentPicker.instance = null;
        picker = DocumentPicker.getInstance();
        picker.activity = activity;
        picker.registerLaunchers();
        controller.start().resume();
    }

    private ShadowActivity.IntentForResult answer(int resultCode, Uri uri) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, uri == null ? null : new Intent().setData(uri));
        return request;
    }

    @Test
    public void reportsOkResultsWithTheirUriAndCancelledOnesAsFailures() {
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fa.vcf");
        picker.saveToExternalStorage("a.vcf", "Download", "text/x-vcard", (success, uri) -> { results.add(success); results.add(uri); });
        Intent launched = answer(Activity.RESULT_OK, picked).intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, launched.getAction());
        assertEquals("a.vcf", launched.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(Uri.parse("content://com.android.externalstorage.documents/document/primary:Download"),
                launched.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));

        picker.openDocument("text/x-vcard", (success, uri) -> { results.add(success); results.add(uri); });
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(Activity.RESULT_CANCELED, null).intent.getAction());
        assertEquals(Arrays.asList(true, picked, false, null), results);
    }
}
