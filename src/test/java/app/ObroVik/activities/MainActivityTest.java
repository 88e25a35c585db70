/*
 * Walks the app's main navigation. The welcome screen forwards to MainActivity and finishes, and
 * the main screen shows three storage tabs backed by a three-page pager. Each home button must
 * start its own screen, which is then built to prove it starts. assertOpens does the click, reads
 * the next started intent from the shadow and sets up that activity; settings instead puts a
 * PreferencesFragment into the main layout.
 */
package app.ObroVik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.ObroVik.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ObroVik.fragments.PreferencesFragment;
import prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void welcomeOpensMainWithTabsAndEveryScreen() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The welcome screen starts MainActivity during setup, so the intent is already queued
        // when setup returns.
        Intent started = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        // Built from the very intent the welcome screen sent, so MainActivity receives the same
        // extras it would in the app.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // Runs posted main-looper work so the tabs and the pager are in place before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Local", tabs.getTabAt(0).getText().toString());
        assertEquals("Google Drive", tabs.getTabAt(1).getText().toString());
        assertEquals("Dropbox", tabs.getTabAt(2).getText().toString());
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());

        assertOpens(main, R.id.backup_now, BackupActivity.class);
        assertOpens(main, R.id.vcf_editor, VcfEditorActivity.class);
        // The catalog setting points at a closed local port, not at the address in the code.
        PreferenceStore.get(main, PreferenceStore.PrefKind.APP_DATA_PREF).putString("apps_catalog_url", "http://127.0.0.1:9/catalog.json");
        // The setting is written before the click because assertOpens builds MoreAppsActivity,
        // which loads from that setting.
        assertOpens(main, R.id.more_apps, MoreAppsActivity.class);
        assertOpens(main, R.id.premium, PremiumFeaturesActivity.class);

        main.findViewById(R.id.settings).performClick();
        // The fragment change is posted, so the looper is idled before the container is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.settings_container) instanceof PreferencesFragment);
    }

    /**
     * Fails if the button starts any other screen; getNextStartedActivity removes the intent it
     * returns, so each call sees only the start caused by its own click.
     */
    private static void assertOpens(MainActivity main, int buttonId, Class<?> screen) {
        main.findViewById(buttonId).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen itself starts.
        Robolectric.buildActivity(screen.asSubclass(android.app.Activity.class), intent).setup();
    }
}
