/*
 * Shows a list of backup entries, both files and folders, as rows of name and date, and reports
 * taps to the one listener given at construction. setFiles replaces the whole list and redraws
 * every row; until it is first called there are no rows. Each holder keeps the entry it last
 * bound, so that its click handler can tell a file from a folder and call the matching listener
 * method.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ObroVik.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import model.BackupFile;
import model.BackupFolder;
import model.BackupItem;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileHolder> {


    /**
     * Null until setFiles runs, and getItemCount treats that as an empty list; once set, it is a
     * read-only copy.
     */
    private List<BackupItem> files;

    private final OnFileClickListener listener;

    public FileAdapter(OnFileClickListener listener) {
        this.listener = listener;
    }

    public interface OnFileClickListener {
        void onFileClick(BackupFile clickedFile);
        void onDirectoryClick(BackupFolder clickedDir, int position);
    }

    @Override
    public void onBindViewHolder(FileHolder fileHolder, int i) {
        fileHolder.bind(files.get(i));
    }

    @Override
    public int getItemCount() {
        return files == null ? 0 : files.size();
    }

    @Override
    public long getItemId(int position) {
        // The row id comes from the entry's own id, so the same entry keeps the same row id when
        // the list is replaced.
        return files.get(position).getId().hashCode();
    }

    @Override
    public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.recyclerview_row, parent, false);
        return new FileHolder(view);
    }

    public void setFiles(List<BackupItem> files) {
        // Because of the copy, later changes to the caller's list do not show until setFiles is
        // called again; a null argument fails here in the ArrayList constructor.
        this.files = Collections.unmodifiableList(new ArrayList<>(files));
        notifyDataSetChanged();
    }

    public class FileHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private BackupItem file;
        private final TextView nameView;
        private final TextView dateView;

        public FileHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.name);
            dateView = itemView.findViewById(R.id.date);
            itemView.setOnClickListener(this);
        }

        public void bind(BackupItem item) {
            file = item;
            try
            {
                String dateTime = item.getName().replace(".vcf", "");
                String[] strings = dateTime.split(" ");

                // A name without a space, as DriveManager lists them, shows the entry's own name
                // and date. A first part with no underscore throws and falls back below.
                if (strings.length > 1)
                {
                    // For example, "backup_d1 10_15.vcf" becomes "backup_d1 10_15", which splits
                    // into "backup_d1" and "10_15". The name shows "backup_d1" and the date shows
                    // "d1 10:15".
                    String date = strings[0].split("_")[1];
                    String time = strings[1].replace("_", ":");

                    nameView.setText(strings[0]);
                    dateView.setText(date + " " + time);
                }
                else
                {
                    nameView.setText(item.getName());
                    dateView.setText(item.getDate());
                }

            }
            catch (Exception e)
            {
                // Shows the raw name and the entry's own date.
                nameView.setText(item.getName());
                dateView.setText(item.getDate());
                e.printStackTrace();
            }


            String mime = null;
            if (item instanceof BackupFolder) {
                String extension = item.getName().substring(item.getName().indexOf(".") + 1);
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            } else if (item instanceof BackupFile) {

            }


        }

        @Override
        public void onClick(View view) {
            if (file instanceof BackupFile) {
                listener.onFileClick((BackupFile) file);
            } else if (file instanceof BackupFolder) {
                // A folder tap also passes the row's current adapter position; an entry of any
                // other type ignores the tap.
                listener.onDirectoryClick((BackupFolder) file, getAdapterPosition());
            }
        }

    }

}
