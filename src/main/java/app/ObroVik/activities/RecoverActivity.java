/*
 * Loads the cards once in onCreate and shows them in a vertical list; the no-contacts view shows
 * only when the list is empty. The export button hands that same list to VcardBackup.
 */
package app.ObroVik.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ObroVik.R;

import ezvcard.VCard;

import java.util.ArrayList;
import java.util.List;

import app.backup2.VcardBackup;
import app.ui.VCardAdapter;

/**
 * Lists the contacts of the latest recovery copy, which the recovery notification opens with
 * fromNotification, and exports and shares them as one .vcf file.
 */
public class RecoverActivity extends AppCompatActivity {

    private List<VCard> contacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover);

        contacts = VcardBackup.loadLastBackup(this);
        // A missing copy becomes an empty list, so the adapter and the export button never receive
        // null.
        if (contacts == null) contacts = new ArrayList<>();
        RecyclerView list = findViewById(R.id.recover_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new VCardAdapter(this, contacts, false));
        findViewById(R.id.no).setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
        findViewById(R.id.export).setOnClickListener(v -> VcardBackup.exportAndShare(this, contacts));
    }
}
