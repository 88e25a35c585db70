/*
 * Holds a list that setFiles replaces as a whole, then redraws every row. Each row shows the
 * entry's name and, for files only, the server-modified date in the device's date format. A tapped
 * row is looked up at its current position and sent to the callback by type; entries that are
 * neither file nor folder get no callback.
 */
package app.ObroVik.adapters;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ObroVik.R;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.util.Collections;
import java.util.List;

/**
 * Lists Dropbox entries by name, and a file's date, and reports a clicked file or folder to the
 * callback.
 */
public class DropboxFilesAdapter extends RecyclerView.Adapter<DropboxFilesAdapter.ViewHolder> {
    /**
     * Starts empty so getItemCount works before the first setFiles.
     */
    private List<Metadata> mFiles = Collections.emptyList();
    private final Callback mCallback;

    public interface Callback {
        void onFolderClicked(FolderMetadata folder);

        void onFileClicked(FileMetadata file, int position);
    }

    public DropboxFilesAdapter(Callback callback) {
        mCallback = callback;
    }

    public void setFiles(List<Metadata> files) {
        // The given list is stored as is, so changes made to it elsewhere show only after another
        // notify.
        mFiles = files;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Metadata item = mFiles.get(position);
        holder.name.setText(item.getName());
        // Folders get an empty date so that a reused row does not keep a file's date.
        holder.date.setText(item instanceof FileMetadata
                ? DateFormat.getDateFormat(holder.itemView.getContext()).format(((FileMetadata) item).getServerModified()) : "");
    }

    @Override
    public int getItemCount() {
        return mFiles.size();
    }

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
            // The position is read at click time, because row views are reused for other entries.
            int position = getAdapterPosition();
            Metadata item = mFiles.get(position);
            if (item instanceof FileMetadata) {
                mCallback.onFileClicked((FileMetadata) item, position);
            } else if (item instanceof FolderMetadata) {
                mCallback.onFolderClicked((FolderMetadata) item);
            }
        }
    }
}
