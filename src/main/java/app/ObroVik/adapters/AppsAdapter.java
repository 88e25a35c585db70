/*
 * Binds a list of AppModel entries to rows inflated from appitem, showing each entry's icon,
 * rating, summary and title. The adapter holds the caller's list object rather than a copy, so
 * entries added to that list show up after a notify call. Tapping a row sends the user to the
 * store page for the entry's package name.
 */
package app.ObroVik.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ObroVik.model.AppModel;
import app.ObroVik.viewholders.AppViewHolder;

import com.ObroVik.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AppsAdapter extends RecyclerView.Adapter<AppViewHolder> {

    LayoutInflater inflater;
    Context context;
    ArrayList<AppModel> apps;

    public AppsAdapter(Context context, ArrayList<AppModel> apps) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.apps = apps;
    }


    // Inflate the layout when ViewHolder created
    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.appitem, parent, false);
        return new AppViewHolder(view);
    }

    // Bind data
    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {

        final AppModel app = apps.get(position);

        // Picasso loads the icon asynchronously into the row's ImageView, so a recycled holder
        // receives the image for its new position.
        Picasso.with(context).load(app.getImg_url())
                .into(holder.icon);
        holder.ratingBar.setRating(app.getRating());
        holder.content.setText(app.getContent());
        holder.title.setText(app.getTitle());

        holder.itemView.setOnClickListener(v -> {
            try {
                // The market: scheme is tried first; if no installed app handles it,
                // ActivityNotFoundException leads to the https store page instead.
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + app.getPackage_name())));
            } catch (ActivityNotFoundException anfe) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackage_name())));
            }
        });
    }

    // return total item from List
    @Override
    public int getItemCount() {
        return apps.size();
    }


}
