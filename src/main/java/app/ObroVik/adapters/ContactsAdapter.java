/*
 * Shows vCard contacts in a RecyclerView with position-based multi-selection from
 * SelectableAdapter, text filtering and bulk removal. The constructor sorts the given list in
 * place and keeps that same list as mData, which the filter later empties and refills. Removals go
 * through removeItem and removeRange, which also drop the contact from the filter's own copy so a
 * later search does not bring it back. Because selectedItems is keyed by position, filtering
 * clears it. Taps and long presses are passed to an optional ItemClickListener.
 */
package app.ObroVik.adapters;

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

import app.ui.SelectableAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import ezvcard.VCard;
import ezvcard.property.FormattedName;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ContactsAdapter extends SelectableAdapter<ContactsAdapter.ViewHolder> implements Filterable {

    private List<VCard> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private boolean isAllSelected=false;
    private Context context;

    private ContactsFilter filter;

    // data is passed into the constructor
    public ContactsAdapter(Context context, List<VCard> data) {
        this.mInflater = LayoutInflater.from(context);
        // Sorting happens on the caller's list itself, so the caller sees the new order as well.
        sortData(data);
        this.mData = data;
        this.context=context;
    }


    private void sortData(List<VCard> data){
        // Contacts without a structured name go last, then those without a family name; the rest
        // compare with String.compareTo, which is case-sensitive, so "Zed" sorts before "adams".
        // Example: Brown, no family name, Adams becomes Adams, Brown, no family name.
        // Collections.sort is stable, so ties keep their input order.
        Collections.sort(data, (o1, o2) -> {
            StructuredName o1Name=o1.getStructuredName();
            StructuredName o2Name=o2.getStructuredName();

            if(o1Name==null && o2Name==null) {
                return 0;
            }else if(o1Name==null) {
                return 1;
            }else if(o2Name==null) {
                return -1;
            }else if (o1Name.getFamily() == null && o2Name.getFamily() == null) {
                return 0;
            } else if (o1Name.getFamily() == null) {
                return 1; // put null at the end of the list
            } else if (o2Name.getFamily() == null) {
                return -1;
            } else { //Compare them alphabetically
                return o1Name.getFamily().compareTo(o2Name.getFamily());
            }
        });

    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_single_contact, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Positions index mData, which after filtering holds only the matching contacts.
        VCard current = mData.get(position);
        FormattedName formattedName= current.getFormattedName();
        if(formattedName !=null && formattedName.getValue()!=null) {
            holder.name.setText(formattedName.getValue());
        }
        else
            holder.name.setText(context.getString(R.string.no_name));

        List<Telephone> phones=current.getTelephoneNumbers();
        if(phones!=null && phones.size()>0){
            // Only the first telephone number is shown.
            holder.mobile.setText(phones.get(0).getText());
        }
        else
            holder.mobile.setText("");


        List<Photo> photos= current.getPhotos();

        // Only the first photo is decoded, when it holds data rather than a link, on every bind.
        if(photos!=null && photos.size()>0 && photos.get(0)!=null && photos.get(0).getData()!=null) {
            Log.w("pic", String.valueOf(photos.get(0)));
            Bitmap bitmap = BitmapFactory.decodeByteArray(photos.get(0).getData(), 0, photos.get(0).getData().length);
            holder.profileImg.setImageBitmap(bitmap);
        }
        else
            holder.profileImg.setImageDrawable(context.getResources().getDrawable(R.drawable.hr));


        // The overlay has to be set on every bind because holders are recycled and would otherwise
        // keep the previous row's state.
        holder.selectableBackground.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);

    }


    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener {
        public TextView name;
        public TextView mobile;
        public CircleImageView profileImg;
        public View selectableBackground;

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.contact_name);
            mobile = itemView.findViewById(R.id.contact_mobile);
            profileImg = itemView.findViewById(R.id.profile_image);
            selectableBackground = itemView.findViewById(R.id.selectedOverlay);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(mClickListener!=null) {
                // Tap reports getAdapterPosition while long press reports getLayoutPosition; the
                // two can differ while a layout update is pending.
                mClickListener.onItemClick(view, getAdapterPosition());
            } else {
                Log.w("click","1");
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if(mClickListener!=null) {
                mClickListener.onLongItemClick(view, getLayoutPosition());
            } else {
                // Without a listener the long press is reported as not handled, so the view does
                // not consume it.
                return false;
            }
            return true;
        }
    }

    @Override
    public Filter getFilter() {
        // The filter is created once and copies mData at that moment; removed contacts are also
        // removed from its original list.
        if (filter == null) {
            filter = new ContactsFilter(this, mData);
        }
        return filter;
    }

    /**
     * Alternates between selecting and deselecting every current position, then redraws all rows.
     */
    public void selectOrDeselectAll(){
        // The flag flips whenever this runs and is not reset by single selections or filtering, so
        // after a partial selection a call may clear instead of select. With three rows, a first
        // call puts 0, 1 and 2; a second deletes them.
        if (isAllSelected){
            for(int i=0;i<mData.size();i++){
                selectedItems.delete(i);
            }
        }
        else {
            for (int i=0;i<mData.size();i++)
                selectedItems.put(i,true);
        }
        isAllSelected=!isAllSelected;
        notifyDataSetChanged();
    }

    // convenience method for getting data at click position
    public VCard getItem(int position) {
        return mData.get(position);
    }

    public void removeItem(int position) {
        // The contact is looked up in mData before it is removed there, since afterwards the
        // position refers to the next contact.
        if (filter != null) filter.originalList.remove(mData.get(position));
        mData.remove(position);
        notifyItemRemoved(position);
    }
public void removeItems(List<Integer> selectedItemsTemp){
    // Positions are handled from highest to lowest so earlier removals do not shift the ones still
    // pending, and runs of consecutive positions become a single range removal. Example:
    // [2,5,4,3,9] sorts to [9,5,4,3,2]; 9 is not followed by 8, so removeItem(9) runs, then
    // 5,4,3,2 form a run of count 4 and removeRange(2,4) deletes positions 2 to 5. The passed list
    // is empty on return.
    Collections.sort(selectedItemsTemp,Collections.<Integer>reverseOrder());
    while (!selectedItemsTemp.isEmpty()) {
        if (selectedItemsTemp.size() == 1) {
            removeItem(selectedItemsTemp.get(0));
            selectedItemsTemp.remove(0);
        } else {
            // count the run of consecutive positions at the head of the list
            int count = 1;
            while (selectedItemsTemp.size() > count && selectedItemsTemp.get(count).equals(selectedItemsTemp.get(count - 1) - 1)) {
                ++count;
            }
            if (count == 1) {
                removeItem(selectedItemsTemp.get(0));
            } else {
                removeRange(selectedItemsTemp.get(count - 1), count);
            }
            for (int i = 0; i < count; ++i) {
                selectedItemsTemp.remove(0);
            }
        }
    }

}
    /**
     * Each removal shifts the following items down, so removing at positionStart itemCount times
     * deletes the whole range, which is then announced with one notification.
     */
    private void removeRange(int positionStart, int itemCount) {
        for (int i = 0; i < itemCount; ++i) {
            if (filter != null) filter.originalList.remove(mData.get(positionStart));
            mData.remove(positionStart);
        }
        notifyItemRangeRemoved(positionStart, itemCount);
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // callbacks for click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
         void onLongItemClick(View view, int position);
    }


    private class ContactsFilter extends Filter {
        private final ContactsAdapter adapter;

        private final List<VCard> originalList;
        private final List<VCard> filteredList;

        private ContactsFilter(ContactsAdapter adapter, List<VCard> originalList) {
            super();
            this.adapter = adapter;
            // The filter needs its own list because publishResults clears mData; filtering from
            // mData would leave only the previous results to search.
            this.originalList = new LinkedList<>(originalList);
            this.filteredList = new ArrayList<>();
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // filteredList is one object reused by every run and cleared first, so the previous
            // results are discarded.
            filteredList.clear();
            final FilterResults results = new FilterResults();

            // An empty query restores every contact in the filter's copy.
            if (charSequence.length() == 0) {
                filteredList.addAll(originalList);
            } else {
                // The query is lowercased and trimmed; names are lowercased before matching, but
                // numbers are compared as raw text, so "555" matches "+1 555 0100" while "5550100"
                // does not match "555-0100".
                final String filterPattern = charSequence.toString().toLowerCase().trim();

                for (final VCard contact : originalList) {
                  FormattedName name= contact.getFormattedName();
                    List<Telephone> phones=contact.getTelephoneNumbers();

                    // A contact is listed once, however many of its numbers and its name match.
                    boolean matches = false;
                    if(phones!=null && phones.size()>0){
                        for(Telephone tel:phones) {
                            if (tel.getText().contains(filterPattern))
                                matches = true;
                        }
                    }

                    // A name match needs a FormattedName to be present; the && binds before ||, so
                    // a number match alone is enough.
                    if(matches || name!=null && name.getValue().toLowerCase().contains(filterPattern))
                        filteredList.add(contact);
                    }
                }
            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // publishResults runs on the main thread and replaces the contents of mData in place,
            // keeping the same list object. Selections are kept by position, so they are cleared.
            List<VCard> filteredContacts = (ArrayList<VCard>) filterResults.values;
            selectedItems.clear();
            ContactsAdapter.this.mData.clear();
            ContactsAdapter.this.mData.addAll(filteredContacts);
            adapter.notifyDataSetChanged();
        }
    }
}
