/*
 * Checks, under Robolectric, that the launcher screen shows the app name as its welcome title and
 * that one back press both finishes it and cancels the notifications the app has posted. A single
 * test runs the steps in a fixed order: build the screen, post a notification, press back, then
 * inspect.
 */
package app.ObroVik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.ObroVik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void showsWelcomeAndBackExitsDismissingNotifications() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity activity = controller.get();
        TextView title = activity.findViewById(R.id.welcome_title);
        assertNotNull(title);
        assertEquals(activity.getString(R.string.app_name), title.getText().toString());

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts one notification under id 7, so the count read through the shadow goes from one
        // before the back press to zero after it.
        nm.notify(7, new NotificationCompat.Builder(activity, "c").setSmallIcon(android.R.drawable.stat_sys_upload).build());
        assertEquals(1, shadowOf(nm).size());

        // Goes through the back dispatcher rather than calling onBackPressed, so any callback the
        // activity registered with the dispatcher handles the press.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(nm).size());
    }
}
