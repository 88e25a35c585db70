package app.storage2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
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
    public void openReportsTheUriWhenOkAndFailureWhenCancelled() {
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aa.vcf");
        picker.openDocument("text/x-vcard", (success, uri) -> { results.add(success); results.add(uri); });
        Intent launched = answer(Activity.RESULT_OK, picked).intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, launched.getAction());
        assertEquals("text/x-vcard", launched.getType());

        picker.openDocument("text/x-vcard", (success, uri) -> { results.add(success); results.add(uri); });
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(List.of(true, picked), results.subList(0, 2));
        assertEquals(false, results.get(2));
        assertNull(results.get(3));
    }

    @Test
    public void createCopiesThePendingDocumentIntoTheCreatedOne() throws Exception {
        File source = new File(activity.getFilesDir(), "backup.vcf");
        File target = new File(activity.getFilesDir(), "copy.vcf");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), "BEGIN:VCARD\r\nEND:VCARD\r\n".getBytes());
        picker.createDocument("copy.vcf", Uri.fromFile(source), "text/x-vcard", (success, uri) -> { results.add(success); results.add(uri); });
        assertEquals("copy.vcf", answer(Activity.RESULT_OK, Uri.fromFile(target)).intent.getStringExtra(Intent.EXTRA_TITLE));

        assertEquals(List.of(true, Uri.fromFile(target)), results);
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));
    }
}
