/*
 * Lists backup entries one row each, showing name and date as stored without parsing them, and
 * forwards a row tap with its position to an optional listener.
 */
package app.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ObroVik.R;

import java.util.Collections;
import java.util.List;

import model.BackupItem;

public class NameDateAdapter extends RecyclerView.Adapter<NameDateAdapter.NameDateHolder> {


    private List<BackupItem> items = Collections.emptyList();
    private OnItemClickListener itemClickListener;
    private LayoutInflater inflater;
    public NameDateAdapter(Context context, List<BackupItem> items) {
        this.inflater = LayoutInflater.from(context);
        // The list is stored by reference, not copied, so changes the caller makes to it show only
        // after the adapter is notified of them.
        this.items = items;
    }


    /**
     * Lets a listener that receives only a position look up the entry that was tapped.
     */
    public BackupItem getItem(int position)
    {
        return items.get(position);
    }


    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public void onBindViewHolder(NameDateHolder holder, int position)
    {
        BackupItem current = items.get(position);
        holder.nameView.setText(current.getName());
        holder.dateView.setText(current.getDate());
    }


    @Override
    public NameDateHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = inflater.inflate(R.layout.recyclerview_row, parent, false);

        return new NameDateHolder(view);
    }


    /**
     * Can be set at any time; the holder reads the field on each tap, so the latest listener gets
     * the next click.
     */
    public void setItemClickListener(OnItemClickListener itemClickListener)
    {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }


    public class NameDateHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView nameView, dateView;

        public NameDateHolder(View view) {
            super(view);

            nameView = view.findViewById(R.id.name);
            dateView = view.findViewById(R.id.date);

            view.setOnClickListener(this);
        }



        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // getAdapterPosition gives the row's position in the adapter's current data at the
                // moment of the tap. With no listener set, the tap is only logged as a warning.
                itemClickListener.onItemClick(v, getAdapterPosition());
            } else {
                Log.w("click", "1");
            }
        }

    }

}
