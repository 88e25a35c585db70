/*
 * Checks VcardBackup against ContactsProviderStandIn, which setUp seeds with three vCard 3.0
 * contacts before each test. One test runs autoRecover before and after removing a contact and
 * expects one notification that opens RecoverActivity, with the removed contact kept in the last
 * backup. The others check that readContacts returns whole cards from a provider that streams them
 * in parts, and that saveBackup keeps contacts that are missing from a newer, shorter list.
 */
package app.backup2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.ObroVik.activities.BackupActivityTest;
import app.ObroVik.activities.RecoverActivity;
import ezvcard.VCard;
import standin.ContactsProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class VcardBackupTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Id returned by addThreeContacts for the second contact, so a test can remove exactly that
     * one.
     */
    private long bobId;

    /**
     * Builds a vCard 3.0 with CRLF line ends: card("A", "B", "1") gives N:B;A;;; and FN:A B. Tests
     * compare readContacts output to these strings exactly, so the format has to match what the
     * provider holds.
     */
    static String card(String first, String last, String tel) {
        return "BEGIN:VCARD\r\nVERSION:3.0\r\nN:" + last + ";" + first + ";;;\r\nFN:" + first + " " + last
                + "\r\nTEL;TYPE=CELL:" + tel + "\r\nEND:VCARD\r\n";
    }

    /** Alice Adams, Bob Brown and Carol Clark in the contacts stand-in. */
    public static long addThreeContacts() {
        // The provider is registered and cleared on each call, so the three contacts are the same
        // whatever an earlier test left behind.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        ContactsProviderStandIn.clear();
        ContactsProviderStandIn.addContact("Alice Adams", card("Alice", "Adams", "111"), true);
        long bob = ContactsProviderStandIn.addContact("Bob Brown", card("Bob", "Brown", "222"), true);
        ContactsProviderStandIn.addContact("Carol Clark", card("Carol", "Clark", "333"), true);
        return bob;
    }

    /**
     * A TreeSet sorts the formatted names and folds duplicates, so comparisons ignore card order
     * and repeats; two cards with the same FN count once.
     */
    static Set<String> names(List<VCard> cards) {
        Set<String> names = new TreeSet<>();
        for (VCard card : cards) names.add(card.getFormattedName().getValue());
        return names;
    }

    private static final Set<String> ALL_THREE = new TreeSet<>(List.of("Alice Adams", "Bob Brown", "Carol Clark"));

    @Before
    public void setUp() {
        bobId = addThreeContacts();
    }

    @Test
    public void removedContactPostsNotificationForRecoverActivityAndKeepsCopy() {
        // The first call records the current contacts; only the second, made after the removal,
        // can find a contact missing.
        VcardBackup.autoRecover(context);
        ContactsProviderStandIn.removeContact(bobId);
        VcardBackup.autoRecover(context);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // Exactly one notification: the first autoRecover must post nothing, because nothing had
        // been removed yet.
        assertEquals(1, posted.size());
        assertEquals("A contact was removed", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // getSavedIntent returns the Intent wrapped in the notification's PendingIntent, so its
        // target and extras can be checked.
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(RecoverActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
        // The removed contact must still be in the last backup, so it can be recovered.
        assertEquals(ALL_THREE, names(VcardBackup.loadLastBackup(context)));
    }

    @Test
    public void readContactsReadsCardsStreamedInPartsWhole() {
        // Registered on the same authority, so readContacts reads through PipedContacts; the
        // expected list requires the three cards in insertion order, each byte for byte.
        Robolectric.setupContentProvider(BackupActivityTest.PipedContacts.class, ContactsContract.AUTHORITY);
        assertEquals(List.of(card("Alice", "Adams", "111"), card("Bob", "Brown", "222"), card("Carol", "Clark", "333")),
                VcardBackup.readContacts(context, true, null));
    }

    @Test
    public void saveBackupCarriesOverContactsMissingFromTheNewList() {
        VcardBackup.saveBackup(context, VcardBackup.readContacts(context, true, null));
        List<String> fewer = new ArrayList<>();
        fewer.add(card("Alice", "Adams", "111"));
        // The second save gets only one card, yet the loaded backup must still hold all three, so
        // saveBackup must keep earlier contacts instead of replacing the backup.
        VcardBackup.saveBackup(context, fewer);
        assertEquals(ALL_THREE, names(VcardBackup.loadLastBackup(context)));
    }
}
