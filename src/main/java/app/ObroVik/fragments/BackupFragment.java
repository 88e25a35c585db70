package app.ObroVik.fragments;

import android.app.AlertDialog;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ObroVik.receivers.ConnectivityReceiver;
import app.ObroVik.views.CustomButton;

import app.backup2.VcardBackup;
import app.ui.FileAdapter;

import com.ObroVik.R;

import java.util.ArrayList;
import java.util.List;

import backup.BackupManager;

import model.BackupFile;
import model.BackupFolder;
import model.BackupItem;

/**
 * Lists the stored backups and lets the user download, restore or delete them.
 */
public class BackupFragment extends Fragment implements ConnectivityReceiver.ConnectionListener {
    private RecyclerView recyclerView;
    private FileAdapter adapter;
    private ArrayList<BackupItem> backupItems = new ArrayList<>();
    private BackupManager backupManager;
    TextView noDataView;
    private ProgressBar progressBar;
    private CustomButton actionButton;

    private ConnectivityReceiver connectivityReceiver;

    /**
     * Builds a new adapter on every call, bound to backupItems itself, so the list shows whatever
     * backupItems holds after the latest load. Every dialog choice acts on the folder that was
     * clicked.
     */
    private void setupList() {
        adapter = new FileAdapter(new FileAdapter.OnFileClickListener() {
            private void onDownloadResult(String path, Uri uri, String msg, boolean success) {
                Toast.makeText(y(), msg,
                        Toast.LENGTH_SHORT).show();
            }

            // Restore reuses the download path and then hands the downloaded path and uri to
            // VcardBackup.openBackup.
            private void onRestoreResult(String path, Uri uri,
                                        String msg, boolean success) {
                Toast.makeText(y(), msg,
                        Toast.LENGTH_SHORT).show();
                VcardBackup.openBackup(s(), path, uri);
            }

            // Reloads the whole list after any delete result, so the rows match what the manager
            // lists afterwards.
            private void onDeleteResult(String msg, boolean success) {
                Toast.makeText(y(), msg,
                        Toast.LENGTH_SHORT).show();
                loadBackups();
            }

            @Override
            public void onFileClick(BackupFile file) {
            }

            @Override
            public void onDirectoryClick(BackupFolder directory, int position) {
                AlertDialog.Builder builder = new AlertDialog.Builder(s());
                CharSequence[] items = new CharSequence[]{
                        getResources().getString(R.string.download),
                        F0(R.string.restore),
                        F0(R.string.delete)
                };
                builder.setItems(items, (dialog, which) -> {
                    // The cases follow the order of items above: 0 is download, 1 is restore and 2
                    // is delete. Reordering the array means reordering these cases.
                    switch (which) {
                        case 0:
                            backupManager.downloadBackup(directory, (path, uri, msg, success) -> {
                                onDownloadResult(path, uri, msg, success);
                            });
                            break;
                        case 1:
                            backupManager.downloadBackup(directory, (path, uri,
                                                        msg, success) -> onRestoreResult(path, uri, msg, success));
                            break;
                        case 2:
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(s());
                            // The dialog will not disappear when the user taps the screen.
                            builder1.setMessage(R.string.deletefile).setCancelable(false).setPositiveButton(R.string.yes, (dialog1, which1) -> backupManager.deleteBackup(directory, (msg, success) ->
                                    onDeleteResult(msg, success))).setNegativeButton(R.string.no, (dialog12, which12) -> dialog12.cancel());
                            AlertDialog alert = builder1.create();
                            alert.setTitle(R.string.alert);
                            alert.show();
                            break;
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.setTitle(R.string.select);
                builder.show();
            }
        });
        adapter.setFiles(backupItems);

        recyclerView.setLayoutManager(new LinearLayoutManager(s()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * On failure only a toast is shown; the list and the empty view are left as they were. A null
     * list and an empty list both show the empty view. Items are appended to backupItems, which
     * loadBackups clears before each request.
     */
    private void onItemsLoaded(@Nullable List items, boolean success, String message) {
        progressBar.setVisibility(View.GONE);
        if (!success) {
            Toast.makeText(y(), message, Toast.LENGTH_SHORT).show();
            return;
        }
        if (items != null) {
            if (items.size() > 0) {
                backupItems.addAll(items);
                setupList();
                noDataView.setVisibility(View.GONE);
            } else {
                noDataView.setVisibility(View.VISIBLE);
            }
        } else {
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    private void showContent() {
        recyclerView.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.INVISIBLE);
        // The empty view stays visible until a load yields items, because only onItemsLoaded hides
        // it.
        if (adapter == null || adapter.getItemCount() == 0) {
            noDataView.setVisibility(View.VISIBLE);
        }
        loadBackups();
    }

    private void showNoConnection() {
        recyclerView.setVisibility(View.INVISIBLE);
        noDataView.setText(F0(R.string.no_connection));
        actionButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing while y() or s() returns null. When signed out, it shows the sign-in button and
     * sends no request. When signed in, the spinner stays until onItemsLoaded hides it.
     */
    private void loadBackups() {
        try {
            if (y() == null || s() == null) {
                return;
            }
            // Cleared before listing, so the result replaces the earlier entries instead of adding
            // to them.
            backupItems.clear();
            if (!backupManager.isSignedIn()) {
                actionButton.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.GONE);
                backupManager.listBackups((items,
                                 success, message) -> {
                    onItemsLoaded(items, success, message);
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Routes the view update through runOnUiThread, so the connection listener callbacks can call
     * it.
     */
    public void showContentOnUiThread() {
        s().runOnUiThread(() -> {
            showContent();
        });
    }

    public void showNoConnectionOnUiThread() {
        s().runOnUiThread(() -> {
            showNoConnection();
        });
    }

    @Override
    public void onConnectionAvailable() {
        showContentOnUiThread();
    }

    @Override
    public void onConnectionLost() {
        showNoConnectionOnUiThread();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.tab_fragment_1, container, false);
        recyclerView = view.findViewById(R.id.rvAnimals);
        recyclerView.addItemDecoration(new DividerItemDecoration(s(),
                DividerItemDecoration.VERTICAL));
        noDataView = view.findViewById(R.id.no);
        progressBar = view.findViewById(R.id.progressBar);
        actionButton = view.findViewById(R.id.actionBtn);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!backupManager.isSignedIn())
                    backupManager.signIn();
            }
        });
        // backupManager is assigned only here. loadBackups and the button handler therefore depend
        // on this method having run first.
        backupManager = new BackupManager(s());
        return view;
    }

    @Override
    public void s1() {
        super.s1();
        try {
            // Kept in a try block because unregisterReceiver throws when the receiver was never
            // registered, for example when registration in x1 failed.
            s().unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void x1() {
        super.x1();
        backupManager.refresh();
        try {
            // Each call registers a new receiver and keeps only the latest one in
            // connectivityReceiver, which s1 unregisters.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            connectivityReceiver = new ConnectivityReceiver();
            connectivityReceiver.setListener(this);
            s().registerReceiver(connectivityReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
