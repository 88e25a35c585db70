/*
 * Shows a list of apps loaded from a JSON catalog and increments a shared view counter stored in
 * Firebase at general/views. One Volley GET request fetches the catalog: its success handler turns
 * each entry into an AppModel in apps, attaches an AppsAdapter and hides the spinner, while its
 * error handler sets err and hides the spinner. The counter read and write run alongside the
 * request and do not depend on it. onBackPressed reads the state the request handlers leave behind
 * (apps and err) to decide whether the screen may close.
 */
package app.ObroVik.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ObroVik.adapters.AppsAdapter;
import app.ObroVik.model.AppModel;

import com.ObroVik.R;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;

import prefs.PreferenceStore;

public class MoreAppsActivity extends AppCompatActivity {

    private FirebaseDatabase mFirebaseDatabase;
    private DatabaseReference myRef;
    RecyclerView list;
    AppsAdapter appsAdapter,fba;
    ProgressBar progressBar;
    int views,add;
    long counter;
    boolean err=false;

    ArrayList<AppModel> apps=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moreapps);

        mFirebaseDatabase = FirebaseDatabase.getInstance();
        myRef = mFirebaseDatabase.getReference();


        list=findViewById(R.id.rec_view);
        progressBar=findViewById(R.id.p);
        // The spinner stays visible until one of the two request handlers hides it.
        progressBar.setVisibility(View.VISIBLE);

        RequestQueue queue = Volley.newRequestQueue(this);

        // Volley delivers both callbacks on the main thread, so the views can be updated directly.
        // The setting "apps_catalog_url" points the request elsewhere; unset, the address below is used.
        String catalogUrl = PreferenceStore.get(this, PreferenceStore.PrefKind.APP_DATA_PREF).getString("apps_catalog_url");
        // The response must be a JSON object whose "apps" array holds objects with title, summary,
        // score, icon and url fields, each read with get(...).getAs..., so every entry needs all
        // five.
        StringRequest appsRequest = new StringRequest(Request.Method.GET,catalogUrl.isEmpty() ? "https://apps-catalog.example/api/developers/Sample%20Developer/" : catalogUrl,
                response -> {
                    JsonParser parser = new JsonParser();

                    JsonObject jObject=parser.parse(response).getAsJsonObject();
                    JsonArray jArray = jObject.getAsJsonArray("apps");
                    for (JsonElement element : jArray) {
                        JsonObject appJson = element.getAsJsonObject();
                        String title=appJson.get("title").getAsString();
                        String summary=appJson.get("summary").getAsString();
                        float rating=appJson.get("score").getAsFloat();
                        String icon=appJson.get("icon").getAsString();
                        String url=appJson.get("url").getAsString();

                        File file = new File(url);
                        Log.w("app", file.getName());

                        apps.add(new AppModel(title,summary,file.getName(),icon,rating));

                    }
                    // The adapter and layout manager are attached only after every entry is
                    // parsed, so the list appears in one step.
                    appsAdapter=new AppsAdapter(this,apps);
                    list.setLayoutManager(new LinearLayoutManager(this));
                    list.setAdapter(appsAdapter);
                    progressBar.setVisibility(View.INVISIBLE);

                }, e -> {
                    err=true;
                    Log.w("error",e);
                    progressBar.setVisibility(View.INVISIBLE);
                });
        queue.add(appsRequest);
        // A single read of the counter is done per creation of this screen; no listener stays
        // registered afterwards.
        myRef.child("general").child("views").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The stored value is read once, incremented locally and then written back. A
                // missing counter counts as 0.
                Integer stored=dataSnapshot.getValue(Integer.TYPE);
                views=stored==null ? 0 : stored;
                views++;
                Log.d("read views",String.valueOf(views));
                myRef.child("general").child("views").setValue(views);
            }

            // A cancelled or failed read leaves the counter unchanged and nothing is written.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    @Override
    public void onBackPressed() {

        Log.d("counter",String.valueOf(counter));
        // Back is ignored while the request is pending and closes the screen only once at least
        // one app is loaded or the request has failed; an empty "apps" array leaves both
        // conditions false, so back keeps being ignored.
        if (apps!=null && apps.size()>0 || err)
            finish();

    }
}
