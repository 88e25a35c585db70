package app.ObroVik.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ObroVik.model.VcfFile;

import com.ObroVik.R;

import java.util.Collections;
import java.util.List;

/**
 * Lists VcfFile entries by name and date, and reports clicked positions to a listener set with
 * setClickListener.
 */
public class DriveFileAdapter extends RecyclerView.Adapter<DriveFileAdapter.ViewHolder> {

    /**
     * This empty default is always replaced by the constructor argument, which is held by
     * reference, not copied.
     */
    private List<VcfFile> mData = Collections.emptyList();
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    // data is passed into the constructor
    public DriveFileAdapter(Context context, List<VcfFile> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.recyclerview_row, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VcfFile current = mData.get(position);
        holder.name.setText(current.getName());
        holder.date.setText(current.getDate());

    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView name;
        public TextView date;

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            date = itemView.findViewById(R.id.date);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(mClickListener!=null) {
                // The position is NO_POSITION (-1) if the row was removed before the click was
                // delivered, and getItem would then throw.
                mClickListener.onItemClick(view, getAdapterPosition());
            } else {
                // Without a listener the click only produces a log entry.
                Log.w("click","1");
            }
        }
    }

    // convenience method for getting data at click position
    public VcfFile getItem(int position) {
        // Throws IndexOutOfBoundsException for any position outside the current list.
        return mData.get(position);
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // callback for click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
