/*
 * Runs MoreAppsActivity against a local HTTP server that serves a two-app JSON catalog from a
 * temporary folder. The catalog URL is written into the app preferences before each screen is
 * built. The Firebase node general/views is seeded with 5 before each test and read back
 * afterwards, to check that opening the screen adds one. loadedList waits for the background load
 * to attach an adapter and lays the list out so row views exist, while storedViews reads the
 * counter through a single-value listener.
 */
package app.ObroVik.activities;

import static app.ObroVik.activities.BackupActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ObroVik.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import prefs.PreferenceStore;
import standin.CatalogServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CatalogServerStandIn server;
    private String base;
    /**
     * Database path shared by the setup, the screen under test and storedViews; every test starts
     * from the value written in startServer.
     */
    private final DatabaseReference views = FirebaseDatabase.getInstance().getReference().child("general").child("views");

    @Before
    public void startServer() throws Exception {
        server = new CatalogServerStandIn(folder.getRoot());
        // server.start() returns the port it bound; the base URL ends with a slash, so catalog
        // file names are appended directly.
        base = "http://127.0.0.1:" + server.start() + "/";
        // Both apps share one icon URL on the same server, so icon loading also stays local.
        String icon = base + "icon.png";
        // Only catalog.json is written into the server's folder; any other name, such as
        // missing.json, has no file behind it, which the error test relies on.
        Files.write(new File(folder.getRoot(), "catalog.json").toPath(), ("{\"apps\":["
                + "{\"title\":\"Notes\",\"summary\":\"Write notes\",\"score\":4.5,\"icon\":\"" + icon
                + "\",\"url\":\"https://store.example/apps/com.example.notes\"},"
                + "{\"title\":\"Timer\",\"summary\":\"Count down\",\"score\":3.0,\"icon\":\"" + icon
                + "\",\"url\":\"https://store.example/apps/com.example.timer\"}]}").getBytes());
        // Seeds the counter with 5, so one recorded view reads back as 6.
        views.setValue(5);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Writes the catalog URL before building the screen, so the activity loads from base plus the
     * given file name.
     */
    private MoreAppsActivity open(String catalog) {
        PreferenceStore.get(RuntimeEnvironment.getApplication(), PreferenceStore.PrefKind.APP_DATA_PREF)
                .putString("apps_catalog_url", base + catalog);
        return Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
    }

    private static RecyclerView loadedList(MoreAppsActivity activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.rec_view);
        // The adapter is attached only after the catalog arrives from a background load, so the
        // wait polls until one is set.
        waitFor(() -> list.getAdapter() != null);
        // Measuring and laying out at a fixed 1080 by 1920 makes the RecyclerView bind its rows;
        // without it findViewHolderForAdapterPosition finds no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private int storedViews() {
        // A one-element array lets the anonymous listener write the result; -1 is returned if no
        // data arrives before the read.
        int[] value = {-1};
        views.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue(Integer.TYPE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // Idling the main looper lets queued listener callbacks run before value[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    @Test
    public void listsTheCatalogsAppsAndCountsTheView() throws Exception {
        MoreAppsActivity activity = open("catalog.json");
        RecyclerView list = loadedList(activity);

        assertEquals(2, list.getAdapter().getItemCount());
        // Expected title, summary and score for each row, in catalog order; the score is parsed to
        // a float and compared with the RatingBar within 0.01.
        String[][] rows = {{"Notes", "Write notes", "4.5"}, {"Timer", "Count down", "3.0"}};
        for (int i = 0; i < rows.length; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.app_title)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.app_content)).getText().toString());
            assertEquals(Float.parseFloat(rows[i][2]), ((RatingBar) row.findViewById(R.id.app_rating)).getRating(), 0.01f);
        }
        // The progress view is hidden once the list is shown.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.p).getVisibility());
        // The 5 seeded in startServer plus this one view.
        assertEquals(6, storedViews());
    }

    @Test
    public void firstViewOnAFreshDatabaseStoresOne() throws Exception {
        // Clearing the node gives a counter that has never been written, so the first view must
        // store 1 instead of adding to a value.
        views.setValue(null);
        loadedList(open("catalog.json"));
        assertEquals(1, storedViews());
    }

    @Test
    public void tapOpensTheStoreAppOrElseTheWebStore() throws Exception {
        MoreAppsActivity activity = open("catalog.json");
        RecyclerView list = loadedList(activity);
        // With activity checking on, starting an intent that no registered resolve info matches
        // throws, which lets the screen detect that no store app takes the link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "store.viewer";
        handler.activityInfo.name = "store.viewer.View";
        // Only the market link of the first app and the web link of the second app are registered
        // as resolvable.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.notes"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, handler);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.timer"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, handler);

        // Row 0 (Notes) has a resolvable market link, so that link is the one started.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // No store app takes market://details?id=com.example.timer.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The second tap falls back to the web store page built from the same package id.
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void catalogErrorHidesProgressAndLetsBackFinish() throws Exception {
        // No file of that name was written, so the catalog load fails.
        MoreAppsActivity activity = open("missing.json");
        View progress = activity.findViewById(R.id.p);
        // The hidden progress view marks that the failed load has been handled; back is pressed
        // only after that.
        waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
