/*
 * Shows one vCard as editable contact fields and writes the edited fields back into that same
 * card. The host activity hands over the card with setCard and reads it back with getCard.
 * onAttach registers the fragment as the activity's photo listener, onCreateView binds the views,
 * and onViewCreated creates the per-kind field lists in fieldsByKey before populateFields fills
 * the views; that order matters because populateFields adds to those lists. Fixed fields cover the
 * name parts, one home address, three phones and one email, while the add and remove buttons
 * append or drop extra fields before each section's last child, keeping a per-section count and
 * the matching fieldsByKey list in step. getCard runs applyFieldsToCard, which rebuilds names,
 * numbers, emails, addresses, relations, notes, links, photo, dates and messenger entries from the
 * views, telling extra fields apart by their position in a list and by their hint text.
 */
package app.ObroVik.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.ObroVik.activities.VcfEditorActivity;

import com.ObroVik.R;

import de.hdodenhof.circleimageview.CircleImageView;

import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.DateOrTimeProperty;
import ezvcard.property.Email;
import ezvcard.property.ListProperty;
import ezvcard.property.Note;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.RawProperty;
import ezvcard.property.Role;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Url;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.backup2.BackupPaths;
import app.backup2.ContactViewFactory;

/**
 * This fragment is user for add and edit contact. It has all views for populating contact fields.
 */
public class ContactEditorFragment extends Fragment implements VcfEditorActivity.PhotoListener {

    /**
     * View to add and remove address view
     */
    private LinearLayout addressLayout;
    /**
     * Each section layout keeps its add-button row as its last child, so every new field is
     * inserted at getChildCount() - 1, just above that row, and every remove takes the child at
     * getChildCount() - 2, which is the newest field in the section.
     */
    private LinearLayout phoneLayout;
    private LinearLayout emailLayout;
    private LinearLayout dateLayout;
    private LinearLayout messengerLayout;
    private LinearLayout noteLayout;
    private LinearLayout webLayout;
    private LinearLayout relationLayout;

    /**
     * Keep a count to know what is added
     */
    private int addressCount = 1;
    /**
     * The phone, email and address counts start at the number of fixed fields the layout already
     * has (mobile, landline and company phone; one main email; one home address), and their remove
     * handlers never drop a count below that floor. The other sections have no fixed fields, so
     * their counts start at 0. Several add handlers also read their count to pick the label of the
     * next field, and messengerCount is held at no more than 3.
     */
    private int phoneCount = 3;
    private int dateCount = 0;
    private int emailCount = 1;
    private int relationCount = 0;
    private int noteCount = 0;
    private int webCount = 0;
    private int messengerCount = 0;

    /**
     * Add button for adding views
     */
    private ImageButton
            addPhoneButton,
            addEmailButton,
            addAddressButton,
            addDateButton,
            addRelationButton,
            addNoteButton,
            addMessengerButton,
            addWebButton;

    /**
     * Remove buttons to remove views
     */
    private ImageButton
            removeAddressButton,
            removeEmailButton,
            removePhoneButton,
            removeDateButton,
            removeNoteButton,
            removeMessengerButton,
            removeRelationButton,
            removeWebButton;

    /**
     * Basic views for photo, name bio etc
     */
    private CircleImageView photoView;
    /**
     * nameView shows the card's formatted name, or the new-contact text when there is no card.
     * bioView shows only the card's first role.
     */
    private TextView nameView;
    private TextView bioView;

    /**
     * Preview views user to set correct data
     */
    private EditText
            prefixField,
            givenNameField,
            middleNameField,
            lastNameField,
            suffixField,
            phoneticFirstNameField,
            phoneticMiddleNameField,
            phoneticLastNameField,
            nicknameField,
            jobTitleField,
            companyField,
            mobileField,
            landlineField,
            companyPhoneField,
            emailField,
            streetField,
            cityField,
            stateField,
            zipField,
            countryField;


    /***
     * This is hashmap where we store all possible fields that can be added, example a number can be
     * added, and user might have multiple since we allow many, hashmap let's you add ane eaisly
     * get them using string.
     */
    private HashMap<String, ArrayList<EditText>> fieldsByKey = new HashMap<>();

    /**
     * The Host activity of this fragment
     */
    private VcfEditorActivity activity; //the activity

    /**
     * VCard used to populate views and then apply change
     */
    private VCard card = null;


    /**
     * This populates the views based on the card
     */
    private void populateFields() {
        // Needs setupListeners to have run first, because every branch below adds views to the
        // lists it put into fieldsByKey; HashMap.get on a missing key returns null, and the add
        // calls would then throw a NullPointerException. Each field added here also raises its
        // section's count and shows that section's remove button, the same steps the add handlers
        // take, so the remove handlers can later take these fields away as well.
        if (card != null) {
            // The formatted name goes only into the header text view and not into any editable
            // field, because applyFieldsToCard rebuilds it from the name parts on save.
            if (card.getFormattedName() != null && card.getFormattedName().getValue() != null) {
                nameView.setText(card.getFormattedName().getValue());
            }

            List<Photo> photos = card.getPhotos();
            if (photos != null) {
                if (photos.size() > 0 && photos.get(0) != null && photos.get(0).getData() != null) {
                    // Only the first photo is shown. A photo given as a link has no data, and
                    // decodeByteArray returns null for data it cannot decode; either way the view
                    // keeps its default image, so saving leaves the card's photo as it was.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(photos.get(0).getData(),
                                                                  0,
                                                                  photos.get(0).getData().length);
                    if (bitmap != null) {
                        photoView.setImageBitmap(bitmap);
                    }
                }
            }

            // Only the first role is shown, and nothing in applyFieldsToCard writes roles back, so
            // the card's roles stay as they were.
            List<Role>
                    roles = card.getRoles();
            if (roles != null) {
                if (roles.size() > 0) {
                    bioView.setText(roles.get(0).getValue());
                }
            }
            StructuredName structuredName = card.getStructuredName();
            if (structuredName != null) {
                // Each list of name parts is joined with single spaces and then trimmed. For
                // example, the suffixes ["Jr.", "PhD"] build "Jr. PhD " and then "Jr. PhD".
                // applyFieldsToCard splits the field on spaces again when it saves.
                if (structuredName.getSuffixes() != null && structuredName.getSuffixes().size() > 0) {
                    List<String> items = structuredName.getSuffixes();
                    String concatenated = "";
                    for (int i = 0; i < items.size(); i++) {
                        concatenated += items.get(i);
                        concatenated += " ";
                    }

                    concatenated = concatenated.trim();
                    suffixField.setText(concatenated);
                }

                //set the prefix field
                if (structuredName.getPrefixes() != null && structuredName.getPrefixes().size() > 0) {
                    List<String> items = structuredName.getPrefixes();
                    String concatenated = "";
                    for (int i = 0; i < items.size(); i++) {
                        concatenated += items.get(i);
                        concatenated += " ";
                    }

                    concatenated = concatenated.trim();
                    prefixField.setText(concatenated);
                }

                //set the additional name
                if (structuredName.getAdditionalNames() != null && structuredName.getAdditionalNames().size() > 0) {
                    List<String> items = structuredName.getAdditionalNames();
                    String concatenated = "";
                    for (int i = 0; i < items.size(); i++) {
                        concatenated += items.get(i);
                        concatenated += " ";
                    }

                    concatenated = concatenated.trim();
                    middleNameField.setText(concatenated);
                }

                //set the given name
                if (structuredName.getAdditionalNames() != null) {
                    givenNameField.setText(structuredName.getGiven());
                }

                //set the last name
                if (structuredName.getFamily() != null) {
                    lastNameField.setText(structuredName.getFamily());
                }
            }

            //here we will populate the rest
            if (card.getProperties() != null && card.getProperties(RawProperty.class) != null) {
                // Properties kept as raw name and value pairs are scanned one by one, and the name
                // of each property decides which field it fills. This includes a BDAY property in
                // the raw form that applyFieldsToCard writes.
                List<RawProperty> properties = card.getProperties(RawProperty.class);

                if (properties.size() > 0) {
                    for (RawProperty property : properties) {
                        if (property.getPropertyName().equals("BDAY")) {
                            // A BDAY raw property becomes a date field labelled as the birthday.
                            // It is appended after any date fields that are already in the
                            // section.
                            EditText birthdayView = ContactViewFactory.createHintTextField(activity,
                                                                                           getString(R.string.b_date));
                            birthdayView.setText(property.getValue());
                            dateCount++;
                            dateLayout.addView(birthdayView, dateLayout.getChildCount() - 1);
                            removeDateButton.setVisibility(View.VISIBLE);
                            fieldsByKey.get("dates").add(birthdayView);
                        }
                        else if (property.getPropertyName().equals("X-WHATSAPP")) {
                            // WhatsApp and Telegram values become messenger fields in the order
                            // the card lists them. applyFieldsToCard matches messenger fields by
                            // their position in the list, with index 0 going to WhatsApp and index
                            // 1 to Telegram.
                            EditText whatsApp = ContactViewFactory.createInputField(getContext(),
                                                                                    getString(R.string.whatsapp));
                            whatsApp.setText(property.getValue());
                            fieldsByKey.get("messenger").add(whatsApp);
                            messengerCount++;
                            if (messengerCount > 3) {
                                messengerCount = 3; //a fail safe
                            }
                            messengerLayout.addView(whatsApp, messengerLayout.getChildCount() - 1);
                            removeMessengerButton.setVisibility(View.VISIBLE);
                        }
                        if (property.getPropertyName().equals("X-TELEGRAM")) {
                            EditText telegramView = ContactViewFactory.createInputField(getContext(),
                                                                                        getString(R.string.telegram));
                            telegramView.setText(property.getValue());
                            fieldsByKey.get("messenger").add(telegramView);
                            messengerCount++;

                            if (messengerCount > 3) {
                                messengerCount = 3;//just a fail safe for many fields
                            }
                            messengerLayout.addView(telegramView, messengerLayout.getChildCount() - 1);

                            removeMessengerButton.setVisibility(View.VISIBLE);
                        }

                        // The three phonetic name parts come from X- raw properties and fill fixed
                        // fields. applyFieldsToCard writes them back under the same three names.
                        if (property.getPropertyName().equals("X-PHONETIC-FIRST-NAME")) {
                            phoneticFirstNameField.setText(property.getValue());
                        }

                        if (property.getPropertyName().equals("X-PHONETIC-MIDDLE-NAME")) {
                            phoneticMiddleNameField.setText(property.getValue());
                        }

                        if (property.getPropertyName().equals("X-PHONETIC-LAST-NAME")) {
                            phoneticLastNameField.setText(property.getValue());
                        }


                        if (property.getPropertyName().equals("X-ANDROID-CUSTOM")) {
                            // The cleaned copy, with its semicolons and type prefix removed, is
                            // used only to test for the word nickname. The relation and event
                            // branches below work on the untouched value instead.
                            String fullValue = property.getValue();
                            fullValue = fullValue.replace(";", "");
                            fullValue = fullValue.replace("vnd.android.cursor.item/", "");
                            // The nickname is the first part after the prefix, so
                            // "vnd.android.cursor.item/nickname;Bob;1;;;" gives "Bob". The
                            // continue skips the relation and event checks for this property.
                            if (fullValue.contains("nickname")) {
                                nicknameField.setText(property.getValue()
                                                              .replace("vnd.android.cursor.item/nickname;", "")
                                                              .split(";")[0]);
                                continue;
                            }

                            //<android_custom property="X-ANDROID-CUSTOM">vnd.android.cursor.item/relation;OTHER Contact;9;;;;;;;;;;;;;</android_custom>

                            else if (property.getValue().contains("relation")) {
                                // After the relation prefix is removed, the value splits into the
                                // related name and then a type code. For example,
                                // "vnd.android.cursor.item/relation;OTHER Contact;9;;;" gives
                                // ["OTHER Contact", "9"], because split drops trailing empty
                                // parts. A value without a code part adds no field.
                                String[] items = property.getValue()
                                                         .replace("vnd.android.cursor.item/relation;", "")
                                                         .split(";");
                                if (items.length > 1) {
                                    // Type code 13 gets the family label, code 7 gets the friend
                                    // label and any other code gets the other label.
                                    // applyFieldsToCard maps these labels back to 13, 7 and 9.
                                    if (items[1].equals("13")) {
                                        EditText relativeView = ContactViewFactory.createHintTextField(getContext(),
                                                                                                       getString(R.string.family));
                                        fieldsByKey.get("relationships").add(relativeView);
                                        relativeView.setText(items[0]);
                                        relationCount++;

                                        relationLayout.addView(relativeView, relationLayout.getChildCount() - 1);
                                        removeRelationButton.setVisibility(View.VISIBLE);
                                    }
                                    else if (items[1].equals("7")) {
                                        EditText relativeView = ContactViewFactory.createHintTextField(getContext(),
                                                                                                       getString(R.string.friend));
                                        fieldsByKey.get("relationships").add(relativeView);
                                        relativeView.setText(items[0]);
                                        relationCount++;

                                        relationLayout.addView(relativeView, relationLayout.getChildCount() - 1);
                                        removeRelationButton.setVisibility(View.VISIBLE);
                                    }
                                    else {
                                        EditText relativeView = ContactViewFactory.createHintTextField(getContext(),
                                                                                                       getString(R.string.other));
                                        fieldsByKey.get("relationships").add(relativeView);
                                        relativeView.setText(items[0]);
                                        relationCount++;

                                        relationLayout.addView(relativeView, relationLayout.getChildCount() - 1);
                                        removeRelationButton.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            if (property.getValue().contains("vnd.android.cursor.item/contact_event")) {
                                //<android_custom property="X-ANDROID-CUSTOM">vnd.android.cursor.item/contact_event;01/01/2000;1;;;;;;;;;;;;;0</android_custom>

                                String[] items = property.getValue()
                                                         .replace("vnd.android.cursor.item/contact_event;", "")
                                                         .split(";");
                                if (items.length > 1) {
                                    // Every contact event gets the other label and its first part
                                    // as the text. For example, "01/01/2000" comes from the value
                                    // shown above. Saving writes it back as a contact_event with
                                    // type 1.
                                    EditText dateView = ContactViewFactory.createHintTextField(getContext(),
                                                                                               getString(R.string.other));
                                    dateView.setText(items[0]);
                                    dateCount++;

                                    dateLayout.addView(dateView, dateLayout.getChildCount() - 1);
                                    removeDateButton.setVisibility(View.VISIBLE);
                                    fieldsByKey.get("dates").add(dateView);
                                }
                            }
                        }
                    }
                }
            }


            ListProperty listProperty = card.getOrganization();
            if (listProperty != null) {
                // The first organization value is shown as the job title and the second as the
                // company. applyFieldsToCard writes them back in that same order.
                List<String> items = listProperty.getValues();
                if (items != null && items.size() > 0) {
                    jobTitleField.setText(items.get(0));
                    if (items.size() > 1) {
                        companyField.setText(items.get(1));
                    }
                }
            }

            List<Telephone> numbers = card.getTelephoneNumbers();
            if (numbers != null) {

                if (numbers.size() > 0) {
                    for (int i = 0; i < numbers.size(); i++) {
                        Telephone telephone = numbers.get(i);
                        // Only the first type of each number is looked at, and a number without a
                        // type counts as VOICE. The first CELL, HOME and WORK numbers fill the fixed
                        // fields; every other number gets an extra field, which is saved as VOICE.
                        TelephoneType type = telephone.getTypes().size() > 0 ? telephone.getTypes().get(0) : TelephoneType.VOICE;
                        if (type.equals(TelephoneType.CELL) && mobileField.length() == 0) {
                            mobileField.setText(telephone.getText());
                        }
                        else if (type.equals(TelephoneType.HOME) && landlineField.length() == 0) {
                            landlineField.setText(telephone.getText());
                        }
                        else if (type.equals(TelephoneType.WORK) && companyPhoneField.length() == 0) {
                            companyPhoneField.setText(telephone.getText());
                        }
                        else {
                            EditText otherField = ContactViewFactory.createOtherField(requireContext());
                            otherField.setText(telephone.getText());
                            phoneLayout.addView(otherField, phoneLayout.getChildCount() - 1);
                            phoneCount++;
                            removePhoneButton.setVisibility(View.VISIBLE);
                            fieldsByKey.get("numbers").add(otherField);
                        }
                    }
                }
            }

            List<Email> emails = card.getEmails();
            if (emails != null) {
                if (emails.size() > 0) {
                    for (int i = 0; i < emails.size(); i++) {
                        // With three emails, the first fills the main field, the other two each
                        // get an extra field, and emailCount ends at 3.
                        Email email = emails.get(i);
                        if (i == 0) {
                            //in which case the first email is gonna be the main one
                            emailField.setText(email.getValue());
                        }
                        else {
                            //in this case we should add a email field
                            EditText emailView = ContactViewFactory.createEmailField(requireContext());
                            emailView.setText(email.getValue());
                            emailLayout.addView(emailView, emailLayout.getChildCount() - 1);
                            removeEmailButton.setVisibility(View.VISIBLE);
                            emailCount++;

                            fieldsByKey.get("emails").add(emailView);
                        }
                    }
                }
            }


            List<Address>
                    addresses = card.getAddresses();
            if (addresses != null) {
                if (addresses.size() > 0) {
                    for (int i = 0; i < addresses.size(); i++) {
                        Address address = addresses.get(i);
                        //To perform this, we must add the required fields based on the address itself
                        //for now, lets only do Work, Other and Home
                        if (address.getTypes() != null) {
                            // An address without a type, which is how Android writes an other address,
                            // is shown as other, and so is a second HOME address, so saving keeps them.
                            AddressType type = address.getTypes().size() > 0 ? address.getTypes().get(0) : AddressType.DOM;
                            // The fixed home fields take the first HOME address only while street,
                            // city, zip and country are all still empty. A later HOME address
                            // falls through to the other branch. The whole locality goes into the
                            // city field, and its second word is copied into the state field, so
                            // "Ikeja Lagos" shows as city "Ikeja Lagos" and state "Lagos".
                            if (type.equals(AddressType.HOME) && streetField.length() + cityField.length() + zipField.length() + countryField.length() == 0) {
                                streetField.setText(address.getStreetAddress());
                                if (address.getLocality() != null) {
                                    String[] localities = address.getLocality().split(" ");
                                    cityField.setText(address.getLocality());
                                    if (localities.length > 1) {
                                        stateField.setText(localities[1]);
                                    }
                                }
                                zipField.setText(address.getPostalCode());
                                countryField.setText(address.getCountry());
                            }
                            else if (type.equals(AddressType.WORK)) {
                                // A WORK address gets its own address view with the work label.
                                // Its five inputs are found by id and added to fieldsByKey under
                                // "addresses" in the order street, city, state, zip, country,
                                // which is the group of five that applyFieldsToCard reads.
                                View view = ContactViewFactory.createAddressView(getContext(),
                                                                                 getString(R.string.work_address));
                                EditText streetTxt = view.findViewById(R.id.street);
                                EditText city = view.findViewById(R.id.city);
                                EditText state = view.findViewById(R.id.state);
                                EditText zip = view.findViewById(R.id.zip);
                                EditText countryTxt = view.findViewById(R.id.country);
                                streetTxt.setText(address.getStreetAddress());
                                if (address.getLocality() != null) {
                                    String[] localities = address.getLocality().split(" ");
                                    city.setText(address.getLocality());
                                    if (localities.length > 1) {
                                        state.setText(localities[1]);
                                    }
                                }

                                // The order of these five adds must stay street, city, state, zip,
                                // country. Saving builds one address from every five entries and
                                // reads the state as the entry right after the city.
                                fieldsByKey.get("addresses").add(streetTxt);
                                fieldsByKey.get("addresses").add(city);
                                fieldsByKey.get("addresses").add(state);
                                fieldsByKey.get("addresses").add(zip);
                                fieldsByKey.get("addresses").add(countryTxt);

                                zip.setText(address.getPostalCode());
                                countryTxt.setText(address.getCountry());

                                removeAddressButton.setVisibility(View.VISIBLE);
                                addressCount++;
                                addressLayout.addView(view, addressLayout.getChildCount() - 1);
                            }
                            else {
                                //in this case it's other
                                View view = ContactViewFactory.createAddressView(getContext(),
                                                                                 getString(R.string.other));
                                // An other address is tracked and filled just like a work address;
                                // only the label of its view differs.
                                EditText streetTxt = view.findViewById(R.id.street);
                                EditText city = view.findViewById(R.id.city);
                                EditText state = view.findViewById(R.id.state);
                                EditText zip = view.findViewById(R.id.zip);
                                EditText countryTxt = view.findViewById(R.id.country);


                                fieldsByKey.get("addresses").add(streetTxt);
                                fieldsByKey.get("addresses").add(city);
                                fieldsByKey.get("addresses").add(state);
                                fieldsByKey.get("addresses").add(zip);
                                fieldsByKey.get("addresses").add(countryTxt);

                                streetTxt.setText(address.getStreetAddress());
                                if (address.getLocality() != null) {
                                    String[] localities = address.getLocality().split(" ");
                                    city.setText(address.getLocality());
                                    if (localities.length > 1) {
                                        state.setText(localities[1]);
                                    }
                                }
                                zip.setText(address.getPostalCode());
                                countryTxt.setText(address.getCountry());

                                removeAddressButton.setVisibility(View.VISIBLE);
                                addressCount++;
                                addressLayout.addView(view, addressLayout.getChildCount() - 1);
                            }
                        }
                    }
                }
            }

            DateOrTimeProperty dateOrTimeProperty = card.getBirthday();
            // Only a birthday held as a date is shown, and the field gets the date's toString()
            // text. It comes first, since the first date field is saved as the birthday.
            if (dateOrTimeProperty != null && dateOrTimeProperty.getDate() != null) {
                EditText birthdayView = ContactViewFactory.createHintTextField(getContext(),
                                                                               getString(R.string.b_date));
                birthdayView.setText(card.getBirthday().getDate().toString());
                dateCount++;
                // The birthday date is inserted at the front of the dates list and at child 0 of
                // the layout. It therefore comes before any BDAY or event fields that the
                // raw-property loop already added.
                fieldsByKey.get("dates").add(0, birthdayView);
                dateLayout.addView(birthdayView, 0);
                removeDateButton.setVisibility(View.VISIBLE);
            }

            List<Note>
                    notes = card.getNotes();
            if (notes != null) {
                if (notes.size() > 0) {
                    for (int i = 0; i < notes.size(); i++) {
                        // Each note of the card gets its own input field. On save, every field
                        // that is not empty becomes one note.
                        EditText note = ContactViewFactory.createInputField(getContext(),
                                                                            getString(R.string.note));
                        fieldsByKey.get("notes").add(note);
                        note.setText(notes.get(i).getValue());
                        noteCount++;
                        noteLayout.addView(note, noteLayout.getChildCount() - 1);
                        removeNoteButton.setVisibility(View.VISIBLE);
                    }
                }
            }


            List<Url>
                    urls = card.getUrls();
            if (urls != null) {
                if (urls.size() > 0) {
                    for (int i = 0; i < urls.size(); i++) {
                        // Each URL of the card gets its own website field. On save, every field
                        // that is not empty becomes one URL.
                        EditText urlView = ContactViewFactory.createInputField(getContext(),
                                                                               getString(R.string.website));
                        urlView.setText(urls.get(i).getValue());
                        fieldsByKey.get("web").add(urlView);
                        webCount++;
                        webLayout.addView(urlView, webLayout.getChildCount() - 1);
                        removeWebButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        else {
            // With no card, only the header shows the new-contact text, and all fields stay at
            // their layout defaults.
            nameView.setText(getString(R.string.new_contact));
        }
    }

    /**
     * Here, we setup listeners for the views and bind action to their clicks.
     */
    private void setupListeners() {

        // These eight lists must exist before populateFields or any add handler runs, since both
        // append to them without a null check. They hold only the extra fields; the fixed fields
        // are read directly.
        fieldsByKey.put("numbers", new ArrayList<>());
        fieldsByKey.put("emails", new ArrayList<>());
        fieldsByKey.put("addresses", new ArrayList<>());
        fieldsByKey.put("dates", new ArrayList<>());
        fieldsByKey.put("relationships", new ArrayList<>());
        fieldsByKey.put("notes", new ArrayList<>());
        fieldsByKey.put("messenger", new ArrayList<>());
        fieldsByKey.put("web", new ArrayList<>());

        // Every add button appends one field to its section, and every remove button drops that
        // section's most recently added field. The clicked view passed to each handler is not
        // used.
        addPhoneButton.setOnClickListener((view) -> {
            addPhoneField(view);
        });

        addEmailButton.setOnClickListener((view) -> {
            addEmailField(view);
        });

        addAddressButton.setOnClickListener((view) -> {
            addAddressField(view);
        });

        addDateButton.setOnClickListener((view) -> {
            addDateField(view);
        });

        addRelationButton.setOnClickListener((view) -> {
            addRelationField(view);
        });

        addNoteButton.setOnClickListener((view) -> {
            addNoteField(view);
        });

        addMessengerButton.setOnClickListener((view) -> {
            addMessengerField(view);
        });

        addWebButton.setOnClickListener((view) -> {
            addWebField(view);
        });

        removeAddressButton.setOnClickListener((view) -> {
            removeAddressField(view);
        });

        removeEmailButton.setOnClickListener((view) -> {
            removeEmailField(view);
        });

        removePhoneButton.setOnClickListener((view) -> {
            removePhoneField(view);
        });

        removeDateButton.setOnClickListener((view) -> {
            removeDateField(view);
        });

        removeNoteButton.setOnClickListener((view) -> {
            removeNoteField(view);
        });

        removeMessengerButton.setOnClickListener((view) -> {
            removeMessengerField(view);
        });

        removeRelationButton.setOnClickListener((view) -> {
            removeRelationField(view);
        });

        removeWebButton.setOnClickListener((view) -> {
            removeWebField(view);
        });

        // Tapping the photo opens the image picker. The chosen image comes back through
        // onPhotoChanged.
        photoView.setOnClickListener((view) -> {
            pickPhoto(view);
        });
    }

    /**
     * Binds the views of this fragment from the inflated layout.
     *
     * @param view is the parent view, which we use to get the views of this class.
     */
    private void bindViews(View view) {
        // Every id here belongs to the fragment_contact layout. These lookups run from
        // onCreateView, before populateFields or the add handlers insert any extra views.
        phoneLayout = view.findViewById(R.id.phone_layout);
        addPhoneButton = view.findViewById(R.id.add_phone);


        emailLayout = view.findViewById(R.id.email_layout);
        addEmailButton = view.findViewById(R.id.add_email);

        addAddressButton = view.findViewById(R.id.add_address);
        addressLayout = view.findViewById(R.id.address_layout);

        removeAddressButton = view.findViewById(R.id.remove_address);
        removeEmailButton = view.findViewById(R.id.remove_email);
        removePhoneButton = view.findViewById(R.id.remove_phone);

        dateLayout = view.findViewById(R.id.dates_layout);
        addDateButton = view.findViewById(R.id.add_date);
        removeDateButton = view.findViewById(R.id.remove_date);

        noteLayout = view.findViewById(R.id.notes_layout);
        webLayout = view.findViewById(R.id.web_layout);
        messengerLayout = view.findViewById(R.id.messenger_layout);
        addNoteButton = view.findViewById(R.id.add_note);
        removeNoteButton = view.findViewById(R.id.remove_note);
        addWebButton = view.findViewById(R.id.add_web);
        removeWebButton = view.findViewById(R.id.remove_web);
        addMessengerButton = view.findViewById(R.id.add_messenger);
        removeMessengerButton = view.findViewById(R.id.remove_messenger);
        removeRelationButton = view.findViewById(R.id.remove_relation);
        relationLayout = view.findViewById(R.id.relation_layout);
        addRelationButton = view.findViewById(R.id.add_relation);

        photoView = view.findViewById(R.id.user_profile_photo);
        nameView = view.findViewById(R.id.user_profile_name);
        bioView = view.findViewById(R.id.user_profile_short_bio);

        prefixField = view.findViewById(R.id.prefix_name);
        givenNameField = view.findViewById(R.id.private_name);
        middleNameField = view.findViewById(R.id.middle_name);
        lastNameField = view.findViewById(R.id.last_name);
        suffixField = view.findViewById(R.id.name_suffix);
        phoneticFirstNameField = view.findViewById(R.id.poetic_f_name);
        phoneticMiddleNameField = view.findViewById(R.id.poetic_m_name);
        phoneticLastNameField = view.findViewById(R.id.poetic_l_name);
        nicknameField = view.findViewById(R.id.nickname);
        jobTitleField = view.findViewById(R.id.job_name);
        companyField = view.findViewById(R.id.job_company);
        mobileField = view.findViewById(R.id.mobile);
        landlineField = view.findViewById(R.id.landline);
        companyPhoneField = view.findViewById(R.id.company_phone);
        emailField = view.findViewById(R.id.email);
        // The fixed home-address inputs share the ids street, city, state, zip and country with
        // the extra address views. They are looked up before any extra address view exists, so
        // these lookups reach the fixed ones.
        streetField = view.findViewById(R.id.street);
        cityField = view.findViewById(R.id.city);
        stateField = view.findViewById(R.id.state);
        zipField = view.findViewById(R.id.zip);
        countryField = view.findViewById(R.id.country);
    }


    /**
     * This function is binded to the onclick for add phone button...it's job is to add a phone field,
     * which user can input the details of the phone number.
     */
    private void addPhoneField(View view) {

        // An extra number field holds no type of its own. applyFieldsToCard saves every filled
        // extra number as VOICE.
        EditText otherField = ContactViewFactory.createOtherField(requireContext());
        phoneLayout.addView(otherField, phoneLayout.getChildCount() - 1);
        removePhoneButton.setVisibility(View.VISIBLE);
        phoneCount++;
        fieldsByKey.get("numbers").add(otherField);
    }

    private void addEmailField(View view) {
        EditText emailView = ContactViewFactory.createEmailField(requireContext());
        emailLayout.addView(emailView, emailLayout.getChildCount() - 1);
        removeEmailButton.setVisibility(View.VISIBLE);
        emailCount++;

        fieldsByKey.get("emails").add(emailView);
    }

    private void removePhoneField(View view) {
        // The newest tracked number is dropped first. The button is only shown after an extra
        // number field exists, because a count of 3 hides it. With one extra field, phoneCount is
        // 4, so the child just above the add row is removed, the count drops to 3 and the button
        // is hidden again.
        fieldsByKey.get("numbers").remove(fieldsByKey.get("numbers").size() - 1);
        if (phoneCount > 3) {
            phoneLayout.removeViewAt(phoneLayout.getChildCount() - 2); //since we have the add button there
            phoneCount--;
        }
        if (phoneCount == 3) {
            removePhoneButton.setVisibility(View.INVISIBLE); //fail safe
        }
    }

    /**
     * Works like removePhoneField but with a floor of 0. The newest date field is dropped from the
     * list and from the layout, and when none are left the button is hidden.
     */
    private void removeDateField(View view) {
        fieldsByKey.get("dates").remove(fieldsByKey.get("dates").size() - 1);
        if (dateCount > 0) {
            dateLayout.removeViewAt(dateLayout.getChildCount() - 2); //since we have the add button there
            dateCount--;
        }
        if (dateCount == 0) {
            removeDateButton.setVisibility(View.INVISIBLE); //fail safe
        }
    }

    /**
     * Drops the newest note field from the list and from the layout, and hides the remove button
     * once noteCount reaches 0.
     */
    private void removeNoteField(View view) {
        fieldsByKey.get("notes").remove(fieldsByKey.get("notes").size() - 1);
        if (noteCount > 0) {
            noteLayout.removeViewAt(noteLayout.getChildCount() - 2); //since we have the add button there
            noteCount--;
        }
        if (noteCount == 0) {
            removeNoteButton.setVisibility(View.INVISIBLE); //fail safe
        }
    }

    /**
     * Drops the newest messenger field. Lowering messengerCount lets addMessengerField reuse the
     * label for that position, because labels follow the count (0 WhatsApp, 1 Telegram, 2 Yahoo).
     */
    private void removeMessengerField(View view) {
        fieldsByKey.get("messenger").remove(fieldsByKey.get("messenger").size() - 1);
        if (messengerCount > 0) {
            messengerLayout.removeViewAt(messengerLayout.getChildCount() - 2); //since we have the add button there
            messengerCount--;
        }
        if (messengerCount == 0) {
            removeMessengerButton.setVisibility(View.INVISIBLE); //fail safe
        }
    }

    /**
     * Drops the newest relation field. The lower relationCount also changes the label of the next
     * added relation (0 family, 1 friend, then other).
     */
    private void removeRelationField(View view) {
        fieldsByKey.get("relationships").remove(fieldsByKey.get("relationships").size() - 1);
        if (relationCount > 0) {
            relationLayout.removeViewAt(relationLayout.getChildCount() - 2); //since we have the add button there
            relationCount--;
        }
        if (relationCount == 0) {
            removeRelationButton.setVisibility(View.INVISIBLE); //fail safe
        }
    }

    /**
     * Drops the newest website field from the list and from the layout, and hides the remove
     * button once webCount reaches 0.
     */
    private void removeWebField(View view) {
        fieldsByKey.get("web").remove(fieldsByKey.get("web").size() - 1);
        if (webCount > 0) {
            webLayout.removeViewAt(webLayout.getChildCount() - 2); //since we have the add button there
            webCount--;
        }
        if (webCount == 0) {
            removeWebButton.setVisibility(View.INVISIBLE); //fail safe
        }
    }

    /**
     * Opens a chooser so the user can pick a profile picture.
     */
    private void pickPhoto(View view) {
        // The picker asks for any image type through ACTION_GET_CONTENT, wrapped in a chooser.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        if (activity != null) {
            // The activity, not the fragment, starts the picker and receives the PICK_IMAGE
            // result. The activity is kept by onAttach, and the call is skipped while no activity
            // is attached.
            activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), VcfEditorActivity.PICK_IMAGE);
        }
    }

    /**
     * This function is binded to the on-click for add address button...it's job is to add an address field,
     * which user can input the details of the address.
     */
    private void addAddressField(View view) {

        View addressField = ContactViewFactory.createAddressView(getContext(),
                                                                 getString(R.string.home_address));


        // The label depends on addressCount. At 1, only the fixed home address exists, so the new
        // view is labelled as the work address. Above 1, it is labelled other. Saving assigns
        // types by position anyway.
        if (addressCount == 1) {
            addressField = ContactViewFactory.createAddressView(getContext(),
                                                                getString(R.string.work_address));
        }
        else if (addressCount > 1) {
            addressField = ContactViewFactory.createAddressView(getContext(),
                                                                getString(R.string.other));
        }

        LinearLayout line = addressField.findViewById(R.id.line);
        // The address view's own inputs are cleared away and replaced by five new fields with
        // hints. applyFieldsToCard recognises these fields by hint text, so the hints must stay
        // equal to the street, city, state, zip and country strings.
        line.removeAllViews(); //clear since the layout already has views

        removeAddressButton.setVisibility(View.VISIBLE);
        addressCount++;
        addressLayout.addView(addressField, addressLayout.getChildCount() - 1);

        // The fields are added to the layout line and to the list in the order street, city,
        // state, zip, country. Saving relies on this order, because it reads the state as the
        // entry right after the city.
        EditText streetTxt = new EditText(getContext());
        streetTxt.setHint(getString(R.string.street));
        EditText city = new EditText(getContext());
        city.setHint(R.string.city);
        EditText state = new EditText(getContext());
        state.setHint(R.string.state);
        EditText zip = new EditText(getContext());
        zip.setHint(R.string.zip);
        EditText countryTxt = new EditText(getContext());
        countryTxt.setHint(R.string.country);

        line.addView(streetTxt);
        line.addView(city);
        line.addView(state);
        line.addView(zip);
        line.addView(countryTxt);


        // All five fields are tracked, so removeAddressField can drop them together as one
        // address.
        fieldsByKey.get("addresses").add(streetTxt);
        fieldsByKey.get("addresses").add(city);
        fieldsByKey.get("addresses").add(state);
        fieldsByKey.get("addresses").add(zip);
        fieldsByKey.get("addresses").add(countryTxt);
    }

    private void addDateField(View view) {
        EditText dateView = ContactViewFactory.createHintTextField(getContext(),
                                                                   getString(R.string.other));
        // The first date field added is labelled as the birthday. applyFieldsToCard saves a first
        // date field with that label as BDAY, and saves every other date field as a contact event.
        if (dateCount == 0) {
            dateView = ContactViewFactory.createHintTextField(getContext(),
                                                              getString(R.string.b_date));
        }
        dateCount++;
        dateLayout.addView(dateView, dateLayout.getChildCount() - 1);
        removeDateButton.setVisibility(View.VISIBLE);
        fieldsByKey.get("dates").add(dateView);
    }

    private void addRelationField(View view) {
        EditText relationshipView = ContactViewFactory.createInputField(getContext(),
                                                                        getString(R.string.other));
        // The first relation added is labelled family and the second friend; any later one keeps
        // the other label. Saving turns these labels into the codes 13, 7 and 9.
        if (relationCount == 0) {
            relationshipView = ContactViewFactory.createHintTextField(getContext(),
                                                                      getString(R.string.family));
        }
        if (relationCount == 1) {
            relationshipView = ContactViewFactory.createHintTextField(getContext(),
                                                                      getString(R.string.friend));
        }

        relationCount++;
        relationLayout.addView(relationshipView, relationLayout.getChildCount() - 1);
        removeRelationButton.setVisibility(View.VISIBLE);
        fieldsByKey.get("relationships").add(relationshipView);
    }

    private void addNoteField(View view) {
        EditText note = ContactViewFactory.createInputField(getContext(),
                                                            getString(R.string.note));
        noteCount++;
        noteLayout.addView(note, noteLayout.getChildCount() - 1);
        removeNoteButton.setVisibility(View.VISIBLE);
        fieldsByKey.get("notes").add(note);
    }

    private void addMessengerField(View view) {
        EditText messengerView = ContactViewFactory.createInputField(getContext(),
                                                                     getString(R.string.whatsapp));
        // The label follows messengerCount: at 0 the field is labelled WhatsApp, at 1 Telegram and
        // at 2 Yahoo. Saving matches the fields by position in the same order.
        if (messengerCount == 1) {
            messengerView = ContactViewFactory.createInputField(getContext(),
                                                                getString(R.string.telegram));
        }
        if (messengerCount == 2) {
            messengerView = ContactViewFactory.createInputField(getContext(),
                                                                getString(R.string.yahoo));
        }
        // The count is raised before the check. With three fields already shown, it reaches 4, is
        // set back to 3, and the method returns without adding a view or tracking a field.
        messengerCount++;

        if (messengerCount > 3) {
            messengerCount = 3;//just a fail safe for many fields
            return;
        }

        messengerLayout.addView(messengerView, messengerLayout.getChildCount() - 1);

        removeMessengerButton.setVisibility(View.VISIBLE);
        fieldsByKey.get("messenger").add(messengerView);
    }

    private void addWebField(View view) {
        EditText webView = ContactViewFactory.createInputField(getContext(),
                                                               getString(R.string.website));
        // Website fields have no limit; each one becomes a URL on save if it is not empty.
        webCount++;
        webLayout.addView(webView, webLayout.getChildCount() - 1);
        removeWebButton.setVisibility(View.VISIBLE);
        fieldsByKey.get("web").add(webView);
    }


    /**
     * This function is binded to the onclick for remove address button...it's job is to remove an address field,
     */
    private void removeAddressField(View view) {
        // Each added address is tracked as its five fields, so all five are dropped.
        for (int index = 0; index < 5; index++) {
            fieldsByKey.get("addresses").remove(fieldsByKey.get("addresses").size() - 1);
        }
        if (addressCount > 1) {
            // The layout child just above the add row is the newest address view. Removing it
            // takes away all five of its inputs at once. The fixed home address, counted as 1, is
            // never removed.
            addressLayout.removeViewAt(addressLayout.getChildCount() - 2);
            addressCount--;
        }
        if (addressCount == 1) {
            removeAddressButton.setVisibility(View.INVISIBLE); //fail safe
        }
    }

    private void removeEmailField(View view) {
        // Works like removePhoneField but with a floor of 1, for the main email field. The newest
        // extra email is dropped from the list and from the layout.
        fieldsByKey.get("emails").remove(fieldsByKey.get("emails").size() - 1);
        if (emailCount > 1) {
            emailLayout.removeViewAt(emailLayout.getChildCount() - 2);
            emailCount--;
        }
        if (emailCount == 1) {
            removeEmailButton.setVisibility(View.INVISIBLE); //fail safe
        }
    }

    /**
     * We loop through the card/vcf to add changes for the fields
     */
    private void applyFieldsToCard() {
        // The given and last names are both required. If either is empty, a snackbar is shown and
        // nothing in the card changes, so getCard returns the card as it was.
        if (givenNameField.getText().toString().isEmpty()) {
            BackupPaths.showSnackbar(getActivity(), getString(R.string.empty_name));
            return;
        }

        if (lastNameField.getText().toString().isEmpty()) {
            BackupPaths.showSnackbar(getActivity(), getString(R.string.empty_last_name));
            return;
        }

        //build our structured name
        StructuredName structuredName = new StructuredName();
        // A new StructuredName is built and later replaces the card's name, so name parts not
        // shown in the fields are not carried over.
        structuredName.setGiven(givenNameField.getText().toString());
        structuredName.setFamily(lastNameField.getText().toString());

        // the following for multiple delimetered fields...works
        structuredName.getAdditionalNames().clear();
        // The middle-name text is added as the only additional name, even when it is empty.
        structuredName.getAdditionalNames().add(middleNameField.getText().toString());

        structuredName.getPrefixes().clear();

        // Prefixes are split on single spaces. An empty prefix field splits into one empty string,
        // which is added as one prefix.
        String[] prefixes = prefixField.getText().toString().split(" "); //supports multiple
        String formattedName = "";
        if (prefixes.length > 0) {
            for (int index = 0; index < prefixes.length; index++) {
                structuredName.getPrefixes().add(prefixes[index]);
                formattedName += (prefixes[index]);
            }
        }

        // set up the full formatted name
        if (!givenNameField.getText().toString().isEmpty()) {
            // The formatted name is built from the prefixes, given, middle and last names, the
            // suffixes and the nickname, each joined by a space. For example, prefix "Dr", given
            // "Ada", last "Lovelace", suffix "Jr" and nickname "Addie" give "Dr Ada Lovelace Jr
            // Addie".
            formattedName += " ";
            formattedName += givenNameField.getText().toString();
        }

        if (!middleNameField.getText().toString().isEmpty()) {
            formattedName += " ";
            formattedName += middleNameField.getText().toString();
        }

        if (!lastNameField.getText().toString().isEmpty()) {
            formattedName += " ";
            formattedName += lastNameField.getText().toString();
        }

        // Suffixes are split on spaces in the same way as prefixes, and each one is also appended
        // to the formatted name after a space.
        String[] suffixes = suffixField.getText().toString().split(" ");
        structuredName.getSuffixes().clear();
        if (suffixes.length > 0) {

            for (int index = 0; index < suffixes.length; index++) {
                structuredName.getSuffixes().add(suffixes[index]);
                formattedName += " ";
                formattedName += suffixes[index];
            }
        }


        // The nickname is kept as the X-ANDROID-CUSTOM nickname entry that populateFields reads:
        // the card's entry gives way to the field's text, and an empty field leaves none.
        card.getProperties(RawProperty.class).removeIf(property -> property.getValue().contains("vnd.android.cursor.item/nickname;"));
        if (!nicknameField.getText().toString().isEmpty()) {
            formattedName += " ";
            formattedName += nicknameField.getText().toString();

            card.addProperty(new RawProperty("X-ANDROID-CUSTOM",
                                             "vnd.android.cursor.item/nickname;" + nicknameField.getText().toString() + ";1;;;;;;;;;;;;;"));
        }
        // The formatted name and the structured name replace the card's, and populateFields reads
        // them back into the header and the name fields.
        card.setFormattedName(formattedName);
        card.setStructuredName(structuredName);


        List<RawProperty> properties
                = card.getProperties(RawProperty.class);

        // Each phonetic part follows the same rule. Filled text replaces every raw property with
        // that name, or is appended as a new one if none matched, while an empty field removes
        // that name's entries.
        if (!TextUtils.isEmpty(phoneticFirstNameField.getText().toString())) {
            RawProperty phoneticProperty = new RawProperty("X-PHONETIC-FIRST-NAME", phoneticFirstNameField.getText().toString());
            boolean modified = false;
            for (int index = 0; index < properties.size(); index++) {
                RawProperty each = properties.get(index);
                if (each.getPropertyName().equals("X-PHONETIC-FIRST-NAME")) {
                    properties.set(index, phoneticProperty);
                    modified = true;
                }
            }
            if (!modified) {
                properties.add(phoneticProperty);
            }
        }
        else {
            //remove it if it was supposed to be empty
            for (int index = 0; index < properties.size(); index++) {
                RawProperty each = properties.get(index);
                if (each.getPropertyName().equals("X-PHONETIC-FIRST-NAME")) {
                    properties.remove(index);
                }
            }
        }

        if (!TextUtils.isEmpty(phoneticMiddleNameField.getText().toString())) {
            RawProperty phoneticProperty = new RawProperty("X-PHONETIC-MIDDLE-NAME", phoneticMiddleNameField.getText().toString());
            boolean modified = false;
            for (int index = 0; index < properties.size(); index++) {
                RawProperty each = properties.get(index);
                if (each.getPropertyName().equals("X-PHONETIC-MIDDLE-NAME")) {
                    properties.set(index, phoneticProperty);
                    modified = true;
                }
            }
            if (!modified) {
                properties.add(phoneticProperty);
            }
        }
        else {
            //remove it if it was supposed to be empty
            for (int index = 0; index < properties.size(); index++) {
                RawProperty each = properties.get(index);
                if (each.getPropertyName().equals("X-PHONETIC-MIDDLE-NAME")) {
                    properties.remove(index);
                }
            }
        }

        if (!TextUtils.isEmpty(phoneticLastNameField.getText().toString())) {
            RawProperty phoneticProperty = new RawProperty("X-PHONETIC-LAST-NAME", phoneticLastNameField.getText().toString());
            boolean modified = false;
            for (int index = 0; index < properties.size(); index++) {
                RawProperty each = properties.get(index);
                if (each.getPropertyName().equals("X-PHONETIC-LAST-NAME")) {
                    properties.set(index, phoneticProperty);
                    modified = true;
                }
            }
            if (!modified) {
                properties.add(phoneticProperty);
            }
        }
        else {
            //remove it if it was supposed to be empty
            for (int index = 0; index < properties.size(); index++) {
                RawProperty each = properties.get(index);
                if (each.getPropertyName().equals("X-PHONETIC-LAST-NAME")) {
                    properties.remove(index);
                }
            }
        }


        // Adding organization, this should have title and company
        Organization organization = new Organization();
        // If either organization field has text, the card's organizations are replaced by one
        // holding the job title and then the company, even when one of the two is empty. If both
        // are empty, the card's organizations are removed.
        if (!TextUtils.isEmpty(jobTitleField.getText()) || !TextUtils.isEmpty(companyField.getText())) {
            organization.getValues().add(jobTitleField.getText().toString());
            organization.getValues().add(companyField.getText().toString());
            card.getOrganizations().clear();
            card.addOrganization(organization);
        }
        else {
            card.getOrganizations().clear();
        }


        // Numbers are written in the order mobile (CELL), landline (HOME), company phone (WORK),
        // then the extra fields (VOICE), the types populateFields reads them by, skipping empty ones.
        List<Telephone> numberList = new ArrayList<>();
        if (!TextUtils.isEmpty(mobileField.getText().toString())) {
            numberList.add(ContactFragment.typedNumber(mobileField, TelephoneType.CELL));
        }

        if (!TextUtils.isEmpty(landlineField.getText().toString())) {
            numberList.add(ContactFragment.typedNumber(landlineField, TelephoneType.HOME));
        }

        if (!TextUtils.isEmpty(companyPhoneField.getText().toString())) {
            numberList.add(ContactFragment.typedNumber(companyPhoneField, TelephoneType.WORK));
        }

        // Extra number fields are read in the order they were added. Empty ones are skipped, and
        // the rest are typed VOICE.
        if (fieldsByKey.get("numbers").size() > 0) {
            ArrayList<EditText> editTexts = fieldsByKey.get("numbers");
            for (int index = 0; index < editTexts.size(); index++) {
                EditText edt = editTexts.get(index);
                if (!TextUtils.isEmpty(edt.getText().toString())) {
                    numberList.add(ContactFragment.typedNumber(edt, TelephoneType.VOICE));
                }
            }
        }

        // The card's numbers are cleared and rebuilt from the list, so a number whose field was
        // emptied or removed is not written back.
        card.getTelephoneNumbers().clear(); //clear it and then readd them being an update to editing
        for (int index = 0; index < numberList.size(); index++) {
            card.addTelephoneNumber(numberList.get(index));
        }
        //all numbers were added

        //lets handle thr emails

        card.getEmails().clear();
        // The card's emails were just cleared, so the main field comes first and then the filled
        // extra fields in the order they were added. Empty fields are left out.
        List<Email> emails = new ArrayList<>();
        if (!TextUtils.isEmpty(emailField.getText().toString())) {
            emails.add(new Email(emailField.getText().toString()));
        }
        else {
            if (card.getEmails() != null) {
                if (emails.size() > 0) {
                    card.getEmails().remove(0); //this should be removed since it's main and there is nothing to replace it
                }
            }
        }

        ArrayList<EditText> mailsAdded = fieldsByKey.get("emails");
        if (mailsAdded.size() > 0) {
            for (int index = 0; index < mailsAdded.size(); index++) {
                EditText mail = mailsAdded.get(index);
                if (!TextUtils.isEmpty(mail.getText().toString())) {
                    emails.add(new Email(mail.getText().toString()));
                }
            }
        }
        for (int index = 0; index < emails.size(); index++) {
            card.addEmail(emails.get(index));
        }


        //here we will handle add, for now we will in most case use
        // AddressType.Home
        //AddressType.Work
        //AddressType.Dom
        List<Address> addressList = new ArrayList<>();
        // The fixed home-address fields form the first address, which is built when any one of the
        // five has text. Each empty part is stored as an empty string.
        String street = streetField.getText().toString();
        String city = cityField.getText().toString();
        String state = stateField.getText().toString();
        String zip = zipField.getText().toString();
        String country = countryField.getText().toString();

        if (!TextUtils.isEmpty(street) || !TextUtils.isEmpty(city)
                || !TextUtils.isEmpty(state) || !TextUtils.isEmpty(zip)
                || !TextUtils.isEmpty(country)) {

            Address mainAddress = new Address();
            if (!TextUtils.isEmpty(country)) {
                mainAddress.setCountry(country); //like NG
            }
            else {
                mainAddress.setCountry("");
            }

            if (!TextUtils.isEmpty(street)) {
                mainAddress.setStreetAddress(street);
            }
            else {
                mainAddress.setStreetAddress("");
            }
            if (!TextUtils.isEmpty(zip)) {
                mainAddress.setPostalCode(zip);
            }
            else {
                mainAddress.setPostalCode("");
            }

            String local = "";
            if (!TextUtils.isEmpty(city)) {
                local += city;
            }
            // The state is added to the locality unless the city text already contains it. City
            // "Ikeja" with state "Lagos" gives "Ikeja Lagos". City "Ikeja Lagos" with state
            // "Lagos" stays "Ikeja Lagos", which keeps the text that populateFields produced
            // unchanged.
            if (!TextUtils.isEmpty(state) && !local.contains(state)) {
                local += " ";
                local += state;
            }

            if (!TextUtils.isEmpty(local)) {
                mainAddress.setLocality(local); //should me ikeja, lagos instead of just ikeja
            }
            else {
                mainAddress.setLocality("");
            }
            addressList.add(mainAddress);
        }
        // Each extra address is read from its group of five tracked fields. An address is added to
        // the list only when the last field of its group, the country, is reached.
        ArrayList<EditText> addressesFields = fieldsByKey.get("addresses");
        if (addressesFields.size() > 0) {
            Address address = new Address();
            for (int i = 0; i < addressesFields.size(); i++) {
                // Extra address fields are stored in groups of five in the order street, city,
                // state, zip, country, so a new Address starts at index 0, 5, 10... and is added at
                // index 4, 9, 14... Fields are told apart by their hint text, so the hints must equal
                // these string resources.
                if (i % 5 == 0) {
                    address = new Address();
                }
                EditText view = addressesFields.get(i);
                if (view.getHint().equals(getString(R.string.street))) {
                    address.setStreetAddress(view.getText().toString());
                }

                if (view.getHint().equals(getString(R.string.country))) {
                    address.setCountry(view.getText().toString()); //like NG
                }

                if (view.getHint().equals(getString(R.string.zip))) {
                    address.setPostalCode(view.getText().toString());
                }

                // The state field follows the city field in each group, so the two are joined with
                // a space into the locality; "Ikeja" and "Lagos" give "Ikeja Lagos". As for the main
                // address, a state the city text already holds is not added again.
                if (view.getHint().equals(getString(R.string.city))) {
                    if (!view.getText().toString().isEmpty()) {
                        String local = "";
                        local += view.getText().toString().trim();

                        // The city sits at position 1 in its group, so i + 1 is the state field of
                        // the same group and always lies inside the list.
                        if (addressesFields.get(i + 1) != null) {
                            String nextText = addressesFields.get(i + 1).getText().toString();
                            if (!nextText.isEmpty() && !local.contains(nextText.trim())) {
                                local += " ";
                                local += nextText.trim();
                            }
                        }
                        address.setLocality(local); //should me ikeja, lagos instead of just ikeja
                    }
                }
                if (i % 5 == 4) {
                    addressList.add(address);
                }
            }
        }
        // Addresses are typed by their position, whatever label they were shown with: the first is
        // HOME, the second WORK and the rest DOM. With the home fields filled and two extra
        // addresses, the types are HOME, WORK and DOM. With the home fields empty, the first extra
        // address takes HOME.
        card.getAddresses().clear();
        for (int index = 0; index < addressList.size(); index++) {
            AddressType typeToSet = AddressType.HOME;
            if (index == 1) {
                typeToSet = AddressType.WORK;
            }
            if (index > 1) {
                typeToSet = AddressType.DOM;
            }
            addressList.get(index).getTypes().clear(); //since it might hold another type
            addressList.get(index).getTypes().add(typeToSet); //to avoid it holding multiple types, like DOM and Home
            card.getAddresses().add(addressList.get(index));
        }


        ArrayList<EditText> relationshipsList = fieldsByKey.get("relationships");
        List<RawProperty> rawProperties
                = card.getProperties(RawProperty.class);

        // populateFields shows each relation of the card as a field, so the relations are rebuilt
        // from the fields, each written with the type code its label is read back by: 13 family,
        // 7 friend, 9 other.
        rawProperties.removeIf(property -> property.getValue().contains("vnd.android.cursor.item/relation;"));
        // Every relation field is written, including one left empty, with its text as the name and
        // its label's code as the type.
        for (int i = 0; i < relationshipsList.size(); i++) {
            // 9 is the code for a field with the other label, or any hint that is neither friend
            // nor family.
            String code = "9";
            if (relationshipsList.get(i).getHint().equals(getString(R.string.friend))) {
                code = "7";
            }
            else if (relationshipsList.get(i).getHint().equals(getString(R.string.family))) {
                code = "13";
            }
            RawProperty androidCustom = new RawProperty("X-ANDROID-CUSTOM",
                                                        "vnd.android.cursor.item/relation;" + relationshipsList.get(i).getText().toString() + ";" + code + ";;;;;;;;;;;;;");
            card.addProperty(androidCustom);
        }


        //this is bit simpler to handle
        card.getNotes().clear();
        ArrayList<EditText> notesViews = fieldsByKey.get("notes");
        // Notes were cleared just above, so only the filled note fields become the card's notes,
        // in their order.
        for (int i = 0; i < notesViews.size(); i++) {
            EditText textView = notesViews.get(i);
            if (!TextUtils.isEmpty(textView.getText().toString())) {
                Note note = new Note(textView.getText().toString());
                card.addNote(note);
            }
        }

        //this is bit simpler to handle
        card.getUrls().clear();
        ArrayList<EditText> webViews = fieldsByKey.get("web");
        // URLs were cleared just above, so only the filled website fields become the card's URLs,
        // in their order.
        for (int i = 0; i < webViews.size(); i++) {
            EditText textView = webViews.get(i);
            if (!TextUtils.isEmpty(textView.getText().toString())) {
                Url url = new Url(textView.getText().toString());
                card.addUrl(url);
            }
        }

        //we will apply the photo here, unless it is still the default drawable

        if (!photoView.getDrawable().getConstantState().equals(photoView.getContext().getResources().getDrawable(R.drawable.hr).getConstantState())) {
            // The view shows something other than the default drawable, which happens only after
            // populateFields or onPhotoChanged set a bitmap. ImageView wraps a bitmap set this way
            // in a BitmapDrawable, which is what the cast expects. PNG is lossless, so the quality
            // value of 100 has no effect.
            Bitmap bitmap = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            Photo photo = new Photo(byteArray, ImageType.PNG);
            // The shown photo replaces the card's photos.
            card.getPhotos().clear();
            card.addPhoto(photo);
        }


        // The first date field, when labelled as the birthday, is saved as the BDAY property.
        // Every other one becomes an X-ANDROID-CUSTOM contact_event value whose first part after
        // the prefix is the date, which is how populateFields reads it back.
        ArrayList<EditText> datesList = fieldsByKey.get("dates");
        List<RawProperty> dateProperties
                = card.getProperties(RawProperty.class);

        // The card's contact events and its birthday held as a date were shown as date fields, so
        // they give way to what the fields hold now.
        dateProperties.removeIf(property -> property.getValue().contains("vnd.android.cursor.item/contact_event;"));
        if (card.getBirthday() != null && card.getBirthday().getDate() != null) {
            card.getBirthdays().clear();
        }
        if (datesList.size() > 0) {
            for (int i = 0; i < datesList.size(); i++) {
                boolean hasBirthDay = false;
                // A card's contact event shown first, with no birthday before it, stays an event.
                boolean birthdayField = i == 0 && datesList.get(i).getHint().equals(getString(R.string.b_date));
                // For the birthday field, each raw BDAY property found takes the field's text and
                // sets hasBirthDay. For any other field, the loop stops at once.
                for (int j = 0; j < dateProperties.size(); j++) { //we need a better solution for this
                    if (birthdayField) {
                        RawProperty birthday = rawProperties.get(j);
                        if (birthday.getPropertyName().equals("BDAY")) {
                            birthday.setValue(datesList.get(i).getText().toString());
                            hasBirthDay = true;
                        }
                    }
                    else {
                        break;
                    }
                }
                // If no existing BDAY property took the birthday text, a new BDAY raw property is
                // added. Any field that is not the birthday is added as a contact event with type
                // 1.
                if (!hasBirthDay && birthdayField) {
                    RawProperty birthday = new RawProperty("BDAY", datesList.get(i).getText().toString());
                    card.addProperty(birthday);
                }
                else if (!birthdayField) {
                    //add custom dates for every other date
                    RawProperty androidCustom = new RawProperty("X-ANDROID-CUSTOM",
                                                                "vnd.android.cursor.item/contact_event;" + datesList.get(i).getText().toString() + ";1;;;;;;;;;;;;;0");
                    card.addProperty(androidCustom);
                }
            }
        }
        else {
            // With no date fields left, raw BDAY properties are removed from the card.
            for (int index = 0; index < dateProperties.size(); index++) {
                RawProperty property = rawProperties.get(index);
                if (property.getPropertyName().equals("BDAY")) {
                    rawProperties.remove(property);
                }
            }
        }


        // Messenger fields are matched by position: index 0 to X-WHATSAPP, 1 to X-TELEGRAM, 2 to a
        // YAHOO property. A matching property of the card is updated in place, otherwise a new one
        // is added.
        ArrayList<EditText> messengerList = fieldsByKey.get("messenger");
        if (messengerList.size() > 0) {
            // lets look through and see if it already had

            List<RawProperty> messengerProperties = card.getProperties(RawProperty.class);
            if (messengerProperties != null) {
                // These flags record which of the three messenger properties already existed and
                // were updated in place. A missing one is created afterwards, but only if there is
                // a field at its position.
                boolean whatsappOrMessengerFound = false;
                boolean telegramOrMessengerFound = false;
                boolean yahooOrMessengerFound = false;

                for (RawProperty property : messengerProperties) {
                    // The WhatsApp property always takes the text of the first messenger field,
                    // since this branch runs only when the list has at least one field.
                    if (property.getPropertyName().equals("X-WHATSAPP")) {
                        property.setValue(messengerList.get(0).getText().toString());
                        whatsappOrMessengerFound = true;
                    }

                    if (property.getPropertyName().equals("X-TELEGRAM") && messengerList.size() > 1) {
                        property.setValue(messengerList.get(1).getText().toString());
                        telegramOrMessengerFound = true;
                    }

                    if (property.getPropertyName().contains("YAHOO") && messengerList.size() > 2) {
                        property.setValue(messengerList.get(2).getText().toString());
                        yahooOrMessengerFound = true;
                    }
                }
                // The properties not found are added in the positions that exist: WhatsApp always,
                // Telegram only with two or more fields, and X-YAHOO only with three.
                if (!whatsappOrMessengerFound) {
                    RawProperty whatsapp = new RawProperty("X-WHATSAPP", messengerList.get(0).getText().toString());
                    card.addProperty(whatsapp);
                }
                if (!telegramOrMessengerFound && messengerList.size() > 1) {
                    RawProperty telegram = new RawProperty("X-TELEGRAM", messengerList.get(1).getText().toString());
                    card.addProperty(telegram);
                }
                if (!yahooOrMessengerFound && messengerList.size() > 2) {
                    RawProperty yahoo = new RawProperty("X-YAHOO", messengerList.get(2).getText().toString());
                    card.addProperty(yahoo);
                }
            }
        }
        else {
            //delete the values, from the end so a removal skips nothing
            List<RawProperty> list = card.getProperties(RawProperty.class);
            for (int index = list.size() - 1; index >= 0; index--) {
                RawProperty property = list.get(index);

                // X-PRODID raw properties are dropped here and again in the final pass below.
                if (property.getPropertyName().contains("X-PRODID")) {
                    list.remove(index);
                }
                if (property.getPropertyName().equals("X-WHATSAPP")) {
                    rawProperties.remove(index);
                }

                if (property.getPropertyName().equals("X-TELEGRAM")) {
                    rawProperties.remove(index);
                }

                if (property.getPropertyName().contains("YAHOO") && messengerList.size() > 2) {
                    rawProperties.remove(index);
                    property.setValue(messengerList.get(2).getText().toString());
                }
            }
        }


        //get all properties
        List<RawProperty> list = card.getProperties(RawProperty.class);
        // A final pass removes raw properties whose name contains X-PRODID.
        for (int index = 0; index < list.size(); index++) {
            RawProperty property = list.get(index);
            if (property.getPropertyName().contains("X-PRODID")) {
                list.remove(property);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners come first because setupListeners also creates the fieldsByKey lists that
        // populateFields fills.
        setupListeners();
        populateFields();
    }

    public VCard getCard() {
        // A new contact starts from an empty card. applyFieldsToCard then writes the fields into
        // it, unless a required name is missing, in which case the card is returned unchanged.
        if (card == null) {
            card = new VCard();
        }
        applyFieldsToCard();
        return card;
    }

    public boolean hasContent() {
        // This is true when an existing card is being edited, or when the given name, last name or
        // mobile number has text. The null checks let it be called before bindViews has run.
        return card != null
                || (givenNameField != null && !givenNameField.getText()
                                                             .toString()
                                                             .isEmpty())
                || (lastNameField != null && !lastNameField.getText()
                                                           .toString()
                                                           .isEmpty())
                || (mobileField != null && !mobileField.getText()
                                                       .toString()
                                                       .isEmpty());
    }

    @Override
    public void onAttach(@NonNull Activity context) {
        // The host must be a VcfEditorActivity, or the cast throws a ClassCastException. The
        // fragment registers as the host's photo listener and keeps the host for pickPhoto.
        VcfEditorActivity host = (VcfEditorActivity) context;
        host.setPhotoListener(this);
        activity = host;

        super.onAttach(context);
    }

    @Override
    public void onPhotoChanged(Bitmap bitmap) {
        // A null bitmap is ignored and the current photo stays. A new image makes the view differ
        // from the default drawable, so applyFieldsToCard saves it as the card's photo.
        if (bitmap != null) {
            photoView.setImageBitmap(bitmap);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without being attached to the container, and all views are bound
        // here. The listeners and field lists are set up later, in onViewCreated.
        View view = inflater.inflate(R.layout.fragment_contact, container, false);

        bindViews(view);
        return view;
    }

    public void setCard(VCard card) {
        // Must be called before onViewCreated for populateFields to show the card's data. A null
        // card means a new contact, which getCard creates when asked.
        this.card = card;
    }
}
