/*
 * Looks up the four views of one list row once, when the holder is made, so binding a recycled row
 * only sets values on these public fields.
 */
package app.ObroVik.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ObroVik.R;

/**
 * The views of one appitem row: icon, title, summary and rating.
 */
public class AppViewHolder extends RecyclerView.ViewHolder {

    public ImageView icon;
    public TextView title;
    public TextView content;
    public RatingBar ratingBar;

    public AppViewHolder(View itemView) {
        super(itemView);
        // Each lookup gives null if the inflated layout lacks that id.
        icon = itemView.findViewById(R.id.app_icon);
        title = itemView.findViewById(R.id.app_title);
        content = itemView.findViewById(R.id.app_content);
        ratingBar = itemView.findViewById(R.id.app_rating);
    }
}
