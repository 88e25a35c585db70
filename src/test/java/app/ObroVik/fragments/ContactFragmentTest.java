/*
 * Tests the contact pages of VcfEditorActivity under Robolectric by writing a vCard file with
 * ez-vcard, opening it in the editor, working the page's views, saving, and parsing the file
 * again. A test reaches a card's page in one of three ways: through its list row, through the
 * editor's add-contact button for a new card, or by attaching a ContactEditorFragment directly
 * after setCard. Helpers find repeated fields by their index in a section's LinearLayout, answer
 * the photo chooser with a generated PNG, and gather telephone numbers and raw extended properties
 * in card order so the written order can be compared. write always targets the same one.vcf, so
 * each card built replaces the previous file.
 */
package app.ObroVik.fragments;

import static app.ObroVik.activities.VcfEditorActivityTest.listed;
import static app.ObroVik.activities.VcfEditorActivityTest.open;
import static app.ObroVik.activities.BackupActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.ObroVik.activities.VcfEditorActivity;
import app.ObroVik.activities.VcfEditorActivityTest;
import app.ObroVik.adapters.ContactsAdapter;

import com.ObroVik.R;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Photo;
import ezvcard.property.RawProperty;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactFragmentTest {

    /** One card with a mobile number, a work address and the given photos, written as a .vcf. */
    private static File oneCard(Photo... photos) throws Exception {
        VCard card = new VCard();
        StructuredName name = new StructuredName();
        name.setGiven("Ann");
        name.setFamily("Adams");
        card.setStructuredName(name);
        card.setFormattedName("Ann Adams");
        // oneCard's only number is CELL; tests expect it in the mobile field and written first on
        // save.
        card.addTelephoneNumber("555-0101", TelephoneType.CELL);
        Address work = new Address();
        work.setStreetAddress("1 Main St");
        work.setLocality("Springfield");
        work.setPostalCode("12345");
        work.getTypes().add(AddressType.WORK);
        card.addAddress(work);
        for (Photo photo : photos) card.addPhoto(photo);
        return write(card);
    }

    private static File write(VCard card) throws Exception {
        // Every call writes this same path, so cardWith's parse of oneCard's output is overwritten
        // by its own write.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "one.vcf");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Ezvcard.write(card).go(out);
        }
        return file;
    }

    /** The card of oneCard with raw properties given as name, value pairs. */
    private static File cardWith(String... raw) throws Exception {
        VCard card = Ezvcard.parse(oneCard().toPath()).first();
        // Arguments are read as name, value pairs; an odd count makes raw[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < raw.length; i += 2) card.addExtendedProperty(raw[i], raw[i + 1]);
        return write(card);
    }

    private static List<String> raw(VCard card, String name) {
        // Values of the one named property, in the order the card holds them, so tests also check
        // order and count.
        List<String> values = new ArrayList<>();
        for (RawProperty property : card.getExtendedProperties(name)) values.add(property.getValue());
        return values;
    }

    /** The field at index of a section; its add and remove buttons come last. */
    private static EditText field(Activity activity, int section, int index) {
        // Index counts the section layout's children from 0, so index 0 is the first field shown.
        return (EditText) ((LinearLayout) activity.findViewById(section)).getChildAt(index);
    }

    /** Taps an add button and types into the field it adds. */
    private static void add(Activity activity, int button, int section, String value) {
        activity.findViewById(button).performClick();
        // The child at getChildCount() - 2, one before the last child, is taken to be the field
        // the tap just added.
        field(activity, section, ((LinearLayout) activity.findViewById(section)).getChildCount() - 2).setText(value);
    }

    /** Adds an address block and types its street and city. */
    private static void addAddress(Activity activity, String street, String city) {
        activity.findViewById(R.id.add_address).performClick();
        LinearLayout blocks = activity.findViewById(R.id.address_layout);
        // The new block is the child one before the last; its R.id.line layout holds the street at
        // index 0 and the city at index 1.
        LinearLayout line = blocks.getChildAt(blocks.getChildCount() - 2).findViewById(R.id.line);
        ((EditText) line.getChildAt(0)).setText(street);
        ((EditText) line.getChildAt(1)).setText(city);
    }

    private static void text(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** Taps the page's photo and answers the chooser (request 22) with a picked PNG. */
    private static void pickPhoto(VcfEditorActivity activity) throws Exception {
        activity.findViewById(R.id.user_profile_photo).performClick();
        File png = new File(activity.getFilesDir(), "photo.png");
        // A 7 by 5 image, so a saved width of 7 tells the picked photo from the 3 by 3 photo some
        // cards start with.
        Files.write(png.toPath(), png(7, 5));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The photo tap must have started a chooser for result with the PICK_IMAGE request code;
        // the answer below is routed by that code.
        assertEquals(VcfEditorActivity.PICK_IMAGE, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap encoded as PNG; its size is the only thing the tests later read back.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static int photoWidth(VCard card) {
        // Exactly one photo is required, so a picked photo must replace the old one rather than be
        // added beside it.
        assertEquals(1, card.getPhotos().size());
        byte[] data = card.getPhotos().get(0).getData();
        return BitmapFactory.decodeByteArray(data, 0, data.length).getWidth();
    }

    private static List<VCard> save(VcfEditorActivity activity, File file) throws Exception {
        activity.findViewById(R.id.save_file).performClick();
        // Saving is asynchronous; the hidden progress bar marks the file as written before it is
        // parsed.
        waitFor(() -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // all() returns every card in file order, so a new contact appears after the cards the
        // file already had.
        return Ezvcard.parse(file.toPath()).all();
    }

    private static List<String> numbers(VCard card) {
        List<String> numbers = new ArrayList<>();
        for (Telephone telephone : card.getTelephoneNumbers()) numbers.add(telephone.getText());
        return numbers;
    }

    private static VcfEditorActivity openFirstCard(File file) throws Exception {
        VcfEditorActivity activity = open(file);
        listed(activity, 1);
        RecyclerView list = activity.findViewById(R.id.contacts_list);
        // RecyclerView creates view holders only during layout, so without measure and layout
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Idling runs the fragment work the row click posted, so the contact page's views exist on
        // return.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens the file and the new-contact page through the editor's add button. */
    private static VcfEditorActivity openNewContactPage(File file) throws Exception {
        VcfEditorActivity activity = open(file);
        listed(activity, 1);
        activity.findViewById(R.id.add_contact).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<String> raw(VCard card) {
        List<String> values = new ArrayList<>();
        // Each raw property becomes "NAME=value" in card order, so one list checks names, values,
        // order and that nothing was written twice.
        for (RawProperty property : card.getProperties(RawProperty.class)) values.add(property.getPropertyName() + "=" + property.getValue());
        return values;
    }

    /** The editor's new-contact page showing the card, as setCard before the page opens. */
    private static ContactEditorFragment editorOf(VCard card) throws Exception {
        // The file is opened only to get an activity holding R.id.contact_page; the card shown is
        // the one given to setCard.
        VcfEditorActivity activity = open(oneCard());
        listed(activity, 1);
        ContactEditorFragment page = new ContactEditorFragment();
        // setCard comes before the commit, so the page's views are filled from this card when
        // commitNow creates them.
        page.setCard(card);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.contact_page, page).commitNow();
        return page;
    }

    @Test
    public void editedNumberAndPickedPhotoSurviveASaveAndAReopen() throws Exception {
        File file = oneCard(new Photo(png(3, 3), ImageType.PNG));
        VcfEditorActivity activity = openFirstCard(file);
        assertEquals("Ann", ((EditText) activity.findViewById(R.id.private_name)).getText().toString());

        text(activity, R.id.private_name, "Anna");
        text(activity, R.id.mobile, "555-0100");
        // The typed mobile is expected to be saved first and the added phone after it, with the
        // old 555-0101 gone.
        add(activity, R.id.add_phone, R.id.phone_layout, "555-0199");
        pickPhoto(activity);

        VCard saved = save(activity, file).get(0);
        assertEquals("Anna", saved.getStructuredName().getGiven());
        assertEquals(List.of("555-0100", "555-0199"), numbers(saved));
        assertEquals(7, photoWidth(saved));

        // Reopening and saving again without changes must keep the same two numbers, so a second
        // save adds no duplicates.
        VcfEditorActivity reopened = openFirstCard(file);
        assertEquals("555-0100", ((EditText) reopened.findViewById(R.id.mobile)).getText().toString());
        RecyclerView list = reopened.findViewById(R.id.contacts_list);
        assertEquals(7, photoWidth(((ContactsAdapter) list.getAdapter()).getItem(0)));
        assertEquals(List.of("555-0100", "555-0199"), numbers(save(reopened, file).get(0)));
    }

    @Test
    public void unpickedPhotoIsNotSavedAndTheWorkAddressBlockKeepsItsFields() throws Exception {
        File file = oneCard();
        VcfEditorActivity activity = openFirstCard(file);

        // Saving a card that had no photo and received none must write no photo, while its WORK
        // address keeps street, city and postal code.
        VCard saved = save(activity, file).get(0);
        assertEquals(0, saved.getPhotos().size());
        assertEquals(1, saved.getAddresses().size());
        Address address = saved.getAddresses().get(0);
        assertEquals("1 Main St", address.getStreetAddress());
        assertEquals("Springfield", address.getLocality());
        assertEquals("12345", address.getPostalCode());
    }

    @Test
    public void newContactPageSavesItsNameNumbersAndPhotoAsANewCard() throws Exception {
        File file = oneCard();
        VcfEditorActivity activity = openNewContactPage(file);

        text(activity, R.id.private_name, "Bob");
        text(activity, R.id.last_name, "Brown");
        text(activity, R.id.mobile, "555-0102");
        add(activity, R.id.add_phone, R.id.phone_layout, "555-0103");
        pickPhoto(activity);

        // The new contact is appended, so the original Ann card stays at index 0 and the new card
        // is at index 1.
        List<VCard> saved = save(activity, file);
        assertEquals(2, saved.size());
        VCard card = saved.get(1);
        assertEquals("Brown", card.getStructuredName().getFamily());
        assertEquals("Bob", card.getStructuredName().getGiven());
        assertEquals(List.of("555-0102", "555-0103"), numbers(card));
        // The mobile field's number is typed CELL and an added phone field's number is typed
        // VOICE.
        assertEquals(TelephoneType.CELL, card.getTelephoneNumbers().get(0).getTypes().get(0));
        assertEquals(TelephoneType.VOICE, card.getTelephoneNumbers().get(1).getTypes().get(0));
        assertEquals(1, card.getPhotos().size());
    }

    @Test
    public void newContactWithoutAGivenNameAddsNoCard() throws Exception {
        File file = oneCard();
        VcfEditorActivity activity = openNewContactPage(file);

        text(activity, R.id.last_name, "Brown");
        text(activity, R.id.mobile, "555-0102");
        // Without a given name the page adds nothing, so the file keeps its single card.
        assertEquals(1, save(activity, file).size());
    }

    @Test
    public void newContactKeepsNicknameRelationLabelsAndEveryAddedAddress() throws Exception {
        File file = oneCard();
        VcfEditorActivity activity = openNewContactPage(file);
        text(activity, R.id.private_name, "Bob");
        text(activity, R.id.last_name, "Brown");
        text(activity, R.id.nickname, "Bobby");
        activity.findViewById(R.id.add_relation).performClick();
        activity.findViewById(R.id.add_relation).performClick();
        LinearLayout relations = activity.findViewById(R.id.relation_layout);
        ((EditText) relations.getChildAt(0)).setText("Carl");
        ((EditText) relations.getChildAt(1)).setText("Dora");
        addAddress(activity, "", "Atown");
        addAddress(activity, "", "Btown");
        addAddress(activity, "", "Ctown");
        // remove_address removes the most recently added block, so Ctown is dropped and the towns
        // saved are Atown, Btown, Dtown.
        activity.findViewById(R.id.remove_address).performClick();
        addAddress(activity, "", "Dtown");

        VCard card = save(activity, file).get(1);
        // Expected order is the nickname first, then the relations as added: the first with code
        // 13 and the second with code 7.
        assertEquals(List.of("X-ANDROID-CUSTOM=vnd.android.cursor.item/nickname;Bobby;1;;;;;;;;;;;;;",
                "X-ANDROID-CUSTOM=vnd.android.cursor.item/relation;Carl;13;;;;;;;;;;;;;",
                "X-ANDROID-CUSTOM=vnd.android.cursor.item/relation;Dora;7;;;;;;;;;;;;;"), raw(card));
        List<String> towns = new ArrayList<>();
        for (Address address : card.getAddresses()) towns.add(address.getLocality());
        assertEquals(List.of("Atown", "Btown", "Dtown"), towns);
    }

    @Test
    public void newContactSavesALoneMessengerAndTakesEmailsAsText() throws Exception {
        File file = oneCard();
        VcfEditorActivity activity = openNewContactPage(file);
        text(activity, R.id.private_name, "Bob");
        text(activity, R.id.last_name, "Brown");
        activity.findViewById(R.id.add_email).performClick();
        LinearLayout emails = activity.findViewById(R.id.email_layout);
        // The added email field is expected to combine the text class with the email-address
        // variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                ((EditText) emails.getChildAt(emails.getChildCount() - 2)).getInputType());
        activity.findViewById(R.id.add_messenger).performClick();
        ((EditText) ((LinearLayout) activity.findViewById(R.id.messenger_layout)).getChildAt(0)).setText("555-0177");

        // A single messenger typed into the first messenger field is written as X-WHATSAPP, and no
        // other raw property is written.
        assertEquals(List.of("X-WHATSAPP=555-0177"), raw(save(activity, file).get(1)));
    }

    /** An exported card with an untyped, a fax and two mobile numbers, two home addresses, a birthday and a custom date. */
    @Test
    public void shownCardKeepsItsNumbersDatesNicknameAndAddressOverTwoSavesAndDropsRemovedMessengers() throws Exception {
        VCard card = Ezvcard.parse(String.join("\r\n", "BEGIN:VCARD", "VERSION:3.0", "N:Adams;Ann;;;", "FN:Ann Adams",
                "TEL:555-0001", "TEL;TYPE=FAX:555-0002", "TEL;TYPE=CELL:555-0003", "TEL;TYPE=CELL:555-0004",
                "BDAY:1990-01-01", "ADR;TYPE=HOME:;;1 A St;Atown;;;", "ADR;TYPE=HOME:;;2 B St;Btown;;;", "ADR:;;5 E St;Ikeja Lagos;;;",
                "X-ANDROID-CUSTOM:vnd.android.cursor.item/nickname;Annie;1;;;;;;;;;;;;;",
                "X-ANDROID-CUSTOM:vnd.android.cursor.item/contact_event;2010-06-01;1;;;;;;;;;;;;;0",
                "X-ANDROID-CUSTOM:vnd.android.cursor.item/relation;Carl;13;;;;;;;;;;;;;",
                "X-WHATSAPP:wa", "X-TELEGRAM:tg", "END:VCARD")).first();
        // Two messengers are shown; the two remove taps take both away, so neither X-WHATSAPP nor
        // X-TELEGRAM may be written.
        ContactEditorFragment page = editorOf(card);
        assertEquals("Annie", ((EditText) page.requireView().findViewById(R.id.nickname)).getText().toString());
        page.requireView().findViewById(R.id.remove_messenger).performClick();
        page.requireView().findViewById(R.id.remove_messenger).performClick();

        // getCard writes into the very card given to setCard, which the next assertion checks on
        // that object.
        page.getCard();
        assertTrue(card.getExtendedProperties("X-TELEGRAM").isEmpty());
        // getCard is called a second time on the same card, so a repeated build must not duplicate
        // nickname, relation, event or birthday.
        VCard saved = Ezvcard.parse(Ezvcard.write(page.getCard()).go()).first();
        // The first CELL number, 555-0003, is expected first, then the untyped, the fax and the
        // second CELL in card order.
        assertEquals(List.of("555-0003", "555-0001", "555-0002", "555-0004"), numbers(saved));
        // The contact event is expected after the nickname and relation, while the BDAY remains
        // the only birthday.
        assertEquals(List.of("X-ANDROID-CUSTOM=vnd.android.cursor.item/nickname;Annie;1;;;;;;;;;;;;;",
                "X-ANDROID-CUSTOM=vnd.android.cursor.item/relation;Carl;13;;;;;;;;;;;;;",
                "X-ANDROID-CUSTOM=vnd.android.cursor.item/contact_event;2010-06-01;1;;;;;;;;;;;;;0"), raw(saved));
        assertEquals(1, saved.getBirthdays().size());
        List<String> addresses = new ArrayList<>();
        for (Address address : saved.getAddresses()) addresses.add(address.getStreetAddress() + "/" + address.getLocality());
        // All three addresses are kept in order, including the third one, which has no type.
        assertEquals(List.of("1 A St/Atown", "2 B St/Btown", "5 E St/Ikeja Lagos"), addresses);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shownCardWhosePhotoIsALinkOrUnreadableKeepsIt() throws Exception {
        // NATIVE graphics mode makes BitmapFactory really decode, so the 3-byte array is truly
        // unreadable and a URL photo has no data to decode.
        for (Photo photo : List.of(new Photo("http://example.com/ann.png", ImageType.PNG), new Photo(new byte[] {1, 2, 3}, ImageType.PNG))) {
            VCard card = VcfEditorActivityTest.card("Ann", "Adams", "555-0101");
            card.addPhoto(photo);
            // Neither kind of photo may be dropped or replaced; the card's photo list must still
            // equal the one photo it started with.
            assertEquals(List.of(photo), editorOf(card).getCard().getPhotos());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoGivenByUrlOrUnreadableOpensAndIsKept() throws Exception {
        VcfEditorActivity activity = open(oneCard());
        listed(activity, 1);
        for (Photo photo : List.of(new Photo("http://example.com/ann.jpg", ImageType.JPEG), new Photo(new byte[] {1, 2, 3}, ImageType.PNG))) {
            VCard card = new VCard();
            card.addPhoto(photo);
            // The same check for ContactFragment, filled through setData and read back through
            // getUpdatedVcard.
            ContactFragment page = new ContactFragment();
            page.setData(card);
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.contact_page, page).commitNow();
            assertEquals(List.of(photo), page.getUpdatedVcard().getPhotos());
        }
    }

    @Test
    public void aCardWhoseOnlyDateIsACustomEventKeepsItAsAnEvent() throws Exception {
        String event = "vnd.android.cursor.item/contact_event;2010-06-01;1;;;;;;;;;;;;;0";
        VCard card = Ezvcard.parse(cardWith("X-ANDROID-CUSTOM", event).toPath()).first();
        ContactEditorFragment page = editorOf(card);
        VCard saved = Ezvcard.parse(Ezvcard.write(page.getCard()).go()).first();
        // A card whose only date is a custom event must keep it as X-ANDROID-CUSTOM and gain no
        // birthday.
        assertEquals(List.of(event), raw(saved, "X-ANDROID-CUSTOM"));
        assertEquals(0, saved.getBirthdays().size());
        // Removing the only date field must remove the event from the card getCard returns.
        page.requireView().findViewById(R.id.remove_date).performClick();
        assertEquals(List.of(), raw(page.getCard(), "X-ANDROID-CUSTOM"));
    }

    @Test
    public void datesKeepOneBirthdayAndTheirEventsAndARemovedDateIsGone() throws Exception {
        String event = "vnd.android.cursor.item/contact_event;2001-05-06;2;;;;;;;;;;;;;";
        VCard card = Ezvcard.parse(cardWith("X-ANDROID-CUSTOM", event).toPath()).first();
        card.setBirthday(new Birthday(LocalDate.of(1990, 1, 2)));
        File file = write(card);
        VcfEditorActivity activity = openFirstCard(file);
        // Dates field 0 is expected to hold the event, so editing it rewrites the event's date and
        // leaves the birthday at 1990-01-02.
        field(activity, R.id.dates_layout, 0).setText("2002-06-07");

        VCard saved = save(activity, file).get(0);
        assertEquals(List.of(event.replace("2001-05-06", "2002-06-07")), raw(saved, "X-ANDROID-CUSTOM"));
        assertEquals("1990-01-02", saved.getBirthday().getDate().toString());
        // Birthdays parsed as such and ones left as raw BDAY are counted together, so exactly one
        // birthday is allowed in either form.
        assertEquals(1, saved.getBirthdays().size() + raw(saved, "BDAY").size());

        VcfEditorActivity reopened = openFirstCard(file);
        // Two remove taps clear both date fields, after which neither the event nor any birthday
        // may be written.
        reopened.findViewById(R.id.remove_date).performClick();
        reopened.findViewById(R.id.remove_date).performClick();
        saved = save(reopened, file).get(0);
        assertEquals(List.of(), raw(saved, "X-ANDROID-CUSTOM"));
        assertEquals(0, saved.getBirthdays().size() + raw(saved, "BDAY").size());
    }

    @Test
    public void messengersAreSavedUnderTheirOwnLabelsAndRemovedOnesAreGone() throws Exception {
        File file = oneCard();
        VcfEditorActivity activity = openFirstCard(file);
        // A messenger added to a card that had none is written under X-WHATSAPP with the typed
        // value.
        add(activity, R.id.add_messenger, R.id.messenger_layout, "wa2");
        assertEquals(List.of("wa2"), raw(save(activity, file).get(0), "X-WHATSAPP"));

        file = cardWith("X-TELEGRAM", "tg1", "X-WHATSAPP", "wa1");
        VCard saved = save(openFirstCard(file), file).get(0);
        assertEquals(List.of("wa1"), raw(saved, "X-WHATSAPP"));
        assertEquals(List.of("tg1"), raw(saved, "X-TELEGRAM"));

        // With one removal, X-WHATSAPP's wa1 goes and X-TELEGRAM's tg1 stays; with two, both are
        // gone.
        for (int removed = 1; removed <= 2; removed++) {
            file = cardWith("X-TELEGRAM", "tg1", "X-WHATSAPP", "wa1");
            activity = openFirstCard(file);
            for (int i = 0; i < removed; i++) activity.findViewById(R.id.remove_messenger).performClick();
            saved = save(activity, file).get(0);
            assertEquals(removed == 1 ? List.of("tg1") : List.of(), raw(saved, "X-TELEGRAM"));
            assertEquals(List.of(), raw(saved, "X-WHATSAPP"));
        }
    }

    @Test
    public void addedAddressesAreAllSavedAndARemovedOneLeavesNoFields() throws Exception {
        File file = oneCard();
        VcfEditorActivity activity = openFirstCard(file);
        addAddress(activity, "2 Side St", "Oldtown");
        // The removed block was Oldtown's, so the saved cities are the card's Springfield followed
        // by Newtown and Elmira.
        activity.findViewById(R.id.remove_address).performClick();
        addAddress(activity, "3 Oak St", "Newtown");
        addAddress(activity, "4 Elm St", "Elmira");

        List<String> cities = new ArrayList<>();
        for (Address address : save(activity, file).get(0).getAddresses()) cities.add(address.getLocality());
        assertEquals(List.of("Springfield", "Newtown", "Elmira"), cities);
    }

    @Test
    public void untypedSecondAndFaxNumbersAreShownAndKept() throws Exception {
        VCard card = VcfEditorActivityTest.card("Ann", "Adams", "555-0101");
        card.addTelephoneNumber("555-0102", TelephoneType.CELL);
        card.addTelephoneNumber("555-0103", TelephoneType.CELL);
        card.addTelephoneNumber("555-0104", TelephoneType.FAX);
        File file = write(card);
        // The first CELL number, 555-0102, is expected first, then 555-0101, the second CELL and
        // the FAX in card order.
        assertEquals(List.of("555-0102", "555-0101", "555-0103", "555-0104"), numbers(save(openFirstCard(file), file).get(0)));
    }

    @Test
    public void relationsKeepTheirLabelsAndCodesAndAreWrittenOnce() throws Exception {
        String family = "vnd.android.cursor.item/relation;Ann Sr;8;;;;;;;;;;;;;";
        String spouse = "vnd.android.cursor.item/relation;Sue;14;;;;;;;;;;;;;";
        File file = cardWith("X-ANDROID-CUSTOM", family, "X-ANDROID-CUSTOM", spouse);
        VcfEditorActivity activity = openFirstCard(file);
        // A relation with code 8 is shown with the family hint.
        assertEquals(activity.getString(R.string.family), field(activity, R.id.relation_layout, 0).getHint().toString());
        add(activity, R.id.add_relation, R.id.relation_layout, "Bob");
        // After family (8) and spouse (14), an added relation is expected to be written with code
        // 0 and placed after the existing ones.
        List<String> expected = List.of(family, spouse, family.replace("Ann Sr;8", "Bob;0"));
        assertEquals(expected, raw(save(activity, file).get(0), "X-ANDROID-CUSTOM"));

        activity = openFirstCard(file);
        // Saving an unchanged card again must give the same three relations, none written twice.
        assertEquals(expected, raw(save(activity, file).get(0), "X-ANDROID-CUSTOM"));
        activity = openFirstCard(file);
        activity.findViewById(R.id.remove_relation).performClick();
        // remove_relation drops the last relation, here the added Bob, and leaves the first two.
        assertEquals(expected.subList(0, 2), raw(save(activity, file).get(0), "X-ANDROID-CUSTOM"));

        String friend = family.replace("Ann Sr;8", "Bob;9");
        file = cardWith("X-ANDROID-CUSTOM", friend);
        activity = openFirstCard(file);
        assertEquals(activity.getString(R.string.friend), field(activity, R.id.relation_layout, 0).getHint().toString());
        add(activity, R.id.add_relation, R.id.relation_layout, "Dan");
        // After a single friend relation with code 9, an added relation Dan is expected to take
        // code 9 as well.
        assertEquals(List.of(friend, friend.replace("Bob", "Dan")), raw(save(activity, file).get(0), "X-ANDROID-CUSTOM"));

        file = oneCard();
        activity = openFirstCard(file);
        add(activity, R.id.add_relation, R.id.relation_layout, "Dee");
        // On a card without relations, an added relation Dee is expected to be written with code
        // 8.
        assertEquals(List.of(family.replace("Ann Sr", "Dee")), raw(save(activity, file).get(0), "X-ANDROID-CUSTOM"));
    }

    @Test
    public void nicknameIsWrittenOnceAndClearedWhenEmptied() throws Exception {
        File file = cardWith("X-ANDROID-CUSTOM", "vnd.android.cursor.item/nickname;Ann;1;;;;;;;;;;;;;");
        VcfEditorActivity activity = openFirstCard(file);
        assertEquals("Ann", ((EditText) activity.findViewById(R.id.nickname)).getText().toString());
        text(activity, R.id.nickname, "Annie");
        text(activity, R.id.poetic_f_name, "An");
        VCard saved = save(activity, file).get(0);
        assertEquals(List.of("An"), raw(saved, "X-PHONETIC-FIRST-NAME"));
        // The edited nickname is written once, in the shorter form ending after the name, and the
        // phonetic first name goes to X-PHONETIC-FIRST-NAME.
        assertEquals(List.of("vnd.android.cursor.item/nickname;Annie"), raw(saved, "X-ANDROID-CUSTOM"));

        VcfEditorActivity reopened = openFirstCard(file);
        assertEquals("Annie", ((EditText) reopened.findViewById(R.id.nickname)).getText().toString());
        text(reopened, R.id.nickname, "");
        // Emptying the nickname field removes the nickname property altogether.
        assertEquals(List.of(), raw(save(reopened, file).get(0), "X-ANDROID-CUSTOM"));
    }
}
