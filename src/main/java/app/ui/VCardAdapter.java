/*
 * Shows vCard contacts in a selectable list with name, first phone number and photo, and supports
 * bulk removal, select-all and text search. The list passed to the constructor is stored and
 * changed in place by removals and by filtering, so it holds the rows on screen. Selection comes
 * from SelectableAdapter and is keyed by row position. The filter is built on first request from
 * the contacts present at that time, and each filter run rewrites the shown list from that stored
 * copy.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ObroVik.R;

import de.hdodenhof.circleimageview.CircleImageView;

import ezvcard.VCard;
import ezvcard.property.Photo;
import ezvcard.property.SimpleProperty;
import ezvcard.property.Telephone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import app.backup2.VcardBackup;

public class VCardAdapter extends SelectableAdapter<VCardAdapter.ContactViewHolder> implements Filterable {

    /**
     * Tracks only the last toggleSelectAll call, not selections made row by row.
     */
    private boolean selectAll = false;
    /**
     * When true, onBindViewHolder leaves the number view untouched.
     */
    private boolean hidePhoneNumbers = false;
    private List<VCard> contacts;

    private Context context;
    private LayoutInflater inflater;
    private OnItemClickListener clickListener;
    private ContactFilter filter;

    public VCardAdapter(Context context, List<VCard> contacts, boolean hidePhoneNumbers)
    {
        this.inflater = LayoutInflater.from(context);
        // The list goes through VcardBackup.sortCards before it is stored, so row positions follow
        // whatever order that call leaves it in.
        VcardBackup.sortCards(contacts);
        this.contacts = contacts;
        this.context = context;
        this.hidePhoneNumbers = hidePhoneNumbers;
    }

    public void removeItem(int position) {
        this.contacts.remove(position);
        notifyItemRemoved(position);
    }

    public void removeItems(List<Integer> positions) {
        // Sorting largest first means each removal shifts only positions already handled, so the
        // remaining ones still point at the right contacts. The caller's list is sorted and
        // emptied here.
        Collections.sort(positions, Collections.reverseOrder());

        while (!positions.isEmpty()) {
            int count;
            if (positions.size() == 1) {
                removeItem(positions.get(0));
                positions.remove(0);
            } else {
                // count how many following positions are consecutive
                count = 1;
                // Counts a run of positions where each is one below the previous. For example,
                // with [7, 6, 5, 2], 6 and 5 extend the run to count 3 and 2 stops it, so
                // removeRange(5, 3) removes 5 to 7 with one notification and the next pass removes
                // 2 alone.
                while (positions.size() > count && positions.get(count).equals(positions.get(count - 1)-1)) {
                    count++;
                }

                if (count == 1) {
                    removeItem(positions.get(0));
                } else {
                    removeRange(positions.get(count - 1), count);
                }

                for (int i = 0; i < count; ++i) {
                    // The handled run is always at the front of the list, so removing index 0
                    // count times drops exactly that run.
                    positions.remove(0);
                }
            }
        }
    }


    private void removeRange(int positionStart, int itemCount) {
        for (int i = 0; i < itemCount; ++i) {
            // Each removal at positionStart shifts the next item down into that index, so
            // itemCount removals clear positionStart through positionStart + itemCount - 1.
            contacts.remove(positionStart);
        }
        notifyItemRangeRemoved(positionStart, itemCount);
    }

    public void toggleSelectAll() {
        if (!selectAll) {
            for (int i = 0; i < contacts.size(); i++) {
                // The stored value is false, but SelectableAdapter counts keys, so every row reads
                // as selected afterwards.
                this.selectedItems.put(i, false);
            }

        } else {
            for (int i = 0; i < contacts.size(); i++) {
                this.selectedItems.delete(i);
            }
        }
        // The flag flips on every call, so calls alternate between selecting all rows and clearing
        // positions 0 to size - 1.
        selectAll = !selectAll;
        notifyDataSetChanged();

    }
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }


    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public TextView nameView, mobileView;
        public CircleImageView photoView;
        public View selectedOverlay;

        public ContactViewHolder(View view) {

            super(view);

            nameView = view.findViewById(R.id.contact_name);
            mobileView = view.findViewById(R.id.contact_mobile);
            photoView = view.findViewById(R.id.profile_image);
            selectedOverlay = view.findViewById(R.id.selectedOverlay);

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(v, getAdapterPosition());
            } else {
                Log.w("click", "1");
            }

        }


        @Override
        public boolean onLongClick(View v) {
            if (clickListener != null)
            {
                // Long clicks pass the layout position, while taps pass the adapter position.
                // Returning true only when a listener exists leaves the long press unconsumed
                // otherwise.
                clickListener.onItemLongClick(v, getLayoutPosition());
                return true;
            }

            return false;
        }
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
        {
            // Created once and reused, so its copy of the contacts is taken on the first call, and
            // later removals are not in it.
            filter = new ContactFilter(this, contacts);
        }
        return filter;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, final int position) {

        VCard contact = contacts.get(position);
        SimpleProperty displayName = contact.getFormattedName();
        if (displayName != null && displayName.getValue() != null)
        {
            holder.nameView.setText(displayName.getValue().toString());
        }
        else
        {
            // A contact with no formatted name, or one whose value is null, shows the no_name
            // string.
            holder.nameView.setText(context.getString(R.string.no_name));
        }


        List<Telephone> phones = contact.getTelephoneNumbers();
        if (!hidePhoneNumbers)
        {
            if (phones != null && phones.size() > 0)
            {
                // Only the first number is shown; with no numbers the field is cleared, so a
                // recycled row does not keep an old number.
                holder.mobileView.setText(phones.get(0).getText());
            }
            else
            {
                holder.mobileView.setText("");
            }
        }

        List<Photo> pics = contact.getPhotos();

        if (pics != null && pics.size() > 0 && pics.get(0) != null)
        {
            Log.w("pic", String.valueOf(pics.get(0)));
            try
            {
                // The photo's bytes are decoded into a bitmap; if an exception is thrown it is
                // only printed, and the view keeps whatever image it had before.
                Bitmap decoded = BitmapFactory.decodeByteArray(pics.get(0).getData(), 0, pics.get(0).getData().length);
                holder.photoView.setImageBitmap(decoded);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            holder.photoView.setImageDrawable(context.getResources().getDrawable(R.drawable.hr));
        }

        // Set on every bind so a recycled row does not keep the overlay of the contact bound to it
        // before.
        holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);

    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {

        View view = inflater.inflate(R.layout.item_single_contact, parent, false);


        return new ContactViewHolder(view);
    }

    private class ContactFilter extends Filter {

        private final VCardAdapter adapter;

        private final List<VCard> originalContacts;

        private final List<VCard> filteredContacts;

        private ContactFilter(VCardAdapter adapter, List<VCard> originalContacts) {
            super();
            this.adapter = adapter;
            // Copying means later runs can clear and refill the adapter's list without losing
            // contacts that an earlier query hid.
            this.originalContacts = new LinkedList<>(originalContacts);
            this.filteredContacts = new ArrayList<>();
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // The same result list is reused on every run and handed out as results.values.
            filteredContacts.clear();
            final FilterResults results = new FilterResults();

            if (charSequence.length() == 0) {
                filteredContacts.addAll(originalContacts);
            } else {

                // Names are compared lowercased, while numbers are compared against this trimmed,
                // lowercased pattern as written, so "555" matches "555 0100" but a query with
                // other spacing does not.
                final String filterPattern = charSequence.toString().toLowerCase().trim();

                for (VCard contact : originalContacts) {

                    SimpleProperty name = contact.getFormattedName();
                    List<Telephone> mobiles = contact.getTelephoneNumbers();
                    // A contact is listed once, however many of its numbers and its name match.
                    boolean matches = false;
                    if (mobiles != null && mobiles.size() > 0)
                    {
                        for (Telephone mobile: mobiles) {
                            if (mobile.getText().contains(filterPattern)) {
                                matches = true;
                            }
                        }
                    }

                    // For example, the query "an" matches a contact named "Anna" even when none of
                    // its numbers contains it.
                    if (matches || name != null && ((String) name.getValue()).toLowerCase().contains(filterPattern.toLowerCase())) {
                        filteredContacts.add(contact);
                    }
                }
            }
            results.values = filteredContacts;
            results.count = filteredContacts.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter calls this on the main thread with the list built in performFiltering, which
            // then replaces the shown contacts as a whole.
            final ArrayList<VCard> filteredResults = (ArrayList<VCard>) results.values;

            contacts.clear();
            contacts.addAll(filteredResults);

            adapter.notifyDataSetChanged();
        }

    }
}
