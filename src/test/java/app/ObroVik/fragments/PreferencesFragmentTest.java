/*
 * Opens the settings screen from the main activity and checks its preferences: the
 * scheduled-backup switch, the daily, weekly and monthly schedules, the backup folder choice and
 * the share entry. The switch opens the premium screen unless premium is set, and each schedule is
 * checked by the alarm it sets and the values it stores. openSettings clicks the settings view and
 * finds the fragment in the platform fragment manager. click performs a preference by key and
 * idles the main looper, so any dialog it shows is ready for setTime or the date picker.
 * assertAlarm and stored then read back the single alarm and the saved day, hour and minute.
 */
package app.ObroVik.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.TextView;

import com.ObroVik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import app.ObroVik.BackupReciever;
import app.ObroVik.BackupTask;
import app.ObroVik.activities.BackupActivityTest;
import app.ObroVik.activities.MainActivity;
import app.ObroVik.activities.PremiumFeaturesActivity;
import premium.PremiumState;
import prefs.PreferenceStore;
import standin.ExternalStorageDocumentsStandIn;

@RunWith(RobolectricTestRunner.class)
public class PreferencesFragmentTest {

    private MainActivity main;
    private PreferencesFragment settings;

    private void openSettings() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settings).performClick();
        idle();
        settings = (PreferencesFragment) main.getFragmentManager().findFragmentById(R.id.settings_container);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(String key) {
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        idle();
    }

    @Test
    public void unpaidScheduledBackupOpensPremiumAndStaysOff() {
        openSettings();
        click("switch");
        // Without premium, the switch starts the premium activity instead, stays unchecked, and
        // the daily entry is never added to the screen.
        assertEquals(PremiumFeaturesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(((SwitchPreference) settings.findPreference("switch")).isChecked());
        assertNull(settings.findPreference("daily"));
    }

    @Test
    public void premiumSchedulesDailyWeeklyAndMonthlyBackups() {
        // Premium is set before the activity is built, so the switch can turn on.
        PremiumState.setPremium(RuntimeEnvironment.getApplication(), true);
        openSettings();
        click("switch");
        assertTrue(((SwitchPreference) settings.findPreference("switch")).isChecked());
        click("daily");
        setTime(7, 30);
        // Daily at 7:30 gives one alarm repeating every day, and the stored day reads 0.
        assertAlarm(1, 7, 30);
        assertEquals("0 7:30", stored());
        click("weekly");
        setTime(8, 5);
        // Weekly repeats every 7 days, and the single-alarm check shows it replaced the daily
        // alarm.
        assertAlarm(7, 8, 5);
        click("monthly");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        // The date falls in next month: day 1, or day 2 when adding a month to today lands on the
        // 1st; from 1 March, for example, it picks 2 April.
        int day = nextMonth.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
        date.updateDate(nextMonth.get(Calendar.YEAR), nextMonth.get(Calendar.MONTH), day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        setTime(21, 45);
        // Monthly is checked as a 30-day interval, and the first trigger must fall on the chosen
        // year, month and day.
        Calendar at = assertAlarm(30, 21, 45);
        assertEquals(List.of(nextMonth.get(Calendar.YEAR), nextMonth.get(Calendar.MONTH), day),
                List.of(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH)));
        // The stored day is the chosen day of the month, giving for example 1 21:45.
        assertEquals(day + " 21:45", stored());
        TextView snackbar = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Backup scheduled", snackbar.getText().toString());
    }

    /**
     * Answers the time picker that the last click opened and confirms it.
     */
    private void setTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The day, hour and minute that a schedule keeps in the settings. */
    private String stored() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        return prefs.getInt("day", 0) + " " + prefs.getInt("hour", 0) + ":" + prefs.getInt("minute", 0);
    }

    /**
     * Requires exactly one scheduled alarm that repeats every days times INTERVAL_DAY (7 gives a
     * week), first fires at hour and minute, and targets BackupReciever. It returns the trigger
     * time as a Calendar so the caller can also check the date.
     */
    private Calendar assertAlarm(int days, int hour, int minute) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(days * AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // Calendar.getInstance uses the default time zone, so hour and minute are compared in
        // local time.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(hour * 60 + minute, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertEquals(BackupReciever.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return at;
    }

    @Test
    public void backupPathStoresTheChosenFolderAndTheNextBackupGoesThere() throws Exception {
        // Adds contacts, creates a Chosen folder on external storage, and installs the documents
        // provider so the tree URI returned below can be resolved.
        BackupActivityTest.addContacts();
        File chosen = new File(Environment.getExternalStorageDirectory(), "Chosen");
        chosen.mkdirs();
        Robolectric.setupContentProvider(ExternalStorageDocumentsStandIn.class, ExternalStorageDocumentsStandIn.AUTHORITY);
        openSettings();
        click("backup_path");
        ShadowActivity shadow = shadowOf(main);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        Uri tree = ExternalStorageDocumentsStandIn.treeUri("Chosen");
        // The folder request is answered with the tree URI for Chosen, as the system picker would
        // return it.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(tree));
        // The chosen tree is kept as its URI string under saf_folder_uri.
        assertEquals(tree.toString(), PreferenceStore.get(main, PreferenceStore.PrefKind.APP_DATA_PREF).getString("saf_folder_uri"));

        new BackupReciever().onReceive(main, new Intent());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        BackupTask service = Robolectric.buildService(BackupTask.class, start).create().startCommand(0, 1).get();
        BackupActivityTest.waitFor(() -> shadowOf(service).isStoppedBySelf());
        // The backup run through the receiver and the service must write one file into a Backups
        // subfolder of the chosen folder, and that file holds three cards.
        File[] backups = new File(chosen, "Backups").listFiles();
        assertEquals(1, backups.length);
        assertEquals(3, BackupActivityTest.cards(BackupActivityTest.read(backups[0])));
    }

    @Test
    public void shareAppSendsText() {
        openSettings();
        click("share");
        // The started intent wraps the send intent in EXTRA_INTENT, and the text it sends must
        // contain the app's package name.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("com.ObroVik"));
    }
}
