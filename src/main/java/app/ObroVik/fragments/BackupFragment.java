/*
 * Shows backup folders from a DriveManager in a RecyclerView and reacts to changes in the network.
 * onResume registers a ConnectivityReceiver whose onConnected and onDisconnected callbacks switch
 * the screen, on the UI thread, through showContent or showNoConnection. showContent calls
 * loadBackups, which clears the shared backupItems list and asks DriveManager.listBackups for the
 * folders. Its callback, onItemsLoaded, fills that list and rebuilds the adapter in setupList.
 * Tapping a folder opens a menu whose actions call back into DriveManager, and a finished delete
 * reloads the list.
 */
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

import app.backup.DriveManager;

import model.BackupFile;
import model.BackupFolder;
import model.BackupItem;

/**
 * Lists the stored backups and lets the user download, restore or delete them.
 */
public class BackupFragment extends Fragment implements ConnectivityReceiver.ConnectionListener {
    private RecyclerView recyclerView;
    private FileAdapter adapter;
    /**
     * This is the same list object that setupList gives to the adapter. loadBackups empties it and
     * onItemsLoaded appends to it, so the rows always come from this one list.
     */
    private ArrayList<BackupItem> backupItems = new ArrayList<>();
    /**
     * Created in onCreateView, which the fragment lifecycle runs before onResume uses it.
     */
    private DriveManager backupManager;
    /**
     * Its text switches between the no-files string set in showContent and the no-connection
     * string set in showNoConnection.
     */
    TextView noDataView;
    private ProgressBar progressBar;
    private CustomButton actionButton;

    /**
     * Replaced on each onResume and unregistered in onPause.
     */
    private ConnectivityReceiver connectivityReceiver;

    /**
     * Makes a new adapter on each call, so every successful load rebuilds the list view from
     * scratch.
     */
    private void setupList() {
        adapter = new FileAdapter(new FileAdapter.OnFileClickListener() {
            // Only the message is used; path, uri and success are ignored for a plain download.
            private void onDownloadResult(String path, Uri uri, String msg, boolean success) {
                Toast.makeText(getContext(), msg,
                        Toast.LENGTH_SHORT).show();
            }

            // Restore reuses the download path and then, when the download succeeded, hands the
            // downloaded path and uri to VcardBackup.openBackup.
            private void onRestoreResult(String path, Uri uri,
                                        String msg, boolean success) {
                Toast.makeText(getContext(), msg,
                        Toast.LENGTH_SHORT).show();
                if (success)
                    VcardBackup.openBackup(getActivity(), path, uri);
            }

            // Reloads whether or not the delete succeeded, so the list shows what the server holds
            // after the attempt.
            private void onDeleteResult(String msg, boolean success) {
                Toast.makeText(getContext(), msg,
                        Toast.LENGTH_SHORT).show();
                loadBackups();
            }

            // Plain file rows do nothing when tapped; only folders open the action menu.
            @Override
            public void onFileClick(BackupFile file) {
            }

            @Override
            public void onDirectoryClick(BackupFolder directory, int position) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Positions in this array fix the switch cases below. Tapping "restore" gives
                // which = 1, which runs the download with the restore callback.
                CharSequence[] items = new CharSequence[]{
                        getResources().getString(R.string.download),
                        getString(R.string.restore),
                        getString(R.string.delete)
                };
                builder.setItems(items, (dialog, which) -> {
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
                            // Deleting asks for a second confirmation. Only "yes" calls
                            // deleteBackup, and "no" cancels the dialog.
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                            // The dialog will not disappear when the user taps the screen.
                            builder1.setMessage(R.string.deletefile).setCancelable(false).setPositiveButton(R.string.yes, (dialog1, which1) -> backupManager.deleteBackup(directory, (msg, success) ->
                                    onDeleteResult(msg, success))).setNegativeButton(R.string.no, (dialog12, which12) -> dialog12.cancel());
                            AlertDialog alert = builder1.create();
                            alert.setTitle(R.string.alert);
                            alert.show();
                            break;
                    }
                });
                // A null listener means Cancel only closes the menu.
                builder.setNegativeButton(R.string.cancel, null);
                builder.setTitle(R.string.select);
                builder.show();
            }
        });
        // Passes backupItems itself, so later appends made by onItemsLoaded go into the adapter's
        // own list.
        adapter.setFiles(backupItems);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * On failure only a toast is shown; the list and the empty view are left as they were. A null
     * list and an empty list both show the empty view; an empty list also empties the rows, so the
     * last deleted backup leaves none behind. Items are appended to backupItems, which loadBackups
     * clears before each request.
     */
    private void onItemsLoaded(@Nullable List items, boolean success, String message) {
        // The spinner is hidden before the success check, so it also goes away on failure.
        progressBar.setVisibility(View.GONE);
        if (!success) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            return;
        }
        if (items != null) {
            // With three folders, all three are appended, the adapter is rebuilt with them and the
            // empty view is hidden.
            if (items.size() > 0) {
                backupItems.addAll(items);
                setupList();
                noDataView.setVisibility(View.GONE);
            } else {
                setupList();
                noDataView.setVisibility(View.VISIBLE);
            }
        } else {
            // With a null list, setupList is not called, so any previous adapter stays attached.
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    private void showContent() {
        recyclerView.setVisibility(View.VISIBLE);
        // Puts the "no files" text back in place of the "no connection" text set while offline.
        noDataView.setText(getString(R.string.notf));
        noDataView.setVisibility(View.INVISIBLE);
        // The adapter is null until the first load finishes. Since loadBackups answers
        // asynchronously, this check uses the rows from before the reload.
        if (adapter == null || adapter.getItemCount() == 0) {
            noDataView.setVisibility(View.VISIBLE);
        }
        loadBackups();
    }

    private void showNoConnection() {
        // The sign-in button is hidden as well, because signing in cannot proceed offline.
        recyclerView.setVisibility(View.INVISIBLE);
        noDataView.setText(getString(R.string.no_connection));
        noDataView.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing while getContext() or getActivity() returns null. When signed out, it shows the
     * sign-in button and sends no request. When signed in, the spinner stays until onItemsLoaded
     * hides it.
     */
    private void loadBackups() {
        try {
            if (getContext() == null || getActivity() == null) {
                return;
            }
            // Cleared before each request so that a reload does not append a second copy of the
            // same folders.
            backupItems.clear();
            if (!backupManager.isSignedIn(getActivity())) {
                actionButton.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.GONE);
                backupManager.listBackups(getActivity(), (items,
                                 success) -> {
                    // Every failure is reported with the same generic unknown_error text, whatever
                    // the cause.
                    onItemsLoaded(items, success, getString(R.string.unknown_error));
                });
            }
        } catch (Exception e) {
            // Exceptions are only printed, so the screen keeps its current state.
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void showContentOnUiThread() {
        // Posts the work to the activity's UI thread because showContent changes views.
        getActivity().runOnUiThread(() -> {
            showContent();
        });
    }

    public void showNoConnectionOnUiThread() {
        getActivity().runOnUiThread(() -> {
            showNoConnection();
        });
    }

    @Override
    public void onConnected() {
        showContentOnUiThread();
    }

    @Override
    public void onDisconnected() {
        showNoConnectionOnUiThread();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = layoutInflater.inflate(R.layout.tab_fragment_1, container, false);
        recyclerView = view.findViewById(R.id.rvAnimals);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL));
        noDataView = view.findViewById(R.id.no);
        progressBar = view.findViewById(R.id.progressBar);
        actionButton = view.findViewById(R.id.actionBtn);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in starts only when the user is not already signed in, so repeated taps
                // after signing in do nothing.
                if (!backupManager.isSignedIn(getActivity()))
                    backupManager.startSignIn();
            }
        });
        backupManager = new DriveManager(getActivity());
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Kept in a try block because unregisterReceiver throws when the receiver was never
            // registered, for example when registration in onResume failed.
            getActivity().unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, before the receiver is registered.
        backupManager.resumePendingUpload();
        try {
            // Each call registers a new receiver and keeps only the latest one in
            // connectivityReceiver, which onPause unregisters.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            connectivityReceiver = new ConnectivityReceiver();
            connectivityReceiver.setConnectionListener(this);
            getActivity().registerReceiver(connectivityReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
