/*
 * Shows one vCard as an editable contact form and writes the form back into that same card.
 * onCreateView binds the views through initViews. onViewCreated then wires the add and remove
 * buttons in initInteractiveUi and fills the form from the card passed to setData in initFields,
 * which must run second because it appends to the lists initInteractiveUi puts in dynamicTexts.
 * Each repeatable section keeps its added fields in a dynamicTexts list plus a counter; the
 * buttons and initFields grow them and the remove buttons shrink them. getUpdatedVcard runs
 * updateContact, which reads the fixed fields and those lists into the card. The host activity,
 * cast in onAttach, starts the image picker and hands the picked bitmap back through onSelected.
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

import androidx.fragment.app.Fragment;

import app.ObroVik.activities.VcfEditorActivity;
import app.backup2.ContactViewFactory;

import com.ObroVik.R;

import de.hdodenhof.circleimageview.CircleImageView;

import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Email;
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

/**
 * Implements the activity's OnImageSelected callback; onAttach registers this fragment with the
 * activity so that a picked picture reaches onSelected.
 */
public class ContactFragment extends Fragment implements VcfEditorActivity.OnImageSelected {

    private LinearLayout phonesLayout, emailsLayout, addressLayout, datesLayout;
    private TextView bio, title;
    /**
     * Single fixed fields of the form; updateContact reads their text straight into the card, with
     * no list in dynamicTexts.
     */
    private EditText givenName, middleName, lastName, namePrefix, suffixName, nickName, jobTitle, jobCompany;
    /**
     * mobilePhone, landlinePhone and companyPhone receive the first CELL, HOME and WORK numbers of
     * a loaded card, and emailText receives its first email.
     */
    private EditText phoneticFirstName, phoneticMiddleName, phoneticLastName, mobilePhone, landlinePhone, companyPhone, emailText;
    /**
     * Fixed first address block; it is loaded from a HOME address and, when any part has text,
     * saved as the first address, which gets the HOME type.
     */
    private EditText streetName, city, state, zip, country;

    private ImageButton addPhoneButton, addEmailButton, addAddressButton;
    private ImageButton removeEmailButton, removePhoneButton, removeAddressButton;
    private ImageButton addDateButton, removeDateButton,RemoveWeb;
    private ImageButton addNote, removeNote,AddWeb, addMessenger, removeMessenger, addRelationship, removeRelationship;
    private LinearLayout relationshipLayout, messengerLayout, webLayout, notesLayout;
    /**
     * Profile picture; clicking it opens the picker, and updateContact stores its image only when
     * the shown drawable differs from the one it compares against.
     */
    private CircleImageView imageView;

    /**
     * Each counter counts the fields its section shows, fixed ones included, so these start at the
     * number of fixed fields: three phone fields, one address block and one email. A remove button
     * hides again when its counter falls back to this start value, which keeps the fixed fields
     * from being removed.
     */
    private int address_counter = 1, phone_counter = 3, email_counter = 1;
    /**
     * These sections have no fixed field, so they start at zero. The date, relationship and
     * messenger counters also choose the label of the next field added, and messenger_counter is
     * held at three.
     */
    private int date_counter = 0, relation_counter = 0, notes_counter = 0,web_counter = 0,messenger_counter = 0;
    /**
     * Card being edited, set by setData; getUpdatedVcard makes a new empty card when it is still
     * null, and updateContact changes this object in place.
     */
    private VCard vCard = null;
    /**
     * Added fields per section, in the order their views were put into the layout, keyed
     * "numbers", "emails", "addresses", "dates", "relationships", "notes", "messenger" and "web".
     * Remove handlers drop the last entry together with the newest view, and updateContact reads
     * the lists to build the card. Each added address block takes five entries.
     */
    private HashMap<String, ArrayList<EditText>> dynamicTexts = new HashMap<>();

    /**
     * Host activity, set in onAttach; it stays null until then, so the photo click checks it
     * before starting the picker.
     */
    private VcfEditorActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the container adds it
        // itself.
        View v = inflater.inflate(R.layout.fragment_contact, container, false);
        // The lookups happen here so that every view field is set before onViewCreated wires
        // listeners and loads data.
        initViews(v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The dynamicTexts lists are created in initInteractiveUi; initFields appends loaded
        // fields to them, so running it first would fail on a null list.
        initInteractiveUi();
        initFields();
    }

    /**
     * Creates the section lists and sets the click handlers. Add handlers build a field or block,
     * insert it before the layout's last child, show the section's remove button, raise the
     * counter and append to the section's list; remove handlers undo the newest of these.
     */
    private void initInteractiveUi() {
        // These key strings are shared with initFields and updateContact; a key spelled
        // differently in one place gets a null list there.
        dynamicTexts.put("numbers", new ArrayList<>());
        dynamicTexts.put("emails", new ArrayList<>());
        dynamicTexts.put("addresses", new ArrayList<>());
        dynamicTexts.put("dates", new ArrayList<>());
        dynamicTexts.put("relationships", new ArrayList<>());
        dynamicTexts.put("notes", new ArrayList<>());
        dynamicTexts.put("messenger", new ArrayList<>());
        dynamicTexts.put("web", new ArrayList<>());
        addPhoneButton.setOnClickListener((view) -> {

            EditText editText = ContactViewFactory.createOtherField(getContext());
            // The field goes just before the layout's last child, which therefore stays last; with
            // four children it lands at index 3, and the remove handler later takes index
            // getChildCount() - 2, the newest field.
            phonesLayout.addView(editText, phonesLayout.getChildCount() - 1);

            removePhoneButton.setVisibility(View.VISIBLE);
            // Raised above the three fixed number fields, so it is 4 after the first added number;
            // the remove handler takes a view only while it is above 3.
            phone_counter++;

            // updateContact saves every added number with the VOICE type, whatever the field
            // shows.
            dynamicTexts.get("numbers").add(editText);
        });
        addEmailButton.setOnClickListener((view) -> {

            // Added emails are written after the fixed email; empty ones are skipped.
            EditText editText = ContactViewFactory.createEmailField(getContext());
            emailsLayout.addView(editText, emailsLayout.getChildCount() - 1);
            removeEmailButton.setVisibility(View.VISIBLE);
            email_counter++;
            dynamicTexts.get("emails").add(editText);
        });

        addAddressButton.setOnClickListener((view) -> {

            View address = ContactViewFactory.createAddressView(getActivity(), getString(R.string.home_address));
            // Label by counter: at 1 only the fixed block is shown and the new block is the work
            // address, and from 2 on it is other.
            if (address_counter == 1) {
                address = ContactViewFactory.createAddressView(getActivity(), getString(R.string.work_address));
            } else if (address_counter > 1) {
                address = ContactViewFactory.createAddressView(getActivity(), getString(R.string.other));
            }

            // The block's inner layout is emptied and refilled with five plain fields created
            // here, so the hints set below are what updateContact matches to tell street, city,
            // zip and country apart.
            LinearLayout linearLayout = address.findViewById(R.id.line);
            linearLayout.removeAllViews();

            removeAddressButton.setVisibility(View.VISIBLE);
            address_counter++;
            // The block goes before the section's last child, so it is also the child the remove
            // handler takes next.
            addressLayout.addView(address, addressLayout.getChildCount() - 1);

            EditText street = new EditText(getActivity()), city = new EditText(getActivity());
            EditText state = new EditText(getActivity()), zip = new EditText(getActivity());
            EditText country = new EditText(getActivity());

            // updateContact reads an added block's parts only by these hints, so a changed hint
            // string would drop that part on save.
            street.setHint(getString(R.string.street));
            city.setHint(R.string.city);
            state.setHint(R.string.state);
            zip.setHint(R.string.zip);
            country.setHint(R.string.country);

            linearLayout.addView(street);

            linearLayout.addView(city);

            linearLayout.addView(state);

            linearLayout.addView(zip);

            linearLayout.addView(country);

            // Appended in the fixed order street, city, state, zip, country; updateContact starts
            // a new address every five entries and reads the state from the entry after the city.
            dynamicTexts.get("addresses").add(street);
            dynamicTexts.get("addresses").add(city);
            dynamicTexts.get("addresses").add(state);
            dynamicTexts.get("addresses").add(zip);
            dynamicTexts.get("addresses").add(country);

        });
        addDateButton.setOnClickListener((view) -> {
            EditText dateField = ContactViewFactory.createHintTextField(getActivity(), getString(R.string.other));
            // The first date added is labelled birthday, matching updateContact, which writes the
            // date labelled birthday as BDAY.
            if (date_counter == 0) {
                dateField = ContactViewFactory.createHintTextField(getActivity(), getString(R.string.b_date));
            }
            // Loaded dates raise the same counter, so a card loaded with one event date starts at
            // 1 and an added date is labelled other; once every date is removed, the next one
            // added is labelled birthday again.
            date_counter++;
            datesLayout.addView(dateField, datesLayout.getChildCount() - 1);
            removeDateButton.setVisibility(View.VISIBLE);

            // Date fields added here have no tag, so updateContact writes them with its default
            // type and label part.
            dynamicTexts.get("dates").add(dateField);
        });

        addRelationship.setOnClickListener((view) -> {
            // Label by counter: 0 gives family, 1 gives friend, later ones other. updateContact
            // turns the label into the code it writes for a new entry: 8 for family, 9 for friend
            // and 0 for other.
            EditText relationField = ContactViewFactory.createInputField(getActivity(), getString(R.string.other));
            if (relation_counter == 0) {
                relationField = ContactViewFactory.createHintTextField(getActivity(), getString(R.string.family));
            }

            if (relation_counter == 1) {
                relationField = ContactViewFactory.createHintTextField(getActivity(), getString(R.string.friend));
            }

            // Loaded relationships raise the same counter, so after loading two entries the next
            // added field is labelled other.
            relation_counter++;
            relationshipLayout.addView(relationField, relationshipLayout.getChildCount() - 1);
            removeRelationship.setVisibility(View.VISIBLE);

            dynamicTexts.get("relationships").add(relationField);
        });


        addNote.setOnClickListener((view) -> {
            // Notes have no limit and no label choice; each non-empty note becomes its own NOTE on
            // save.
            EditText noteView = ContactViewFactory.createInputField(getActivity(), getString(R.string.note));
            notes_counter++;
            notesLayout.addView(noteView, notesLayout.getChildCount() - 1);
            removeNote.setVisibility(View.VISIBLE);

            dynamicTexts.get("notes").add(noteView);
        });

        addMessenger.setOnClickListener((view) -> {
            EditText messengerView = ContactViewFactory.createInputField(getActivity(), getString(R.string.whatsapp));
            // The label follows the counter (0 WhatsApp, 1 Telegram, 2 Yahoo); updateContact
            // writes each field under the property of its label.
            if (messenger_counter == 1){
                messengerView = ContactViewFactory.createInputField(getActivity(), getString(R.string.telegram));
            }
            if (messenger_counter == 2){
                messengerView = ContactViewFactory.createInputField(getActivity(), getString(R.string.yahoo));
            }
            // The counter is raised before the check, so the fourth click takes it from 3 to 4; it
            // is set back to 3 and the handler returns before the new field is added or listed.
            messenger_counter++;
            // At most three messenger fields (WhatsApp, Telegram, Yahoo)
            if (messenger_counter > 3) {
                messenger_counter = 3;
                return;
            }

            messengerLayout.addView(messengerView, messengerLayout.getChildCount() - 1);
            removeMessenger.setVisibility(View.VISIBLE);

            dynamicTexts.get("messenger").add(messengerView);
        });

        AddWeb.setOnClickListener((view) -> {
            // Each non-empty web field becomes one URL on save, and the card's URLs are replaced
            // by them.
            EditText webField = ContactViewFactory.createInputField(getActivity(), getString(R.string.website));
            web_counter++;
            webLayout.addView(webField, webLayout.getChildCount() - 1);
            RemoveWeb.setVisibility(View.VISIBLE);

            dynamicTexts.get("web").add(webField);
        });

        removeAddressButton.setOnClickListener((view) -> {

            // An address block has five tracked fields, all removed with it.
            ArrayList<EditText> addresses = dynamicTexts.get("addresses");
            // The button is shown only after a block has been added, and each added block lists
            // five fields, so the last five entries belong to the newest block.
            addresses.subList(addresses.size() - 5, addresses.size()).clear();
            if (address_counter > 1) {
                // Index getChildCount() - 2 is the newest block, just before the last child that
                // every insert keeps last.
                addressLayout.removeViewAt(addressLayout.getChildCount() - 2);
                address_counter--;
            }

            if (address_counter == 1) {
                // Only the fixed block is left, so removal is hidden to keep it.
                removeAddressButton.setVisibility(View.INVISIBLE);
            }
        });

        removeEmailButton.setOnClickListener((view) -> {

            // The last list entry and the view at getChildCount() - 2 are the same field, since
            // both were appended together.
            dynamicTexts.get("emails").remove(dynamicTexts.get("emails").size() - 1);
            if (email_counter > 1) {
                emailsLayout.removeViewAt(emailsLayout.getChildCount() - 2);
                email_counter--;
            }

            if (email_counter == 1) {
                // Only the fixed email field is left.
                removeEmailButton.setVisibility(View.INVISIBLE);
            }
        });

        removePhoneButton.setOnClickListener((view) -> {

            // Same pairing as for emails: the newest added number leaves both the list and the
            // layout.
            dynamicTexts.get("numbers").remove(dynamicTexts.get("numbers").size() - 1);
            if (phone_counter > 3) {
                phonesLayout.removeViewAt(phonesLayout.getChildCount() - 2);
                phone_counter--;
            }

            if (phone_counter == 3) {
                // Only the three fixed number fields remain.
                removePhoneButton.setVisibility(View.INVISIBLE);
            }
        });

        removeDateButton.setOnClickListener((view) -> {

            // If the removed field carried the birthday label, updateContact then finds no
            // birthday field and takes BDAY off the card.
            dynamicTexts.get("dates").remove(dynamicTexts.get("dates").size() - 1);
            if (date_counter > 0) {
                datesLayout.removeViewAt(datesLayout.getChildCount() - 2);
                date_counter--;
            }

            if (date_counter == 0) {


                removeDateButton.setVisibility(View.INVISIBLE);
            }
        });

        removeNote.setOnClickListener((view) -> {

            // The removed note is left out when updateContact rebuilds the card's notes.
            dynamicTexts.get("notes").remove(dynamicTexts.get("notes").size() - 1);
            if (notes_counter > 0) {
                notesLayout.removeViewAt(notesLayout.getChildCount() - 2);
                notes_counter--;
            }

            if (notes_counter == 0) {


                removeNote.setVisibility(View.INVISIBLE);
            }
        });

        removeMessenger.setOnClickListener((view) -> {

            // Lowering the counter means the next add reuses the freed position's label; with
            // three fields shown, removing one and adding again gives the label for counter 2
            // again.
            dynamicTexts.get("messenger").remove(dynamicTexts.get("messenger").size() - 1);
            if (messenger_counter > 0) {
                messengerLayout.removeViewAt(messengerLayout.getChildCount() - 2);
                messenger_counter--;
            }

            if (messenger_counter == 0) {
                removeMessenger.setVisibility(View.INVISIBLE);
            }
        });

        removeRelationship.setOnClickListener((view) -> {

            // Once its field is gone, the card's relation entry is no longer kept through it, and
            // updateContact deletes relation entries that no field keeps.
            dynamicTexts.get("relationships").remove(dynamicTexts.get("relationships").size() - 1);
            if (relation_counter > 0) {
                relationshipLayout.removeViewAt(relationshipLayout.getChildCount() - 2);
                relation_counter--;
            }

            if (relation_counter == 0) {
                removeRelationship.setVisibility(View.INVISIBLE);
            }
        });

        RemoveWeb.setOnClickListener((view) -> {

            // Removed web fields are simply left out of the URLs rebuilt on save.
            dynamicTexts.get("web").remove(dynamicTexts.get("web").size() - 1);
            if (web_counter > 0) {
                webLayout.removeViewAt(webLayout.getChildCount() - 2);
                web_counter--;
            }

            if (web_counter == 0) {
                RemoveWeb.setVisibility(View.INVISIBLE);
            }
        });

        imageView.setOnClickListener((v) -> {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            if (activity != null) {
                activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), VcfEditorActivity.PICK_IMAGE);
            }
        });

    }

    /**
     * Loads the card into the form, or only sets the new-contact title when there is none. Fields
     * added to repeatable sections raise their counter, show their remove button and join their
     * dynamicTexts list, so loaded fields can be removed and saved like added ones. Sections run
     * in this order: title, photo, role, name parts, raw properties, organization, phones, emails,
     * addresses, parsed birthday, notes, web addresses.
     */
    private void initFields() {

        if (vCard != null) {
            if (vCard.getFormattedName() != null && vCard.getFormattedName().getValue() != null) {
                // The formatted name is only shown as the title; updateContact rebuilds it from
                // the name parts, not from this text.
                title.setText(vCard.getFormattedName().getValue());
            }
            List<Photo> photos = vCard.getPhotos();
            if (photos != null && photos.size() > 0 && photos.get(0) != null && photos.get(0).getData() != null) {
                // Only the first photo is shown, and only when the card holds its data (not a URL).
                // Data that does not decode gives null, and the view keeps its default image.
                Bitmap bitmap = BitmapFactory.decodeByteArray(photos.get(0).getData(), 0, photos.get(0).getData().length);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }

            List<Role> roles = vCard.getRoles();
            if (roles != null && roles.size() > 0) {
                // Only the first role is shown, and updateContact never writes roles, so the
                // card's roles stay as loaded.
                bio.setText(roles.get(0).getValue());
            }

            StructuredName structuredName = vCard.getStructuredName();
            if (structuredName != null) {
                // Suffixes are joined with spaces and trimmed, so ["Jr.", "III"] shows as "Jr.
                // III"; updateContact splits the text on spaces into separate suffixes again.
                if (structuredName.getSuffixes() != null && structuredName.getSuffixes().size() > 0) {
                    List<String> suffixList = structuredName.getSuffixes();
                    String suffixes = "";
                    for (int i = 0; i < suffixList.size(); i++) {
                        suffixes += suffixList.get(i);
                        suffixes += " ";
                    }
                    suffixes = suffixes.trim();
                    suffixName.setText(suffixes);
                }
                // Prefixes go through the same join, and updateContact splits them back on spaces.
                if (structuredName.getPrefixes() != null && structuredName.getPrefixes().size() > 0) {

                    List<String> prefixList = structuredName.getPrefixes();
                    String prefixes = "";
                    for (int i = 0; i < prefixList.size(); i++) {
                        prefixes += prefixList.get(i);
                        prefixes += " ";
                    }
                    prefixes = prefixes.trim();
                    namePrefix.setText(prefixes);
                }
                // All additional names share one field; updateContact saves the whole text as a
                // single additional name, so two names shown as "Ann Marie" come back as one.
                if (structuredName.getAdditionalNames() != null && structuredName.getAdditionalNames().size() > 0) {

                    List<String> additionalNames = structuredName.getAdditionalNames();
                    String middleNames = "";
                    for (int i = 0; i < additionalNames.size(); i++) {
                        middleNames += additionalNames.get(i) ;
                        middleNames += " ";
                    }
                    middleNames = middleNames.trim();
                    middleName.setText(middleNames);
                }
                if (structuredName.getAdditionalNames() != null) {

                    givenName.setText(structuredName.getGiven());
                }
                if (structuredName.getFamily() != null) {
                    lastName.setText(structuredName.getFamily());
                }
            }

            // Extension properties come through ezvcard as RawProperty objects and are matched
            // here by name; a raw property that no check matches is not shown.
            if (vCard.getProperties() != null && vCard.getProperties(RawProperty.class) != null) {
                List<RawProperty> properties = vCard.getProperties(RawProperty.class);
                if (properties.size() > 0) {
                    for (RawProperty property : properties) {

                        // A BDAY kept as raw text shows in a birthday-labelled date field;
                        // continue skips the later checks, which cannot match this name.
                        if (property.getPropertyName().equals("BDAY")) {
                            EditText editText = ContactViewFactory.createHintTextField(activity, getString(R.string.b_date));
                            editText.setText(property.getValue());
                            date_counter++;
                            datesLayout.addView(editText, datesLayout.getChildCount() - 1);
                            removeDateButton.setVisibility(View.VISIBLE);

                            dynamicTexts.get("dates").add(editText);
                            continue;
                        }

                        // Each messenger property gets the label that updateContact maps back to
                        // the same property name, whatever order the properties come in.
                        if (property.getPropertyName().equals("X-WHATSAPP")) {
                            EditText editText = ContactViewFactory.createInputField(getActivity(), getString(R.string.whatsapp));
                            editText.setText(property.getValue());

                            dynamicTexts.get("messenger").add(editText);
                            messenger_counter++;
                            if (messenger_counter > 3) {
                                messenger_counter = 3;
                            }
                            messengerLayout.addView(editText, messengerLayout.getChildCount() - 1);
                            removeMessenger.setVisibility(View.VISIBLE);

                        }
                        if (property.getPropertyName().equals("X-TELEGRAM")) {
                            EditText editText = ContactViewFactory.createInputField(getActivity(), getString(R.string.telegram));
                            editText.setText(property.getValue());

                            dynamicTexts.get("messenger").add(editText);
                            messenger_counter++;
                            if (messenger_counter > 3) {
                                messenger_counter = 3;
                            }
                            messengerLayout.addView(editText, messengerLayout.getChildCount() - 1);
                            removeMessenger.setVisibility(View.VISIBLE);

                        }

                        // The phonetic name properties fill their fixed fields; updateContact
                        // writes them back under the same names, or removes them when the field is
                        // empty.
                        if (property.getPropertyName().equals("X-PHONETIC-FIRST-NAME")) {
                            phoneticFirstName.setText(property.getValue());
                        }

                        if (property.getPropertyName().equals("X-PHONETIC-MIDDLE-NAME")) {
                            phoneticMiddleName.setText(property.getValue());
                        }

                        if (property.getPropertyName().equals("X-PHONETIC-LAST-NAME")) {
                            phoneticLastName.setText(property.getValue());
                        }

                        if (property.getPropertyName().equals("X-ANDROID-CUSTOM")) {

                            String value = property.getValue();
                            // The nickname is the first part after the prefix, so
                            // "vnd.android.cursor.item/nickname;xyz;1;;;" gives "xyz".
                            String stripped = value.replace(";", "");
                            // The nickname test runs on this stripped copy, while the nickname
                            // itself is taken from the original value.
                            stripped = stripped.replace("vnd.android.cursor.item/", "");

                            if (stripped.contains("nickname")) {
                                // continue keeps the nickname entry from being looked at again as
                                // a relation or event.
                                nickName.setText(value.replace("vnd.android.cursor.item/nickname;", "").split(";")[0]);
                                continue;
                            }

                            if (value.contains("relation")) {
                                // The value after the prefix is split on ";". data[0] is the
                                // related name and data[1] a type code. Codes 13 and 8 (written by
                                // updateContact) are shown under family, 7 and 9 under friend, and
                                // anything else under other.
                                String[] data = value.replace("vnd.android.cursor.item/relation;", "").split(";");

                                // A value with nothing after the name gives one part and is not
                                // shown. updateContact deletes only unkept relation entries of
                                // more than two parts, and split drops trailing empty strings, so
                                // "vnd.android.cursor.item/relation;xyz" (two parts) stays on the
                                // card.
                                if (data.length > 1) {

                                    if (data[1].equals("13") || data[1].equals("8")) {
                                        EditText view = ContactViewFactory.createHintTextField(getActivity(), getString(R.string.family));
                                        dynamicTexts.get("relationships").add(view);
                                        view.setText(data[0]);
                                        relation_counter++;
                                        relationshipLayout.addView(view, relationshipLayout.getChildCount() - 1);
                                        removeRelationship.setVisibility(View.VISIBLE);

                                    } else if (data[1].equals("7") || data[1].equals("9")) {
                                        EditText view = ContactViewFactory.createHintTextField(getActivity(), getString(R.string.friend));
                                        dynamicTexts.get("relationships").add(view);
                                        view.setText(data[0]);
                                        relation_counter++;
                                        relationshipLayout.addView(view, relationshipLayout.getChildCount() - 1);
                                        removeRelationship.setVisibility(View.VISIBLE);

                                    } else {
                                        EditText view = ContactViewFactory.createHintTextField(getActivity(), getString(R.string.other));
                                        dynamicTexts.get("relationships").add(view);
                                        view.setText(data[0]);
                                        relation_counter++;
                                        relationshipLayout.addView(view, relationshipLayout.getChildCount() - 1);
                                        removeRelationship.setVisibility(View.VISIBLE);
                                    }
                                }
                            }


                            if (value.contains("vnd.android.cursor.item/contact_event")) {
                                // values[0] is the date text, shown under the other label. The
                                // field keeps the rest of the value (type and label) for the save.
                                String[] values = value.replace("vnd.android.cursor.item/contact_event;", "").split(";");

                                if (values.length > 1) {
                                    EditText editText = ContactViewFactory.createHintTextField(getActivity(), getString(R.string.other));
                                    editText.setText(values[0]);
                                    // The tag keeps everything after the date text, starting at
                                    // its ";". For "vnd.android.cursor.item/contact_event;T;1;;;"
                                    // the values are ["T", "1"] and the tag is ";1;;;";
                                    // updateContact writes prefix + field text + tag, so the entry
                                    // is rebuilt as before with the edited date.
                                    editText.setTag(value.replace("vnd.android.cursor.item/contact_event;", "").substring(values[0].length()));
                                    date_counter++;
                                    datesLayout.addView(editText, datesLayout.getChildCount() - 1);
                                    removeDateButton.setVisibility(View.VISIBLE);

                                    dynamicTexts.get("dates").add(editText);
                                }
                            }
                        }
                    }

                }
            }


            Organization organization = vCard.getOrganization();
            if (organization != null) {
                // The first value is the job title and the second the company, the order
                // updateContact writes them in; later values are not shown.
                List<String> values = organization.getValues();
                if (values != null && values.size() > 0) {
                    jobTitle.setText(values.get(0));
                    if (values.size() > 1) {
                        jobCompany.setText(values.get(1));
                    }
                }
            }

            List<Telephone> phones = vCard.getTelephoneNumbers();

            if (phones != null && phones.size() > 0) {

                for (int i = 0; i < phones.size(); i++) {
                    Telephone current = phones.get(i);

                    // Only the first type of each number is checked. The first CELL, HOME and WORK
                    // numbers fill the fixed fields; every other number, with or without a type, is
                    // shown as an added (VOICE) number, since updateContact writes only shown numbers.
                    TelephoneType telephoneType = current.getTypes().size() > 0 ? current.getTypes().get(0) : TelephoneType.VOICE;

                    // EditText.length() is the text length, so a fixed field takes a number only
                    // while empty. A card with CELL 111 and CELL 222 puts 111 in mobilePhone and
                    // 222 in an added field, which is then saved back as VOICE.
                    if (telephoneType.equals(TelephoneType.CELL) && mobilePhone.length() == 0) {
                        mobilePhone.setText(current.getText());
                    } else if (telephoneType.equals(TelephoneType.HOME) && landlinePhone.length() == 0) {
                        landlinePhone.setText(current.getText());
                    } else if (telephoneType.equals(TelephoneType.WORK) && companyPhone.length() == 0) {
                        companyPhone.setText(current.getText());
                    } else {
                        // Numbers from the card are inserted, counted and listed exactly as the
                        // add button does it.
                        EditText editText = ContactViewFactory.createOtherField(getContext());
                        editText.setText(current.getText());
                        phonesLayout.addView(editText, phonesLayout.getChildCount() - 1);
                        phone_counter++;
                        removePhoneButton.setVisibility(View.VISIBLE);
                        dynamicTexts.get("numbers").add(editText);
                    }
                }
            }

            List<Email> emails = vCard.getEmails();
            if (emails != null && emails.size() > 0) {

                for (int i = 0; i < emails.size(); i++) {
                    Email email = emails.get(i);
                    // The first email fills the fixed field whatever its type; later ones become
                    // added fields.
                    if (i == 0) {
                        emailText.setText(email.getValue());
                    } else {

                        EditText editText = ContactViewFactory.createEmailField(getContext());
                        editText.setText(email.getValue());

                        emailsLayout.addView(editText, emailsLayout.getChildCount() - 1);

                        removeEmailButton.setVisibility(View.VISIBLE);

                        email_counter++;
                        dynamicTexts.get("emails").add(editText);

                    }


                }
            }

            List<Address> addresses = vCard.getAddresses();
            if (addresses != null && addresses.size() > 0) {
                for (int i = 0; i < addresses.size(); i++) {
                    Address address = addresses.get(i);

                    // An address is shown only when it has a type, and only its first type counts:
                    // HOME fills the fixed block, WORK a work block and any other type an other
                    // block.
                    if (address.getTypes() != null && address.getTypes().size() > 0) {

                        AddressType addressType = address.getTypes().get(0);

                        if (addressType.equals(AddressType.HOME)) {

                            streetName.setText(address.getStreetAddress());

                            if (address.getLocality() != null) {
                                // City gets the whole locality and state its second word, so
                                // "Springfield IL" shows city "Springfield IL" and state "IL".
                                String[] cityState = address.getLocality().split(" ");
                                city.setText(address.getLocality());
                                if (cityState.length > 1) {
                                    state.setText(cityState[1]);
                                }
                            }
                            zip.setText(address.getPostalCode());
                            country.setText(address.getCountry());
                        } else if (addressType.equals(AddressType.WORK)) {
                            // Work blocks use the factory's layout, whose fields are found by id
                            // instead of being built as in the add handler.
                            View layout = ContactViewFactory.createAddressView(getActivity(), getString(R.string.work_address));

                            EditText street = layout.findViewById(R.id.street);
                            EditText city = layout.findViewById(R.id.city);
                            EditText state = layout.findViewById(R.id.state);
                            EditText zip = layout.findViewById(R.id.zip);
                            EditText country = layout.findViewById(R.id.country);

                            street.setText(address.getStreetAddress());
                            if (address.getLocality() != null) {
                                String[] cityState = address.getLocality().split(" ");
                                city.setText(address.getLocality());
                                if (cityState.length > 1) {
                                    state.setText(cityState[1]);
                                }
                            }

                            // Listed in the street, city, state, zip, country order that
                            // updateContact reads in groups of five.
                            dynamicTexts.get("addresses").add(street);
                            dynamicTexts.get("addresses").add(city);
                            dynamicTexts.get("addresses").add(state);
                            dynamicTexts.get("addresses").add(zip);
                            dynamicTexts.get("addresses").add(country);

                            zip.setText(address.getPostalCode());
                            country.setText(address.getCountry());

                            removeAddressButton.setVisibility(View.VISIBLE);
                            // Counted so that the remove button can take the block away again.
                            address_counter++;
                            addressLayout.addView(layout, addressLayout.getChildCount() - 1);

                        } else {
                            View layout = ContactViewFactory.createAddressView(getActivity(), getString(R.string.other));

                            EditText street = layout.findViewById(R.id.street);
                            EditText city = layout.findViewById(R.id.city);
                            EditText state = layout.findViewById(R.id.state);
                            EditText zip = layout.findViewById(R.id.zip);
                            EditText country = layout.findViewById(R.id.country);

                            dynamicTexts.get("addresses").add(street);
                            dynamicTexts.get("addresses").add(city);
                            dynamicTexts.get("addresses").add(state);
                            dynamicTexts.get("addresses").add(zip);
                            dynamicTexts.get("addresses").add(country);

                            street.setText(address.getStreetAddress());
                            if (address.getLocality() != null) {
                                String[] cityState = address.getLocality().split(" ");
                                city.setText(address.getLocality());
                                if (cityState.length > 1) {
                                    state.setText(cityState[1]);
                                }
                            }
                            zip.setText(address.getPostalCode());
                            country.setText(address.getCountry());

                            removeAddressButton.setVisibility(View.VISIBLE);
                            address_counter++;
                            addressLayout.addView(layout, addressLayout.getChildCount() - 1);

                        }
                    }
                }
            }

            Birthday birthday = vCard.getBirthday();

            // The parsed birthday is shown as its date's toString text in a birthday-labelled
            // field; updateContact saves that text as a raw BDAY and clears the parsed one.
            if (birthday != null && birthday.getDate() != null) {

                EditText editText = ContactViewFactory.createHintTextField(getActivity(), getString(R.string.b_date));
                editText.setText(vCard.getBirthday().getDate().toString());
                date_counter++;

                dynamicTexts.get("dates").add(editText);

                datesLayout.addView(editText, datesLayout.getChildCount() - 1);
                removeDateButton.setVisibility(View.VISIBLE);
            }

            List<Note> notes = vCard.getNotes();

            // Each note gets its own field; updateContact replaces the card's notes with the
            // non-empty fields.
            if (notes != null && notes.size() > 0) {

                for (int i = 0; i < notes.size(); i++) {
                    EditText editText = ContactViewFactory.createInputField(getActivity(), getString(R.string.note));

                    dynamicTexts.get("notes").add(editText);

                    editText.setText(notes.get(i).getValue());
                    notes_counter++;
                    notesLayout.addView(editText, notesLayout.getChildCount() - 1);
                    removeNote.setVisibility(View.VISIBLE);
                }
            }

            List<Url> webaddress = vCard.getUrls();
            // Each URL gets its own web field, and the card's URLs are replaced from these on
            // save.
            if (webaddress != null && webaddress.size() > 0) {
                for (int i = 0; i < webaddress.size(); i++) {
                    EditText editText = ContactViewFactory.createInputField(getActivity(), getString(R.string.website));
                    {
                        editText.setText(webaddress.get(i).getValue());

                        dynamicTexts.get("web").add(editText);
                        web_counter++;
                        webLayout.addView(editText, webLayout.getChildCount() - 1);
                        RemoveWeb.setVisibility(View.VISIBLE);
                    }
                }
            }

        } else {
            // With no card the form starts empty except for this title.
            title.setText(getString(R.string.new_contact));
        }
    }

    /**
     * Call before the view is created, since initFields reads the card only from onViewCreated.
     * getUpdatedVcard later changes and returns this same object.
     */
    public void setData(VCard vCard) {
        this.vCard = vCard;
    }

    /**
     * Binds every view field from the inflated layout; findViewById gives null for an id the
     * layout lacks.
     */
    private void initViews(View v) {

        phonesLayout = v.findViewById(R.id.phone_layout);
        addPhoneButton = v.findViewById(R.id.add_phone);
        emailsLayout = v.findViewById(R.id.email_layout);
        addEmailButton = v.findViewById(R.id.add_email);
        addAddressButton = v.findViewById(R.id.add_address);
        addressLayout = v.findViewById(R.id.address_layout);
        removeAddressButton = v.findViewById(R.id.remove_address);
        removeEmailButton = v.findViewById(R.id.remove_email);
        removePhoneButton = v.findViewById(R.id.remove_phone);
        datesLayout = v.findViewById(R.id.dates_layout);
        addDateButton = v.findViewById(R.id.add_date);
        removeDateButton = v.findViewById(R.id.remove_date);
        notesLayout = v.findViewById(R.id.notes_layout);
        webLayout = v.findViewById(R.id.web_layout);
        messengerLayout = v.findViewById(R.id.messenger_layout);
        addNote = v.findViewById(R.id.add_note);
        removeNote = v.findViewById(R.id.remove_note);
        AddWeb = v.findViewById(R.id.add_web);
        RemoveWeb = v.findViewById(R.id.remove_web);
        addMessenger = v.findViewById(R.id.add_messenger);
        removeMessenger = v.findViewById(R.id.remove_messenger);
        removeRelationship = v.findViewById(R.id.remove_relation);
        relationshipLayout = v.findViewById(R.id.relation_layout);
        addRelationship = v.findViewById(R.id.add_relation);

        imageView = v.findViewById(R.id.user_profile_photo);
        title = v.findViewById(R.id.user_profile_name);
        bio = v.findViewById(R.id.user_profile_short_bio);
        namePrefix = v.findViewById(R.id.prefix_name);
        givenName = v.findViewById(R.id.private_name);
        middleName = v.findViewById(R.id.middle_name);
        lastName = v.findViewById(R.id.last_name);
        suffixName = v.findViewById(R.id.name_suffix);

        phoneticFirstName = v.findViewById(R.id.poetic_f_name);
        phoneticMiddleName = v.findViewById(R.id.poetic_m_name);
        phoneticLastName = v.findViewById(R.id.poetic_l_name);
        nickName = v.findViewById(R.id.nickname);

        jobTitle = v.findViewById(R.id.job_name);
        jobCompany = v.findViewById(R.id.job_company);

        mobilePhone = v.findViewById(R.id.mobile);
        landlinePhone = v.findViewById(R.id.landline);
        companyPhone = v.findViewById(R.id.company_phone);
        emailText = v.findViewById(R.id.email);

        // These ids also occur inside the address blocks initFields builds, but this lookup runs
        // before any block is added, so it gets the fixed block's fields.
        streetName = v.findViewById(R.id.street);
        city = v.findViewById(R.id.city);
        state = v.findViewById(R.id.state);
        zip = v.findViewById(R.id.zip);
        country = v.findViewById(R.id.country);

    }

    /**
     * Creates an empty card when setData was never called, writes the form into the card and
     * returns it; later calls return the same object.
     */
    public VCard getUpdatedVcard() {
        if (vCard == null) {
            vCard = new VCard();
        }
        updateContact();
        return vCard;
    }

    /**
     * The older Activity overload; the cast throws ClassCastException when the host is not a
     * VcfEditorActivity. The fragment registers as the image listener and keeps the activity for
     * the picker.
     */
    @Override
    public void onAttach(Activity context) {
        VcfEditorActivity activity  = (VcfEditorActivity) context;
        activity.setImageSelectedListener(this);
        this.activity = activity;
        super.onAttach(context);
    }

    /**
     * Writes the form into vCard in this order: name and nickname, phonetic names, organization,
     * numbers, emails, addresses, relationships, notes, web addresses, photo, dates, messengers,
     * X-PRODID. Numbers, emails, addresses, notes and URLs are rebuilt from the form and replace
     * the card's lists, while raw properties are edited in the card's own list rather than
     * rebuilt. vCard must be non-null, which getUpdatedVcard ensures.
     */
    private void updateContact() {
        String name = "";
        StructuredName structuredName = new StructuredName();
        structuredName.setGiven(givenName.getText().toString());
        structuredName.setFamily(lastName.getText().toString());
        structuredName.getAdditionalNames().clear();
        // The whole middle-name text becomes one additional name, even when empty.
        structuredName.getAdditionalNames().add(middleName.getText().toString());
        structuredName.getPrefixes().clear();
        String prefix = namePrefix.getText().toString();
        // The prefix text is split on single spaces: "Dr. Prof." gives two prefixes, and an empty
        // field gives one empty prefix, because "".split(" ") returns [""].
        String[] list = prefix.split(" ");
        if (list.length > 0) {
            for (int i = 0; i < list.length; i++) {
                structuredName.getPrefixes().add(list[i]);
                name += list[i];
            }
        }
        // The formatted name collects each name part that is not empty, each after a space.
        if(!givenName.getText().toString().isEmpty()){
            name += " ";
            name += givenName.getText().toString();
        }
        if(!middleName.getText().toString().isEmpty()){
            name += " ";
            name += middleName.getText().toString();
        }

        if(!lastName.getText().toString().isEmpty()) {
            name += " ";
            name += lastName.getText().toString();
        }
        prefix = suffixName.getText().toString();
        // Suffixes are split and added the same way, and each one is appended to the formatted
        // name after a space.
        list = prefix.split(" ");
        structuredName.getSuffixes().clear();

        if (list.length > 0) {
            for (int i = 0; i < list.length; i++) {
                structuredName.getSuffixes().add(list[i]);
                name += " ";
                name += list[i];
            }
        }

        // The nickname updates the X-ANDROID-CUSTOM nickname entry that initFields reads or adds
        // one; an empty field removes it.
        if (!nickName.getText().toString().isEmpty()) {
            // The nickname is also appended to the formatted name.
            name += " ";
            name += nickName.getText().toString();
            List<RawProperty> properties = vCard.getProperties(RawProperty.class);
            // Stored as "vnd.android.cursor.item/nickname;" followed by the text, so xyz is
            // written as "vnd.android.cursor.item/nickname;xyz" and initFields reads back the text
            // up to the next ";".
            RawProperty property = new RawProperty("X-ANDROID-CUSTOM", "vnd.android.cursor.item/nickname;" + nickName.getText().toString());
            boolean found = false;
            for (int i = 0; i < properties.size(); i++) {
                // Matched by the value's prefix, not the property name; each matching entry is
                // replaced with the new one.
                if (properties.get(i).getValue().startsWith("vnd.android.cursor.item/nickname;")) {
                    properties.set(i, property);
                    found = true;
                }
            }
            if (!found) {
                properties.add(property);
            }
        } else {
            vCard.getProperties(RawProperty.class).removeIf(property -> property.getValue().startsWith("vnd.android.cursor.item/nickname;"));
        }
        // Set from the parts gathered above; the title shown in the form is not read.
        vCard.setFormattedName(name);

        vCard.setStructuredName(structuredName);

        // The card's raw property list; the phonetic name updates below go through it.
        List<RawProperty> properties = vCard.getProperties(RawProperty.class);

        // The three phonetic names follow one pattern: a non-empty field replaces the property of
        // its name or appends one, and an empty field removes it.
        if (!TextUtils.isEmpty(phoneticFirstName.getText().toString())) {
            RawProperty property = new RawProperty("X-PHONETIC-FIRST-NAME", phoneticFirstName.getText().toString());
            boolean found = false;
            for (int i = 0; i < properties.size(); i++) {
                if (properties.get(i).getPropertyName().equals("X-PHONETIC-FIRST-NAME")) {
                    properties.set(i, property);
                    found = true;
                }
            }
            if (!found) {
                properties.add(property);
            }
        }
        else{
            for (int i = 0; i < properties.size(); i++) {
                if (properties.get(i).getPropertyName().equals("X-PHONETIC-FIRST-NAME")) {
                    properties.remove(i);

                }
            }
        }

        if (!TextUtils.isEmpty(phoneticMiddleName.getText().toString())) {
            RawProperty property = new RawProperty("X-PHONETIC-MIDDLE-NAME", phoneticMiddleName.getText().toString());
            boolean found = false;
            for (int i = 0; i < properties.size(); i++) {
                if (properties.get(i).getPropertyName().equals("X-PHONETIC-MIDDLE-NAME")) {
                    properties.set(i, property);
                    found = true;
                }
            }

            if (!found) {
                properties.add(property);
            }
        }else{
            for (int i = 0; i < properties.size(); i++) {
                if (properties.get(i).getPropertyName().equals("X-PHONETIC-MIDDLE-NAME")) {
                    properties.remove(i);

                }
            }
        }

        if (!TextUtils.isEmpty(phoneticLastName.getText().toString())) {
            RawProperty property = new RawProperty("X-PHONETIC-LAST-NAME", phoneticLastName.getText().toString());
            boolean found = false;
            for (int i = 0; i < properties.size(); i++) {
                if (properties.get(i).getPropertyName().equals("X-PHONETIC-LAST-NAME")) {
                    properties.set(i, property);
                    found = true;
                }
            }

            if (!found) {
                properties.add(property);
            }
        }
        else{
            for (int i = 0; i < properties.size(); i++) {
                if (properties.get(i).getPropertyName().equals("X-PHONETIC-LAST-NAME")) {
                    properties.remove(i);
                }
            }
        }

        Organization organization = new Organization();
        // With both fields empty the card gets no organization. Otherwise one organization holds
        // the title and then the company, empty text included, so a company X with no title is
        // saved as ["", "X"] and read back into the same fields.
        if (TextUtils.isEmpty(jobTitle.getText()) && TextUtils.isEmpty(jobCompany.getText())) {
            vCard.getOrganizations().clear();
        } else {
            organization.getValues().add(jobTitle.getText().toString());
            organization.getValues().add(jobCompany.getText().toString());
            vCard.getOrganizations().clear();
            vCard.addOrganization(organization);
        }

        // Numbers are written with the type initFields reads them under, in the order mobile
        // (CELL), landline (HOME), company (WORK), then added fields (VOICE). Empty fields are skipped.
        List<Telephone> telephones = new ArrayList<>();
        // Each fixed number is skipped when empty.
        if (!TextUtils.isEmpty(mobilePhone.getText().toString()))
            telephones.add(typedNumber(mobilePhone, TelephoneType.CELL));
        if (!TextUtils.isEmpty(landlinePhone.getText().toString()))
            telephones.add(typedNumber(landlinePhone, TelephoneType.HOME));
        if (!TextUtils.isEmpty(companyPhone.getText().toString()))
            telephones.add(typedNumber(companyPhone, TelephoneType.WORK));

        // Added numbers follow the fixed ones in field order; empty added fields are skipped.
        if (dynamicTexts.get("numbers").size() > 0) {
            ArrayList<EditText> editTexts = dynamicTexts.get("numbers");

            for (int i = 0; i < editTexts.size(); i++) {
                if (!TextUtils.isEmpty(editTexts.get(i).getText().toString())) {
                    telephones.add(typedNumber(editTexts.get(i), TelephoneType.VOICE));
                }
            }
        }
        // The card's numbers are replaced, so a number removed from the form leaves the card.
        vCard.getTelephoneNumbers().clear();
        for (int i = 0; i < telephones.size(); i++) {


            vCard.addTelephoneNumber(telephones.get(i));
        }

        // Emails are cleared and rebuilt: the fixed field first when filled, then the filled added
        // fields in order.
        vCard.getEmails().clear();
        List<Email> emailList = new ArrayList<>();
        if (!TextUtils.isEmpty(emailText.getText().toString())) {
            emailList.add(new Email(emailText.getText().toString()));
        } else {
            if(vCard.getEmails() != null) {
                if (emailList.size() > 0) {
                    vCard.getEmails().remove(0);
                }
            }
        }

        ArrayList<EditText> emails = dynamicTexts.get("emails");
        if (emails.size() > 0) {

            for (int i = 0; i < emails.size(); i++) {
                String emailString = emails.get(i).getText().toString();
                if (!TextUtils.isEmpty(emailString)) {
                    emailList.add(new Email(emailString));
                }

            }
        }
        // Added in list order, so the fixed email stays first and loads back into emailText.
        for (int i = 0; i < emailList.size(); i++) {
            vCard.addEmail(emailList.get(i));
        }

        // Addresses are collected in save order: the fixed block first, then each added block.
        List<Address> addressList = new ArrayList<>();
        String streetValue = streetName.getText().toString();
        String cityValue = city.getText().toString();
        String stateValue = state.getText().toString();
        String zipValue = zip.getText().toString();
        String countryValue = country.getText().toString();

        // The fixed block makes an address only when any of its five fields has text; missing
        // parts are stored as empty strings.
        if (!TextUtils.isEmpty(streetValue) || !TextUtils.isEmpty(cityValue) || !TextUtils.isEmpty(stateValue) || !TextUtils.isEmpty(zipValue) || !TextUtils.isEmpty(countryValue)) {

            Address address = new Address();

            if (!TextUtils.isEmpty(countryValue)) {
                address.setCountry(countryValue);
            } else {
                address.setCountry("");
            }
            if (!TextUtils.isEmpty(streetValue)) {
                address.setStreetAddress(streetValue);
            } else {
                address.setStreetAddress("");
            }
            if (!TextUtils.isEmpty(zipValue)) {
                address.setPostalCode(zipValue);
            } else {
                address.setPostalCode("");
            }

            // Locality holds city and state separated by a space
            String newLocality = "";
            if (!TextUtils.isEmpty(cityValue)) {
                newLocality += cityValue;
            }

            if (!TextUtils.isEmpty(stateValue)) {
                // A state the city text already contains is not added again. The loader puts the
                // whole locality in city and its second word in state, so "Springfield IL" is
                // saved back as "Springfield IL", not "Springfield IL IL".
                if (!newLocality.contains(stateValue)) {
                    newLocality += " ";
                    newLocality += stateValue;
                }
            }
            if (!TextUtils.isEmpty(newLocality)) {
                address.setLocality(newLocality);
            } else {
                address.setLocality("");
            }
            addressList.add(address);
        }
        // Extra addresses are stored as groups of five fields: street, city, state, zip, country
        ArrayList<EditText> otherAddress = dynamicTexts.get("addresses");
        if (otherAddress.size() > 0) {
            Address address = new Address();

            for (int i = 0; i < otherAddress.size(); i++) {
                // Extra address fields come in groups of five, so a new Address starts at every
                // fifth index (0, 5, 10...) and is stored at the last of its group (4, 9, 14...).
                // Example: two extra addresses give ten fields, indices 0-4 and 5-9.
                if(i % 5 == 0) {
                    address = new Address();

                }
                EditText currentText = otherAddress.get(i);

                // Parts are told apart by hint, so a field whose hint matches none of these is not
                // saved.
                if (currentText.getHint().equals(ContactFragment.this.getString(R.string.street))) {
                    address.setStreetAddress(currentText.getText().toString());
                }

                if (currentText.getHint().equals(ContactFragment.this.getString(R.string.country))) {
                    address.setCountry(currentText.getText().toString());
                }

                if (currentText.getHint().equals(ContactFragment.this.getString(R.string.zip))) {
                    address.setPostalCode(currentText.getText().toString());
                }

                // An empty city leaves the locality unset. Otherwise the city and the next entry,
                // the state in the street, city, state order, are joined with a space: "Austin"
                // and "TX" give "Austin TX".
                if (currentText.getHint().equals(ContactFragment.this.getString(R.string.city))) {
                    if (!otherAddress.get(i).getText().toString().isEmpty()) {
                        String newLocality = "";
                        newLocality += currentText.getText().toString().trim();

                        if (otherAddress.get(i + 1) != null) {
                            if (!otherAddress.get(i + 1).getText().toString().isEmpty()) {
                                newLocality += " ";
                                newLocality += otherAddress.get(i + 1).getText().toString().trim();
                            }
                        }
                        address.setLocality(newLocality);
                    }
                }

                if(i % 5 == 4){
                    addressList.add(address);
                }
            }
        }
        // Types follow position: first HOME, second WORK, later DOM. With the fixed block empty
        // and one added block filled, that block becomes the HOME address and loads into the fixed
        // block next time.
        vCard.getAddresses().clear();
        for (int i = 0; i < addressList.size(); i++) {
            AddressType addressType = AddressType.HOME;
            if (i == 1) {
                addressType = AddressType.WORK;
            }
            if (i > 1) {
                addressType = AddressType.DOM;
            }
            addressList.get(i).getTypes().clear();
            addressList.get(i).getTypes().add(addressType);

            vCard.getAddresses().add(addressList.get(i));
        }

        List<RawProperty> rawProperties = vCard.getProperties(RawProperty.class);
        ArrayList<EditText> editTexts = dynamicTexts.get("relationships");
        // Indexes of the entries kept for a field; each entry is kept for one field at most.
        List<Integer> kept = new ArrayList<>();
        // For each relationship field, the inner loop looks for one card entry to keep for it and
        // stops at the first match.
        for (int i = 0; i < editTexts.size(); i++) {
            boolean friendMatched = false;
            boolean family = false;
            boolean same = false;
            for (int j = 0; j < rawProperties.size() && !friendMatched && !family && !same; j++) {
                // An entry already kept by an earlier field is not matched again, so two fields
                // never share one entry.
                if (kept.contains(j)) {
                    continue;
                }

                // Relation entries are matched by their value. A friend field rewrites an entry as
                // code 9, a family field rewrites one as code 8, and an entry that holds the field's
                // name already is kept as it is. Example: friend field "xyz" gives
                // "vnd.android.cursor.item/relation;xyz;9;;;;;;;;;;;;;".
                if (rawProperties.get(j).getValue().contains("vnd.android.cursor.item/relation;")
                        && rawProperties.get(j).getValue().contains("9")
                        && editTexts.get(i).getHint().equals(getString(R.string.friend))) {
                    rawProperties.get(j).setValue("vnd.android.cursor.item/relation;" + editTexts.get(i).getText().toString() + ";9;;;;;;;;;;;;;");
                    friendMatched = true;
                } else if (rawProperties.get(j).getValue().contains("vnd.android.cursor.item/relation;")
                        && rawProperties.get(j).getValue().contains("8")
                        && editTexts.get(i).getHint().equals(getString(R.string.family))) {
                    rawProperties.get(j).setValue("vnd.android.cursor.item/relation;" + editTexts.get(i).getText().toString() + ";8;;;;;;;;;;;;;");
                    family = true;

                } else if (rawProperties.get(j).getValue().startsWith("vnd.android.cursor.item/relation;" + editTexts.get(i).getText().toString() + ";")) {
                    // Reached when the value starts with the prefix and the field's name, so the
                    // entry is kept with its own code; a family field loaded from
                    // "vnd.android.cursor.item/relation;xyz;13;;;" ends here and keeps 13.
                    same = true;
                }
                // Recording the index lets the cleanup below tell kept entries from entries whose
                // fields were removed.
                if (friendMatched || family || same) {
                    kept.add(j);
                }
            }
            // When no entry was kept for the field, a new entry is appended with the field's code:
            // 8 for family, 9 for friend and 0 for other.
            if (!friendMatched && !family && !same) {
                // The code comes from the field's label alone.
                String code = editTexts.get(i).getHint().equals(getString(R.string.family)) ? "8"
                        : editTexts.get(i).getHint().equals(getString(R.string.friend)) ? "9" : "0";
                RawProperty rawProperty = new RawProperty("X-ANDROID-CUSTOM", "vnd.android.cursor.item/relation;" + editTexts.get(i).getText().toString() + ";" + code + ";;;;;;;;;;;;;");
                vCard.addProperty(rawProperty);
                kept.add(rawProperties.size() - 1);
            }
        }
        // Shown entries that no field kept had their fields removed, so they leave the card.
        for (int j = rawProperties.size() - 1; j >= 0; j--) {
            // split drops trailing empty strings, so "vnd.android.cursor.item/relation;xyz;9;;;"
            // has three parts and is removed when no field kept it; initFields shows only entries
            // of this kind.
            if (!kept.contains(j) && rawProperties.get(j).getValue().startsWith("vnd.android.cursor.item/relation;")
                    && rawProperties.get(j).getValue().split(";").length > 2) {
                rawProperties.remove(j);
            }
        }

        // Notes are rebuilt from the non-empty note fields, in order.
        vCard.getNotes().clear();
        ArrayList<EditText> noteFields = dynamicTexts.get("notes");
        for (int i = 0; i < noteFields.size(); i++) {

            EditText currentText = noteFields.get(i);
            if (!TextUtils.isEmpty(currentText.getText().toString())) {
                Note note = new Note(currentText.getText().toString());
                vCard.addNote(note);
            }
        }
        // URLs are rebuilt the same way from the web fields.
        vCard.getUrls().clear();
        ArrayList<EditText> webFields = dynamicTexts.get("web");
        for (int i = 0; i < webFields.size(); i++) {

            EditText currentText = webFields.get(i);
            if (!TextUtils.isEmpty(currentText.getText().toString())) {
                Url url = new Url(currentText.getText().toString());
                vCard.addUrl(url);
            }
        }

        // Only store a photo when it differs from the placeholder drawable
        if(!imageView.getDrawable().getConstantState().equals(imageView.getContext().
                getResources().getDrawable(R.drawable.hr).getConstantState())) {

            // The cast holds for pictures set with setImageBitmap, which is how initFields and
            // onSelected set one.
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect; the bytes become a
            // PNG photo on the card.
            bitmap.compress(Bitmap.CompressFormat.PNG,
                    100, stream);

            byte imageInByte[] = stream.toByteArray();
            Photo photo = new Photo(imageInByte, ImageType.PNG);
            // The shown photo replaces the card's photos.
            vCard.getPhotos().clear();
            vCard.addPhoto(photo);
        }

        // The date labelled birthday is the birthday, the other dates are stored as custom events
        ArrayList<EditText> dateFields = dynamicTexts.get("dates");
        // Fetched again after the edits above; this is the list the date loop below updates.
        properties = vCard.getProperties(RawProperty.class);
        boolean isAdded = false;
        boolean hasBirthday = false;
        // The card's custom events are all shown in date fields, so they are written anew below.
        properties.removeIf(property -> property.getValue().startsWith("vnd.android.cursor.item/contact_event;"));

        // The birthday date updates an existing raw BDAY property or adds one in place of a parsed
        // birthday. Each other date adds an X-ANDROID-CUSTOM contact_event entry, with the type and
        // label it was loaded with. Example: an added date field holding T is written as
        // "vnd.android.cursor.item/contact_event;T;1;;;;;;;;;;;;;0".
        if (dateFields.size() > 0) {
            // The hint decides the role: a birthday-labelled field updates or adds BDAY, and any
            // other field adds a contact_event entry.
            for (int i = 0; i < dateFields.size(); i++) {
                boolean birthday = dateFields.get(i).getHint().equals(getString(R.string.b_date));
                hasBirthday |= birthday;
                // A birthday field writes its text into each raw BDAY it finds.
                for (int j = 0; j < properties.size(); j++) {
                    if (birthday) {
                        RawProperty rawProperty = properties.get(j);
                        if (rawProperty.getPropertyName().equals("BDAY")) {
                            rawProperty.setValue(dateFields.get(i).getText().toString());
                            isAdded = true;
                        }
                    }
                }
                // When no raw BDAY existed, the parsed birthday is cleared and a raw BDAY with the
                // field's text is added, so the text is saved as typed rather than parsed as a
                // date.
                if (!isAdded && birthday) {
                    RawProperty rawProperty = new RawProperty("BDAY", dateFields.get(i).getText().toString());
                    vCard.setBirthday((Birthday) null);
                    vCard.addProperty(rawProperty);
                } else if(!birthday) {
                    // A field loaded from the card carries its type and label part in the tag; a
                    // field added with the button has none and gets the default part.
                    Object rest = dateFields.get(i).getTag() != null ? dateFields.get(i).getTag() : ";1;;;;;;;;;;;;;0";
                    RawProperty rawProperty = new RawProperty("X-ANDROID-CUSTOM", "vnd.android.cursor.item/contact_event;" + dateFields.get(i).getText().toString() + rest);
                    vCard.addProperty(rawProperty);
                }
            }
        }
        // No field has the birthday label, so raw BDAY properties are taken off the card.
        if (!hasBirthday) {
            for (int i = 0; i < properties.size(); i++) {

                    RawProperty rawProperty = properties.get(i);
                    if (rawProperty.getPropertyName().equals("BDAY")) {
                        properties.remove(rawProperty);
                    }
            }
            // A parsed birthday with a date was shown in a field, which the user removed.
            if (vCard.getBirthday() != null && vCard.getBirthday().getDate() != null) {
                vCard.setBirthday((Birthday) null);
            }
        }

        // Messenger fields by label: WhatsApp, Telegram, Yahoo
        ArrayList<EditText> messengerList = dynamicTexts.get("messenger");
        // A null field means the form shows no field with that label.
        EditText whatsapp = null, telegram = null, yahoo = null;
        // When two fields share a label, the later one in the list is used.
        for (EditText field : messengerList) {
            if (field.getHint().equals(getString(R.string.whatsapp))) whatsapp = field;
            if (field.getHint().equals(getString(R.string.telegram))) telegram = field;
            if (field.getHint().equals(getString(R.string.yahoo))) yahoo = field;
        }
        // Messenger fields map by label: WhatsApp to X-WHATSAPP, Telegram to X-TELEGRAM, Yahoo to
        // X-YAHOO. Existing properties are updated in place and missing ones are appended.
        if (messengerList.size() > 0) {
            List<RawProperty> messengers = vCard.getProperties(RawProperty.class);
            if (messengers != null) {
                boolean hasWhatsapp = false, hasTelegram = false, hasYahoo = false;

                for (RawProperty rawProperty : messengers) {
                    // An existing property of each name takes the text of its field.
                    if (rawProperty.getPropertyName().equals("X-WHATSAPP") && whatsapp != null) {
                        rawProperty.setValue(whatsapp.getText().toString());
                        hasWhatsapp = true;
                    }
                    if (rawProperty.getPropertyName().equals("X-TELEGRAM") && telegram != null) {
                        rawProperty.setValue(telegram.getText().toString());
                        hasTelegram = true;
                    }
                    // A raw property whose name contains YAHOO, such as X-YAHOO, is updated from
                    // the third label's field.
                    if (rawProperty.getPropertyName().contains("YAHOO") && yahoo != null) {
                        rawProperty.setValue(yahoo.getText().toString());
                        hasYahoo = true;
                    }
                }

                // A label that has a field but no existing property gets a new property.
                if (!hasWhatsapp && whatsapp != null) {
                    RawProperty rawProperty = new RawProperty("X-WHATSAPP", whatsapp.getText().toString());
                    vCard.addProperty(rawProperty);
                }
                if (!hasTelegram && telegram != null) {
                    RawProperty rawProperty = new RawProperty("X-TELEGRAM", telegram.getText().toString());
                    vCard.addProperty(rawProperty);
                }
                if (!hasYahoo && yahoo != null) {
                    RawProperty rawProperty = new RawProperty("X-YAHOO", yahoo.getText().toString());
                    vCard.addProperty(rawProperty);
                }
                // WhatsApp and Telegram are always shown, so one without a field was removed.
                if (whatsapp == null) vCard.removeExtendedProperty("X-WHATSAPP");
                if (telegram == null) vCard.removeExtendedProperty("X-TELEGRAM");

            }
        } else {
            List<RawProperty> messengers = vCard.getProperties(RawProperty.class);
            // Walked from the end, so a removal does not skip the next property.
            for (int i = messengers.size() - 1; i >= 0; i--) {

                    RawProperty rawProperty = messengers.get(i);
                    if (rawProperty.getPropertyName().contains("X-PRODID")) {
                        messengers.remove(i);
                    }

                    if (rawProperty.getPropertyName().equals("X-WHATSAPP")) {
                        properties.remove(i);

                    }
                    if (rawProperty.getPropertyName().equals("X-TELEGRAM")) {
                        properties.remove(i);
                    }
                    if (rawProperty.getPropertyName().contains("YAHOO") && messengerList.size() > 2) {
                        properties.remove(i);
                        rawProperty.setValue(messengerList.get(2).getText().toString());
                    }

            }
        }

        List<RawProperty> rawProperty= vCard.getProperties(RawProperty.class);
            for (int i = 0; i<rawProperty.size(); i++){
                RawProperty property = rawProperty.get(i);
                if (property.getPropertyName().contains("X-PRODID")) {
                    rawProperty.remove(property);
                }
            }
    }

    /** A number with the type its field is read under; ContactEditorFragment writes its numbers with it too. */
    static Telephone typedNumber(EditText field, TelephoneType type) {
        // The field's text is stored as given, with the single type passed in; mobilePhone holding
        // "555" becomes a Telephone "555" typed CELL, which initFields puts back into mobilePhone.
        Telephone telephone = new Telephone(field.getText().toString());
        telephone.getTypes().add(type);
        return telephone;
    }

    /**
     * Called with the picked image; a null bitmap leaves the current picture. updateContact
     * compares the shown drawable with a fixed one and stores a differing image as the card's PNG
     * photo.
     */
    @Override
    public void onSelected(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
