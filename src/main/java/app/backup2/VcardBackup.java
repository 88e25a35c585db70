/*
 * Backs up, restores and shares the device's visible contacts as vCard text. Contacts are read one
 * vCard per row from the contacts provider, can be merged with the newest encrypted recovery file
 * so people missing now are kept, and are saved as a new encrypted recovery file whose key goes to
 * preferences; loadLastBackup and hasBackup find the newest file again from the date in its name.
 * autoRecover drives this from stored counts and the highest contact id, either backing up or
 * posting a recovery notification. Other helpers list, find, open, delete and share .vcf exports,
 * from a plain folder on Android 9 and below or a picked tree's Backups folder later.
 */
package app.backup2;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import app.ObroVik.activities.RecoverActivity;

import com.ObroVik.R;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.StructuredName;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.storage2.DocumentPicker;

import ads.AdsHub;

import crypto.CipherUtils;

import prefs.PreferenceStore;

import androidx.documentfile.provider.DocumentFile;

import logging.Logger;

public class VcardBackup {

    /**
     * Writes every card to the fixed file temp/recover.vcf in app storage, so each call reuses the
     * same file, then shares it as a FileProvider URI; passing a null path makes shareFile send
     * that URI on every Android version. IO errors are only printed, and nothing is shared then.
     */
    public static void exportAndShare(Context context, List<VCard> vcardList) {
        try {          
            File pathFolder = new File(context.getFilesDir() + "/temp/");
            File file = new File(context.getFilesDir() + "/temp/recover.vcf");
            if (!pathFolder.exists()) pathFolder.mkdirs();
            file.createNewFile();
            Ezvcard.write(vcardList).go(file.toPath());
            shareFile(null, FileProvider.getUriForFile(context, context.getPackageName() + ".com.ultimatesoft-il.com.share", file), context);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void shareFile(String actualPath, Uri contentUri, Context context) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/x-vcard");
            // On Android 9 and below a raw path is turned into a FileProvider URI; otherwise, or
            // when no path is given, the caller's contentUri is sent as is.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && actualPath != null) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".com.ultimatesoft-il.com.share", new File(actualPath)));
            } else {
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            }
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.sharing_file));
            shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.sharing_file));
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_file)));
            // Runs right after the chooser is started, not after the user picks a target.
            AdsHub.getInstance().onFileShared();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sortCards(List<VCard> vcardList) {
        try {
            // Orders by family name ascending with missing data last; a failure is only printed
            // and the list keeps whatever order it has.
            Collections.sort(vcardList, (c1, c2) -> {
                return compareCardsByFamilyName(c1, c2);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<String> readContacts(Context context, boolean fromDb, ProgressListener listener) {
        ArrayList<String> vcardList = new ArrayList<>();
        try {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor;
            // Only contacts in visible groups are read; countContacts and hasNewContacts use the
            // same filter, so their numbers stay comparable.
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1", null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                double max = cursor.getCount(), counter = 0;
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    // A contact whose vCard can't be read still adds an empty string, because
                    // readVcard returns "" on failure, keeping one entry per row.
                    vcardList.add(readVcard(cursor, context, fromDb));
                    // Progress is reported before the counter moves, so with 4 contacts the
                    // listener sees 0, 25, 50 and 75 but never 100.
                    if (listener != null) listener.onProgress((int) (counter / max * 100));
                    counter++;
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns an empty list when there are no contacts or the query fails; if an exception
        // stops the loop, the cards read before it stay in the list.
        return vcardList;
    }

    /**
     * Appends kept cards to the caller's vcardList, then joins all entries into one string,
     * encrypts it and writes a new recovery file; the key is stored through CipherUtils.saveKey
     * and as Base64 under recover_file_key, which loadLastBackup reads. Any failure is only
     * printed.
     */
    public static void saveBackup(Context context, List<String> vcardList) {
        String allCards = "";
        try {
            if (hasBackup(context)) {
                // Keep contacts from the last backup that are missing from the current list
                List<VCard> lastCards = loadLastBackup(context);
                // Merging happens only when the last backup held more cards than the current list,
                // and matching is by exact formatted name only.
                if (lastCards != null && lastCards.size() > vcardList.size()) {
                    for (int i = 0; i < lastCards.size(); i++) {
                        VCard card = lastCards.get(i);
                        // Cards without a formatted name can't be matched and are left out of the
                        // merge.
                        if (card == null || card.getFormattedName() == null) continue;
                        boolean needToAdd = true;
                        for (int k = 0; k < vcardList.size(); k++) {
                            VCard newVcard = Ezvcard.parse(vcardList.get(k)).first();
                            if (newVcard == null || newVcard.getFormattedName() == null) continue;
                            if (card.getFormattedName().equals(newVcard.getFormattedName())) {
                                needToAdd = false;
                            }
                        }
                        if (needToAdd) vcardList.add(Ezvcard.write(card).go());
                    }
                }
            }

            String filename = BackupPaths.createBinFileName(context);
            String filePath = BackupPaths.getInternalPath(context) + File.separator + filename;
            PreferenceStore sharedPref = PreferenceStore.get(context, PreferenceStore.PrefKind.USER_DETAILS_PREF);
            sharedPref.put("last_backup_name", filename);
            // Stores the part of the name after the first underscore, with ".vcf" removed, as the
            // backup time.
            sharedPref.put("last_recover_time", filename.split("_")[1].replace(".vcf", ""));
            for (int i = 0; i < vcardList.size(); i++) {
                allCards += vcardList.get(i);
            }

            byte[] serializedKey = CipherUtils.deriveKey(filename);
            byte[] encrypted = CipherUtils.encrypt(serializedKey, allCards.getBytes());

            // The key is saved only after the file is written, so an exception while writing
            // leaves no key stored for this backup.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
            bos.write(encrypted);
            bos.flush();
            bos.close();

            CipherUtils.saveKey(context, new String(serializedKey, "UTF-8"));

            PreferenceStore sharedPrefs = PreferenceStore.get(context, PreferenceStore.PrefKind.USER_DETAILS_PREF);
            // loadLastBackup decodes this Base64 value to decrypt the newest recovery file.
            sharedPrefs.put("recover_file_key", Base64.encodeToString(serializedKey, Base64.DEFAULT));

            Logger.log("recovery backup complete");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when a file was really deleted; on Android 9 and below only path is used,
     * on newer versions only uri, which must equal one listed in the Backups folder.
     */
    public static boolean deleteBackup(Context context, String path, Uri uri) {
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                File file = new File(path);
                return file.delete();
            } else {
                PreferenceStore sharedPref = PreferenceStore.get(context, PreferenceStore.PrefKind.APP_DATA_PREF);
                String safFolderUri = sharedPref.getString("saf_folder_uri");
                // An empty saved tree URI means no folder was picked, so nothing is deleted and
                // false is returned.
                if (!safFolderUri.isEmpty()) {
                    DocumentFile tree = DocumentFile.fromTreeUri(context, Uri.parse(safFolderUri));
                    DocumentFile documentDir = tree.findFile("Backups");
                    if (documentDir != null && documentDir.isDirectory()) {
                        for (DocumentFile doc : documentDir.listFiles()) {
                            if (uri.equals(doc.getUri())) {
                                return doc.delete();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * If a contact with a higher id appeared, or the count did not drop, it reads all contacts,
     * saves a backup and stores the current count. If the count dropped and a nonzero stored count
     * and a backup exist, it posts a notification instead and lowers the stored count, so the next
     * call sees no drop; no backup is taken on this path, leaving the older one as the newest.
     */
    public static void autoRecover(Context context) {
        PreferenceStore sp = PreferenceStore.get(context, PreferenceStore.PrefKind.USER_DETAILS_PREF);
        if (!hasNewContacts(context)) {
            Logger.log("not added");
            if (hasFewerContacts(context)) {
                Logger.log("removed");
                String data = sp.getString("last_contact_count");
                Logger.log(data);
                if (!data.equals("0") && !data.isEmpty() && hasBackup(context)) {
                    int lastCount = Integer.parseInt(sp.getString("last_contact_count")),
                            newCount = countContacts(context);
                    String title, text;
                    // Picks the singular strings for one lost contact: stored 10 and now 9 gives a
                    // difference of 1 and recover_title2; stored 10 and now 7 gives 3 and the
                    // plural strings.
                    if (lastCount - newCount == 1) {
                        title = context.getString(R.string.recover_title2);
                        text = context.getString(R.string.recover_content_1) + " " + (lastCount - countContacts(context)) + " "
                                + context.getString(R.string.recover_content_21);
                    } else {
                        title = context.getString(R.string.recover_title);
                        text = context.getString(R.string.recover_content_1) + " " + (lastCount - countContacts(context)) + " "
                                + context.getString(R.string.recover_content_22);
                    }
                    Intent intent = new Intent(context, RecoverActivity.class);
                    intent.putExtra("fromNotification", true);
                    // CLEAR_TOP with SINGLE_TOP brings an existing RecoverActivity to the front
                    // instead of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    BackupNotifier.showNotification(context, title, text, intent);
                    sp.put("last_contact_count", String.valueOf(newCount));
                    // enable_recover is set only on this notification path.
                    sp.putBoolean("enable_recover", true);
                }
            } else {
                // Reading with fromDb true keeps photos, so readVcard ignores the photo preference
                // here.
                List<String> vcardList = readContacts(context, true, null);
                saveBackup(context, vcardList);
                sp.put("last_contact_count", String.valueOf(countContacts(context)));
            }
        } else {
            List<String> vcardList = readContacts(context, true, null);
            saveBackup(context, vcardList);
            sp.put("last_contact_count", String.valueOf(countContacts(context)));
        }
    }

    /**
     * Expects names like <contacts string>_dd.MM.yy HH_mm.vcf; the prefix and extension are
     * removed before parsing, and any name that does not fit yields an empty string.
     */
    public static String parseBackupDate(Context context, String file) {
        DateFormat df = new SimpleDateFormat("dd.MM.yy HH_mm", Locale.getDefault());
        String namePrefix = context.getString(R.string.contacts) + "_";
        String parsed = "";
        try {
            parsed = df.parse(file.replace(namePrefix, "").replace(".vcf", "")).toLocaleString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parsed;
    }

    public static Uri findBackupUri(FragmentActivity activity, String filename) {
        PreferenceStore sharedPref = PreferenceStore.get(activity, PreferenceStore.PrefKind.APP_DATA_PREF);
        String safFolderUri = sharedPref.getString("saf_folder_uri");
        // Matches by display name and skips empty documents; returns null when no tree was picked,
        // there is no Backups folder or nothing matches.
        if (!safFolderUri.isEmpty()) {
            DocumentFile tree = DocumentFile.fromTreeUri(activity, Uri.parse(safFolderUri));
            DocumentFile documentDir = tree.findFile("Backups");
            if (documentDir != null && documentDir.isDirectory()) {
                DocumentFile[] files = documentDir.listFiles();
                for (DocumentFile doc : files) {
                    String name = DocumentPicker.getInstance().getDisplayName(activity, doc.getUri());
                    if (name.equals(filename) && doc.length() > 0) {
                        return doc.getUri();
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Looks only in the plain backup folder, whatever the Android version, and returns null when
     * no .vcf file has exactly this name.
     */
    public static File findBackupFile(Context context, String filename) {
            File dir = new File(BackupPaths.getBackupPath(context));
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.getName().endsWith(".vcf")) {
                            if (file.getName().equals(filename)) return file;
                        }
                    }
                }
            }
        
        return null;
    }
    
    public static List<String> listBackupNames(Activity activity) {
        List<String> list = new ArrayList<>();
        // Only non-empty .vcf files are listed, by name, from the folder that fits the Android
        // version.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            File dir = new File(BackupPaths.getBackupPath(activity));
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.getName().endsWith(".vcf") && file.length() > 0) {
                            list.add(file.getName());
                        }
                    }
                }
            }
        } else {
            PreferenceStore sharedPref = PreferenceStore.get(activity, PreferenceStore.PrefKind.APP_DATA_PREF);
            String safFolderUri = sharedPref.getString("saf_folder_uri");
            if (!safFolderUri.isEmpty()) {
                DocumentFile tree = DocumentFile.fromTreeUri(activity, Uri.parse(safFolderUri));
                DocumentFile documentDir = tree.findFile("Backups");
                if (documentDir != null && documentDir.isDirectory()) {
                    DocumentFile[] files = documentDir.listFiles();
                    for (DocumentFile doc : files) {
                        String name = DocumentPicker.getInstance().getDisplayName(activity, doc.getUri());
                        if (name.endsWith(".vcf") && doc.length() > 0) {
                            list.add(name);
                        }
                    }
                }
            }
        }
        return list;
    }

    public static int countContacts(Context context) {
        try {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor;
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1", null, null, null);
            // A null cursor shows an error toast and the method returns 0, as it does on any
            // exception.
            if (cursor == null) {
                Toast.makeText(context, context.getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
            } else {
                return cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the newest date among parsable backup names as a locale string, or an empty string
     * when none parse or no folder is available.
     */
    public static String latestBackupDate(Activity activity) {
        ArrayList<Date> timesArr = new ArrayList<>();
        DateFormat df = new SimpleDateFormat("dd.MM.yy HH_mm", Locale.getDefault());
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            File dir = new File(BackupPaths.getBackupPath(activity));
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Files whose names don't fit the date pattern are printed and skipped, so
                        // one odd file doesn't hide the others.
                        if (file.getName().endsWith(".vcf") && file.length() > 0) {         
                            String namePrefix = activity.getString(R.string.contacts) + "_";
                            String parsed = file.getName().replace(namePrefix, "").replace(".vcf", "");
                            try {
                                timesArr.add(df.parse(parsed));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (timesArr.size() > 0) {
                        Collections.sort(timesArr, (d1, d2) -> {
                            return compareFileDates(d1, d2);
                        });
                        // The dates are sorted ascending, so the last one is the newest.
                        return timesArr.get(timesArr.size() - 1).toLocaleString();
                    }
                }
            }
        } else {
            PreferenceStore sharedPref = PreferenceStore.get(activity, PreferenceStore.PrefKind.APP_DATA_PREF);
            String safFolderUri = sharedPref.getString("saf_folder_uri");
            if (!safFolderUri.isEmpty()) {
                DocumentFile tree = DocumentFile.fromTreeUri(activity, Uri.parse(safFolderUri));
                DocumentFile documentDir = tree.findFile("Backups");
                if (documentDir != null && documentDir.isDirectory()) {
                    DocumentFile[] files = documentDir.listFiles();
                    for (DocumentFile doc : files) {
                        String name = DocumentPicker.getInstance().getDisplayName(activity, doc.getUri());
                        if (name.endsWith(".vcf") && doc.length() > 0) {          
                            String namePrefix = activity.getString(R.string.contacts) + "_";
                            String parsed = name.replace(namePrefix, "").replace(".vcf", "");
                            try {
                                timesArr.add(df.parse(parsed));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (timesArr.size() > 0) {
                        Collections.sort(timesArr, (d1, d2) -> {
                            return compareSafDates(d1, d2);
                        });
                        return timesArr.get(timesArr.size() - 1).toLocaleString();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Finds the newest recovery file by parsing the part after the first underscore of each name
     * as dd.MM.yy HH:mm, rebuilds its name as recover_<date>.bin and reads only that file. Returns
     * null when there is no folder, no parsable name, no such file, no stored key, an empty result
     * or any failure.
     */
    public static List<VCard> loadLastBackup(Context context) {
        File file = new File(BackupPaths.getInternalPath(context));
        ArrayList<Date> timesArr = new ArrayList<>();
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File recover : files) {
                    String fileTime = recover.getName().split("_")[1].replace(".bin", "");
                    DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());
                    try {
                        timesArr.add(dateFormat.parse(fileTime));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (timesArr.size() > 0) {
                    Collections.sort(timesArr, (d1, d2) -> {
                        return compareBackupDates(d1, d2);
                    });
                    Date latestDate = timesArr.get(timesArr.size() - 1);
                    DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());
                    // Formatting in the default zone, the zone the parse also used, turns the
                    // newest date back into the exact text found in the file name.
                    dateFormat.setTimeZone(TimeZone.getDefault());
                    String filename = dateFormat.format(latestDate);
                    File recoverFile = new File(BackupPaths.getInternalPath(context) + File.separator + "recover_" + filename + ".bin");
                    if (recoverFile.exists()) {
                        try {
                            FileInputStream stream = new FileInputStream(recoverFile);
                            // The whole file is read into one buffer sized from its length.
                            byte[] buffer = new byte[(int) recoverFile.length()];
                            stream.read(buffer);
                            PreferenceStore sharedPrefs = PreferenceStore.get(context, PreferenceStore.PrefKind.USER_DETAILS_PREF);
                            String key = sharedPrefs.getString("recover_file_key");
                            // Without the key saved by saveBackup the file can't be decrypted, so
                            // null is returned.
                            if (!key.isEmpty()) {
                                byte[] serializedKey = Base64.decode(key, Base64.DEFAULT);
                                byte[] plain = CipherUtils.decrypt(serializedKey, buffer);
                                String vcardsString = new String(plain, "UTF-8");
                                try {
                                    if (!vcardsString.isEmpty()) {
                                        return Ezvcard.parse(vcardsString).all();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fetches one contact's full vCard text through its lookup key; returns an empty string if
     * opening or reading the descriptor fails.
     */
    private static String readVcard(Cursor cursor, Context context, boolean fromDb) {
        String vcard = "";
        String lookupKey;
        Uri uri;
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
        // A true value here means photos are to be left out, as the check below shows.
        boolean noPhotoPreference = defaults.getBoolean("photo", false);
        lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
        uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
        AssetFileDescriptor fd;
        try {
            fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            FileInputStream fis = fd.createInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies the stream in 8 KB chunks until read returns -1.
            for (int n; (n = fis.read(buf)) != -1; ) bytes.write(buf, 0, n);
            fis.close();
            // Converted with the platform default charset.
            vcard = bytes.toString();
            // Cut the embedded JPEG photo up to the end of the card
            if (noPhotoPreference && !fromDb && (vcard.contains("PHOTO;ENCODING=BASE64;JPEG") || vcard.contains("PHOTO;ENCODING=BASE64;TYPE=JPEG"))) {
                int startIndex = vcard.indexOf("PHOTO;ENCODING=BASE64;JPEG");
                if (startIndex == -1) startIndex = vcard.indexOf("PHOTO;ENCODING=BASE64;TYPE=JPEG");
                if (startIndex != -1) {
                    // Only the first end marker is used, since each call reads a single contact.
                    int endIndex = vcard.indexOf("END:VCARD");
                    String toDelete = vcard.substring(startIndex, endIndex);
                    vcard = vcard.replace(toDelete, "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vcard;     
    }

    /**
     * Scans every visible contact for the highest numeric _ID and compares it with
     * last_contact_id; returns true only when a higher id exists. The new maximum is stored only
     * when an id was saved before and no higher one was found; when nothing is saved, or on any
     * error, the result is false.
     */
    public static boolean hasNewContacts(Context context) {
        try {
            PreferenceStore sharedPref = PreferenceStore.get(context, PreferenceStore.PrefKind.USER_DETAILS_PREF);
            String savedId = sharedPref.getString("last_contact_id");
            ContentResolver cr = context.getContentResolver();
            Cursor cursor;
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1", null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int newId = 0;
                for (int i = 0; i < cursor.getCount(); i++) {
                    int id = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
                    if (id > newId) newId = id;
                    cursor.moveToNext();
                }
                cursor.close();
                if (!savedId.isEmpty()) {
                    if (newId > Integer.parseInt(savedId)) return true;
                    sharedPref.putInt("last_contact_id", newId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * False when no count was stored yet, so a first run never counts as fewer.
     */
    public static boolean hasFewerContacts(Context context) {
        int current = countContacts(context);
        PreferenceStore sharedPref = PreferenceStore.get(context, PreferenceStore.PrefKind.USER_DETAILS_PREF);
        String data = sharedPref.getString("last_contact_count");
        Logger.log("sp: " + data + " current:" + current);
        return !data.isEmpty() && current < Integer.parseInt(data);
    }

    /**
     * Uses the same newest-file search as loadLastBackup but only checks that recover_<date>.bin
     * exists, without reading or decrypting it.
     */
    public static boolean hasBackup(Context context) {
        File file = new File(BackupPaths.getInternalPath(context));
        ArrayList<Date> timesArr = new ArrayList<>();
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File recover : files) {
                    String fileTime = recover.getName().split("_")[1].replace(".bin", "");
                    DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());
                    try {
                        timesArr.add(dateFormat.parse(fileTime));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (timesArr.size() > 0) {
                    Collections.sort(timesArr, (d1, d2) -> {
                        return compareRecoverDates(d1, d2);
                    });
                    Date latestDate = timesArr.get(timesArr.size() - 1);
                    DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());
                    dateFormat.setTimeZone(TimeZone.getDefault());
                    String filename = dateFormat.format(latestDate);
                    File recoverFile = new File(BackupPaths.getInternalPath(context) + File.separator + "recover_" + filename + ".bin");
                    return recoverFile.exists();
                }
            }
        }
        return false;
    }

    public interface ProgressListener {
        public void onProgress(int progress);
    }

    /**
     * Plain ascending date order; the three comparators below do the same, so every caller takes
     * the last element as the newest.
     */
    private static int compareFileDates(Date d1, Date d2) {
        return d1.compareTo(d2);
    }

    private static int compareSafDates(Date d1, Date d2) {
        return d1.compareTo(d2);
    }

    private static int compareBackupDates(Date d1, Date d2) {
        return d1.compareTo(d2);
    }

    private static int compareRecoverDates(Date d1, Date d2) {
        return d1.compareTo(d2);
    }

    /**
     * Null cards sort after non-null ones, then cards without a structured name, then those
     * without a family name; family names compare with String.compareTo, so Adams, a card without
     * a family name and Brown end up as Adams, Brown, then that card.
     */
    private static int compareCardsByFamilyName(VCard c1, VCard c2) {
        if (c1 == null && c2 != null)
            return 1;
        else if (c1 != null && c2 == null)
            return -1;
        else if (c1 == null && c2 == null) return 0;
        StructuredName name1 = c1.getStructuredName();
        StructuredName name2 = c2.getStructuredName();
        if (name1 == null && name2 != null)
            return 1;
        else if (name1 != null && name2 == null)
            return -1;
        else if (name1 == null && name2 == null) return 0;
        if (name1.getFamily() != null && name2.getFamily() != null) {
            return name1.getFamily().compareTo(name2.getFamily());
        } else if (name1.getFamily() == null && name2.getFamily() != null) {
            return 1;
        } else if (name1.getFamily() != null && name2.getFamily() == null) {
            return -1;
        } else {
            return 0;
        }
    }
    
    /**
     * When both are given the uri wins, since it is set after the path branch; read permission is
     * granted so the viewer can open the content URI.
     */
    public static void openBackup(FragmentActivity activity, String path, Uri uri) {
       Intent i = new Intent(Intent.ACTION_VIEW);
       
            // A path is used only when no uri is passed, and goes through FileProvider as in
            // shareFile.
            if (path != null && uri == null) {
                i.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".com.ultimatesoft-il.com.share", new File(path)), "text/x-vcard");
            }
        if (uri != null) {
        i.setDataAndType(uri, "text/x-vcard");
        }
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(i);
    }
}
