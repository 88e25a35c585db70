/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It serves the rows of ContactsContract.Contacts (_id, lookup, display_name,
 * in_visible_group) and the vCard of each lookup key under CONTENT_VCARD_URI, from the contacts
 * that a run or a test adds. Register it with
 * Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ContactsProviderStandIn extends ContentProvider {

    private static final class Contact {
        final long id;
        final String name;
        final String vcard;
        final boolean visible;

        Contact(long id, String name, String vcard, boolean visible) {
            this.id = id;
            this.name = name;
            this.vcard = vcard;
            this.visible = visible;
        }

        String lookupKey() {
            return "lookup" + id;
        }
    }

    private static final List<Contact> CONTACTS = new ArrayList<>();
    private static long nextId = 1;

    /** Adds a contact whose vCard text is vcard; returns its id. */
    public static synchronized long addContact(String name, String vcard, boolean visible) {
        long id = nextId++;
        CONTACTS.add(new Contact(id, name, vcard, visible));
        return id;
    }

    public static synchronized void removeContact(long id) {
        CONTACTS.removeIf(c -> c.id == id);
    }

    public static synchronized void clear() {
        CONTACTS.clear();
        nextId = 1;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The uri, projection, sort order and arguments are ignored, and only in_visible_group=1 in
     * the selection filters; the real provider honors them all and returns only the asked columns.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = {ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.IN_VISIBLE_GROUP};
        MatrixCursor cursor = new MatrixCursor(columns);
        boolean visibleOnly = selection != null && selection.replace(" ", "")
                .contains(ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1");
        for (Contact c : CONTACTS) {
            if (!visibleOnly || c.visible) {
                cursor.addRow(new Object[]{String.valueOf(c.id), c.lookupKey(), c.name, c.visible ? "1" : "0"});
            }
        }
        return cursor;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        ParcelFileDescriptor pfd = openFile(uri, mode);
        return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        // Only the last path segment is read and mode is ignored; lookup3 gives contact 3's vCard
        // whatever the rest of the uri.
        String key = uri.getLastPathSegment();
        for (Contact c : CONTACTS) {
            if (c.lookupKey().equals(key)) {
                try {
                    File file = File.createTempFile("vcard", ".vcf", getContext().getCacheDir());
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(c.vcard.getBytes(StandardCharsets.UTF_8));
                    }
                    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (IOException e) {
                    throw new java.io.FileNotFoundException(e.getMessage());
                }
            }
        }
        throw new java.io.FileNotFoundException("no contact with lookup key " + key);
    }

    /**
     * Every uri gets the vCard type here, unlike the real provider.
     */
    @Override
    public String getType(Uri uri) {
        return "text/x-vcard";
    }

    /**
     * Writes throw here; the real provider accepts them.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
