/*
 * Builds the settings screen from fragment_settings. The screen covers scheduled backups, the
 * backup folder, sharing, support and the premium upgrade. Scheduled backups sit behind a switch.
 * Its listener, set in onResume, depends on whether the purchase is owned: for buyers it shows or
 * hides three mutually exclusive daily, weekly and monthly checkboxes, and for others it opens the
 * premium screen and rejects the change. Checking one of those boxes opens time (and for monthly,
 * date) pickers, and then sets a repeating AlarmManager broadcast to BackupReciever. The backup
 * folder is chosen through the system folder picker after Android P, whose result lands in
 * onActivityResult, and through a file-picker dialog on older versions.
 */
package app.ObroVik.fragments;

import ads.AdsHub;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.ObroVik.BackupReciever;

import app.backup2.BackupPaths;

import com.ObroVik.R;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.Calendar;

import logging.Logger;

import prefs.PreferenceStore;

import listeners.PathSelectionListener;

public class PreferencesFragment extends PreferenceFragment {

    Preference supportPreference;
    CheckBoxPreference weeklyPreference;
    Preference premiumPreference;
    CheckBoxPreference dailyPreference;
    CheckBoxPreference monthlyPreference;
    Preference backupPathPreference;
    /**
     * Set in onAttach, which runs before onCreate, so onCreate and every listener can use it
     * without a null check.
     */
    private Activity activity;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 101 is the request code used by launchFolderPicker. A cancelled picker or any other
        // request ends in the permission toast.
        if (resultCode == Activity.RESULT_OK && requestCode == 101) {
            if (data.getData() != null) {
                Uri treeUri = data.getData();
                Logger.d("save uri for permissions" + treeUri.toString());
                String existingUri = PreferenceStore.get(activity, PreferenceStore.PrefKind.APP_DATA_PREF).getString("saf_folder_uri");
                // Before the new tree is stored, the grant on the previously saved folder URI is
                // released, so only the latest folder keeps a persisted grant.
                if (!existingUri.isEmpty())
                    activity.getContentResolver()
                            .releasePersistableUriPermission(Uri.parse(existingUri),
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // The URI is stored first and the persisted read and write grant is taken
                // afterwards. Both flags match those released above.
                PreferenceStore.get(activity, PreferenceStore.PrefKind.APP_DATA_PREF).putString("saf_folder_uri", treeUri.toString());

                // Persist access permissions.
                activity.getContentResolver()
                        .takePersistableUriPermission(treeUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                Toast.makeText(activity, getString(R.string.allow_perm_detail), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, getString(R.string.allow_perm_detail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * toCheck is the switch's new value. "true" adds the three frequency boxes back to the
     * category. Anything else unchecks them and removes them. Returning true always lets the
     * switch take the new value.
     */
    private boolean toggleBackupOptions(PreferenceCategory prefCat, Preference onOff, Object toCheck) {
        if (toCheck.toString().equals("true")) {
            prefCat.addPreference(dailyPreference);
            prefCat.addPreference(weeklyPreference);
            prefCat.addPreference(monthlyPreference);
        } else {
            weeklyPreference.setChecked(false);
            dailyPreference.setChecked(false);
            monthlyPreference.setChecked(false);
            prefCat.removePreference(weeklyPreference);
            prefCat.removePreference(dailyPreference);
            prefCat.removePreference(monthlyPreference);
        }
        return true;
    }

    /**
     * Non-buyers get this on every switch tap. Returning true marks the click as handled.
     */
    private boolean onSwitchClick(Preference mpreference) {
        AdsHub.getInstance().showPremiumScreen(activity);
        return true;
    }

    private boolean onBackupPathClick(Preference preference) {
        // Above Android P (API 28), the system folder picker is used instead and the result
        // arrives in onActivityResult. Returning false in both paths leaves default preference
        // click handling in place.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            launchFolderPicker();
            return false;
        }
        AlertDialog.Builder pathDialogBuilder = new AlertDialog.Builder(activity);
        pathDialogBuilder.setTitle(getString(R.string.backup_path));
        pathDialogBuilder.setCancelable(true);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_backup_path, null);
        pathDialogBuilder.setView(view);
        final EditText filePath = view.findViewById(R.id.file_path);
        filePath.setText(BackupPaths.getBackupPath(activity));

        // A one-element array lets the folder-chooser lambda hand the picked path to the save
        // button. It stays null until a folder is picked, so text typed into filePath is never
        // saved.
        final String[] selectedPath = new String[1];

        ImageView selectFolder = view.findViewById(R.id.select_folder);
        selectFolder.setOnClickListener(view1 -> onSelectFolderClick(filePath, selectedPath, view1));

        pathDialogBuilder.setPositiveButton(getString(R.string.save_1), (dialog, id) -> onSavePathClick(selectedPath, dialog, id));

        pathDialogBuilder.setNegativeButton(getString(R.string.cancel), (dialog, id) -> onCancelPathClick(dialog, id));

        pathDialogBuilder.create().show();
        return false;
    }

    private static void onCancelPathClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void onSavePathClick(String[] selectedPath, DialogInterface dialog, int id) {
        // Save with no folder picked, or with an empty path, keeps the current custom path
        // unchanged.
        if (selectedPath[0] != null && !selectedPath[0].isEmpty())
            BackupPaths.setCustomBackupPath(activity, selectedPath[0]);
    }

    private void onSelectFolderClick(EditText filePath, String[] selectedPath, View view) {
        showFileChooser(DialogConfigs.DIR_SELECT, (selected, path) -> applyPathSelection(filePath, selectedPath, selected, path));
    }

    /**
     * The selected flag is ignored. An empty pick arrives as (false, null), which sets the field
     * and selectedPath to null, and onSavePathClick then skips that null.
     */
    private static void applyPathSelection(EditText filePath, String[] selectedPath, boolean selected, String path) {
        filePath.setText(path);
        selectedPath[0] = path;
    }

    private boolean handlePremiumClick(Preference preference) {
        AdsHub.getInstance().showPremiumScreen(activity);
        return true;
    }

    private boolean handleSupportClick(Preference preference) {
        if (AdsHub.getInstance().isSupportAvailable())
            AdsHub.getInstance().showSupportDialog(activity);
        return true;
    }

    private void showFileChooser(final int fileType, final PathSelectionListener listener) {
        DialogProperties properties = new DialogProperties();
        // Only one entry can be picked. fileType picks between directory and file selection and
        // also chooses the dialog title below.
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        // fileType == 1 --> dir else vcf_file;
        properties.selection_type = fileType;
        properties.root = new File("sdcard");
        properties.error_dir = new File("/sdcard");
        properties.offset = new File("/sdcard");
        // No extension filter is set here.
        properties.extensions = null;

        FilePickerDialog dialog = new FilePickerDialog(activity, properties);
        if (fileType == DialogConfigs.DIR_SELECT)
            dialog.setTitle(R.string.select_folder);
        else
            dialog.setTitle(R.string.select_vcf_file);
        dialog.setDialogSelectionListener(path -> deliverFolderResult(listener, path));

        dialog.show();
    }

    /**
     * Forwards only the first picked path. An empty array reports (false, null), and a null
     * listener means nothing is reported.
     */
    private static void deliverFolderResult(PathSelectionListener listener, String[] path) {
        if (path.length > 0) {
            if (listener != null) {
                listener.onPathSelected(true, path[0]);
            }
        } else if (listener != null) {
            listener.onPathSelected(false, null);
        }
    }

    private void launchFolderPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The folder URI returned with request code 101 is handled and persisted in
        // onActivityResult.
        startActivityForResult(intent, 101);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.fragment_settings);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimary));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Replaces the process-wide VM policy with one built with no checks, so no
                // StrictMode VM checks are active from here on.
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            }
        }

        // Every key looked up here must exist in fragment_settings, or the listener calls that
        // follow throw NullPointerException.
        supportPreference = getPreferenceManager().findPreference("support");
        supportPreference.setOnPreferenceClickListener(this::handleSupportClick);

        weeklyPreference = (CheckBoxPreference) getPreferenceManager().findPreference("weekly");
        premiumPreference = getPreferenceManager().findPreference("premium");
        dailyPreference = (CheckBoxPreference) getPreferenceManager().findPreference("daily");

        monthlyPreference = (CheckBoxPreference) getPreferenceManager().findPreference("monthly");

        backupPathPreference = getPreferenceManager().findPreference("backup_path");

        premiumPreference.setOnPreferenceClickListener(this::handlePremiumClick);
        backupPathPreference.setOnPreferenceClickListener(this::onBackupPathClick);

        Preference sharePreference = getPreferenceManager().findPreference("share");
        // Sends the app name as subject and the recommend text plus the store listing link as body
        // through a chooser. Any exception is dropped, and the click always counts as handled.
        sharePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    String shareText = "\n" + getResources().getString(R.string.recommend) + "\n\n";
                    shareText = shareText + "https://play.google.com/store/apps/details?id=com.ObroVik" + "\n\n";
                    i.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(Intent.createChooser(i, "choose"));
                } catch (Exception e) {
                }
                return true;

            }


        });

        monthlyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Checking monthly unchecks daily and weekly, so at most one frequency is checked.
                // The box stays checked even if the date dialog is then cancelled, until that
                // dialog's cancel listener clears all three.
                if (newValue.toString().equals("true")) {
                    weeklyPreference.setChecked(false);
                    dailyPreference.setChecked(false);
                    scheduleMonthlyBackup();
                }
                return true;
            }
        });

        dailyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Daily is the one-day case of scheduleRepeatingBackup. Unchecking a box takes
                // neither branch and schedules nothing.
                if (newValue.toString().equals("true")) {
                    weeklyPreference.setChecked(false);
                    monthlyPreference.setChecked(false);
                    scheduleRepeatingBackup(1);
                }

                return true;
            }
        });

        weeklyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Weekly is the seven-day case of scheduleRepeatingBackup.
                if (newValue.toString().equals("true")) {
                    dailyPreference.setChecked(false);
                    monthlyPreference.setChecked(false);
                    scheduleRepeatingBackup(7);
                }

                return true;
            }
        });


    }

    public void showBackupSetMessage() {
        // The snackbar is anchored to the activity's content view. Its text is forced to white
        // through the library's snackbar_text view.
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), R.string.backup_set, Snackbar.LENGTH_SHORT);
        View view = snackbar.getView();
        TextView textView = view.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Asks for a date and then a time. The first trigger is that moment, and the alarm repeats
     * every 30 days rather than every calendar month, e.g. 5 January 10:30 fires next on 4
     * February 10:30.
     */
    public void scheduleMonthlyBackup() {
        final Calendar calendar = Calendar.getInstance();
        // The editor is created up front but applied only after the time is set. The day chosen in
        // the date dialog is therefore written only together with hour and minute.
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Log.d("Orignal", "Got clicked");
                // The calendar captured from the outer method carries the chosen date into the
                // time callback. That callback then overwrites only hour, minute and second.
                calendar.set(year, monthOfYear, dayOfMonth);
                editor.putInt("day", dayOfMonth);
                TimePickerDialog timePicker = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        Log.d("Original", "Got clicked");
                        Log.d("backup activated", "daily");
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, 0);

                        Intent intent = new Intent(activity.getBaseContext(), BackupReciever.class);
                        // Request code 0 and the same BackupReciever intent make this the same
                        // PendingIntent that the daily and weekly schedules use, and
                        // FLAG_UPDATE_CURRENT reuses it. Setting a repeating alarm with it
                        // therefore replaces any earlier backup alarm.
                        PendingIntent pi = PendingIntent.getBroadcast(activity.getBaseContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager am = (AlarmManager) activity.getBaseContext().getSystemService(Context.ALARM_SERVICE);
                        // RTC triggers at the chosen wall-clock time but does not wake a sleeping
                        // device.
                        am.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), 30 * AlarmManager.INTERVAL_DAY, pi);
                        editor.putInt("hour", hourOfDay);
                        editor.putInt("minute", minute);
                        editor.apply();
                        showBackupSetMessage();
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                timePicker.show();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Cancelling the date dialog unchecks all three frequency boxes, including the monthly one
        // that opened it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                PreferencesFragment.this.weeklyPreference.setChecked(false);
                PreferencesFragment.this.dailyPreference.setChecked(false);
                PreferencesFragment.this.monthlyPreference.setChecked(false);
            }
        });
        dialog.show();
    }

    /**
     * days sets the repeat interval: 1 gives 86,400,000 ms, and 7 gives 604,800,000 ms.
     */
    public void scheduleRepeatingBackup(final int days) {
        final Calendar calendar = Calendar.getInstance();
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        TimePickerDialog timePicker = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                Log.d("Original", "Got clicked");
                // A fresh calendar is taken at callback time with today's date. The outer calendar
                // only seeds the picker's initial time. A time already past today puts the first
                // trigger in the past.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);

                Intent intent = new Intent(activity, BackupReciever.class);
                PendingIntent pi = PendingIntent.getBroadcast(activity.getBaseContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) activity.getBaseContext().getSystemService(Context.ALARM_SERVICE);
                am.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), days * AlarmManager.INTERVAL_DAY, pi);
                // Only hour and minute are written, so a day saved by an earlier monthly schedule
                // stays in the preferences.
                editor.putInt("hour", hourOfDay);
                editor.putInt("minute", minute);
                editor.apply();
                showBackupSetMessage();

            }
        }, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), true);
        // Cancelling the time picker unchecks all three boxes, so a box is never left checked
        // without a new alarm being set.
        timePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                weeklyPreference.setChecked(false);
                dailyPreference.setChecked(false);
                monthlyPreference.setChecked(false);
            }
        });
        timePicker.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, so a purchase made on the premium screen swaps the switch
        // listener when the user returns.
        PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("back");
        SwitchPreference schedBackSwitch = (SwitchPreference) getPreferenceManager().findPreference("switch");
        // With the switch off, the frequency boxes are hidden. toggleBackupOptions adds them back
        // when a buyer turns it on.
        if (!schedBackSwitch.isChecked()) {
            Log.d("remove", "eee");
            preferenceCategory.removePreference(dailyPreference);
            preferenceCategory.removePreference(weeklyPreference);
            preferenceCategory.removePreference(monthlyPreference);
        }
        if (AdsHub.getInstance().isPurchased()) {
            schedBackSwitch.setOnPreferenceChangeListener((onOff, toCheck) -> toggleBackupOptions(preferenceCategory, onOff, toCheck));
        } else {

            schedBackSwitch.setOnPreferenceClickListener(this::onSwitchClick);
            // Opening the premium screen on click while rejecting the change keeps the switch in
            // its stored state for non-buyers.
            schedBackSwitch.setOnPreferenceChangeListener((onOff, toCheck) -> rejectChange(onOff, toCheck));
        }

        // The support entry is enabled only while support is available. handleSupportClick also
        // checks this again at click time.
        if (AdsHub.getInstance().isSupportAvailable())
            supportPreference.setEnabled(true);
        else
            supportPreference.setEnabled(false);
    }

    /**
     * Returning false tells the preference framework not to store the new value.
     */
    private static boolean rejectChange(Preference onOff, Object toCheck) {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the host activity for the whole fragment. Every dialog, toast, alarm and
        // preference lookup in this class uses it.
        this.activity = activity;
    }

}
