/*
 * onCreate gives AdsHub its context, sets up a three-page pager with one titled tab per page,
 * binds each shortcut button to its screen, and runs the recovery check last. Settings open as a
 * fragment inside this activity rather than as a separate screen. Permission answers that reach
 * this activity are passed on to all of its fragments.
 */
package app.ObroVik.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ObroVik.R;
import com.google.android.material.tabs.TabLayout;

import ads.AdsHub;
import app.ObroVik.adapters.PagerAdapter;
import app.ObroVik.fragments.PreferencesFragment;
import app.backup2.VcardBackup;

/**
 * The home screen: the local, Google Drive and Dropbox backup tabs, and a way to each of the
 * app's screens. Each start runs the contacts recovery check.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs first, so any later isPurchased call finds a context instead of returning false.
        AdsHub.getInstance().init(this);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        ViewPager viewPager = findViewById(R.id.pager);
        // The page count 3 matches the three titles below. setupWithViewPager makes one tab per
        // page, and the loop names them in the same order.
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager(), 3));
        tabLayout.setupWithViewPager(viewPager);
        int[] titles = {R.string.tab_local, R.string.tab_drive, R.string.tab_dropbox};
        for (int i = 0; i < titles.length; i++) {
            tabLayout.getTabAt(i).setText(titles[i]);
        }

        findViewById(R.id.backup_now).setOnClickListener(v -> open(BackupActivity.class));
        findViewById(R.id.vcf_editor).setOnClickListener(v -> open(VcfEditorActivity.class));
        findViewById(R.id.more_apps).setOnClickListener(v -> open(MoreAppsActivity.class));
        findViewById(R.id.premium).setOnClickListener(v -> AdsHub.getInstance().showPremiumScreen(this));
        findViewById(R.id.settings).setOnClickListener(this::openSettings);

        // Keeps the encrypted recovery copy current and warns when contacts were removed.
        VcardBackup.autoRecover(this);
    }

    /** The tabs ask for permissions through this activity; each gets the answer. */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every attached fragment gets every answer, not only the one that asked, so each fragment
        // has to check the request code itself.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
    }

    private void openSettings(View view) {
        // Added to the back stack so Back closes the settings instead of leaving the home screen.
        getFragmentManager().beginTransaction()
                .replace(R.id.settings_container, new PreferencesFragment())
                .addToBackStack(null)
                .commit();
    }
}
