/*
 * Lists the files at the root of a Dropbox account and lets the user download, download-and-open,
 * or delete each one. On start it saves any new OAuth token to private preferences, then either
 * shows a log-in button or lists the root folder with an async task whose callback builds the
 * adapter and the per-file action dialog. Downloads first pass a permission check keyed by
 * FileAction, whose ordinal doubles as the permission request code, and the chosen file waits in
 * mSelectedFile until the grant arrives. On Android 11 and later a finished download is also
 * copied to a folder the user picks, and a connectivity receiver registered from onResume to
 * onPause switches the list and messages.
 */
package app.ObroVik.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ObroVik.adapters.DropboxFilesAdapter;
import app.ObroVik.async.dropbox.DeleteFileTask;
import app.ObroVik.async.dropbox.DownloadFileTask;
import app.ObroVik.async.dropbox.DropboxClient;
import app.ObroVik.async.dropbox.DropboxListFilesTask;
import app.ObroVik.receivers.ConnectivityReceiver;
import app.ObroVik.utils.AppUtils;
import app.ObroVik.utils.StorageManager;
import app.ObroVik.views.CustomButton;

import com.ObroVik.R;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the receiver's ConnectionListener, so network changes arrive through
 * onConnected and onDisconnected.
 */
public class DropboxFragment extends Fragment implements ConnectivityReceiver.ConnectionListener {
TextView noDataView;
RecyclerView mRecyclerView;
/**
 * Holds the current listing; adapter positions index into it, so the delete callback removes by
 * the clicked position and hands the same list back to the adapter.
 */
List<Metadata> files;
ProgressBar progressBar;
/**
 * Shared by the delete flow; the task callbacks hide it before touching the list or showing an
 * error.
 */
ProgressDialog mDialog;
DropboxFilesAdapter adapter;
private ConnectivityReceiver connectivityReceiver;
private CustomButton button;
private boolean loggedInToDropbox = false;

    /**
     * Actions that may need runtime permissions, each carrying the permissions it requires; DELETE
     * carries none.
     */
    enum FileAction {
        DOWNLOAD(Manifest.permission.WRITE_EXTERNAL_STORAGE),
        DELETE,
        DOWNLOAD_RESTORE(Manifest.permission.WRITE_EXTERNAL_STORAGE),
        UPLOAD(Manifest.permission.READ_EXTERNAL_STORAGE);

        /**
         * Cached once because values() builds a new array on every call, and fromCode runs on each
         * permission result.
         */
        private static final FileAction[] values = values();

        /**
         * Reverses getCode; for example code 2 gives DOWNLOAD_RESTORE, while -1 or 4 throws
         * instead of indexing out of range.
         */
        public static FileAction fromCode(int code) {
            if (code < 0 || code >= values.length) {
                throw new IllegalArgumentException("Invalid FileAction code: " + code);
            }
            return values[code];
        }

        /**
         * Empty for DELETE, since its constructor call passes no varargs.
         */
        private final String[] permissions;

        FileAction(String... permissions) {
            this.permissions = permissions;
        }

        /**
         * The ordinal is the request code, so reordering the constants changes which action a
         * returning permission result maps to.
         */
        public int getCode() {
            return ordinal();
        }
        public String[] getPermissions() {
            return permissions;
        }
    }
    /**
     * Set before the permission check because the grant may come back later in
     * onRequestPermissionsResult, and performAction reads the file from here.
     */
    FileMetadata mSelectedFile;
    /**
     * Runs each time the fragment starts, so the listing and log-in state are rebuilt after
     * returning from the Dropbox sign-in screen; any exception is caught and only printed.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            files=new ArrayList<>();
            progressBar.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.VISIBLE);
            DropboxClient.init(getActivity());
            // Called before the preference read so a token just returned by the sign-in flow is
            // stored first and picked up on this same pass.
            getAccessToken();
            SharedPreferences sharedPref = getActivity().getSharedPreferences("access", Context.MODE_PRIVATE);
            String accessToken = sharedPref.getString("ACCESS_KEY", "");
            // The empty-string default means no token was ever saved, so the spinner stops and the
            // log-in button is offered instead of a listing.
            if (accessToken.equals("")){
                progressBar.setVisibility(View.INVISIBLE);
                loggedInToDropbox =false;
                button.setVisibility(View.VISIBLE);
                button.setText(getString(R.string.log_in));
                button.setOnClickListener(view -> Auth.startOAuth2Authentication(getActivity(), "YOUR_DROPBOX_APP_KEY"));

            } else {
                button.setVisibility(View.INVISIBLE);
                // The empty path passed to execute asks the Dropbox API for the root folder.
                new DropboxListFilesTask(DropboxClient.getClient(accessToken), new DropboxListFilesTask.Callback()
                {
                    @Override
                    public void onDataLoaded(@NonNull ListFolderResult result) {
                        noDataView.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        adapter = new DropboxFilesAdapter(new DropboxFilesAdapter.Callback() {
                            @Override
                            public void onFolderClicked(FolderMetadata folder) {    }
                            @Override
                            public void onFileClicked(FileMetadata file, int position) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                // The order of these entries fixes the meaning of which below: 0
                                // downloads, 1 downloads and opens, 2 deletes after a
                                // confirmation.
                                CharSequence[] items = {getResources().getString(R.string.download),getString(R.string.restore),getString(R.string.delete)};
                                builder.setItems(items, (dialog, which) -> {
                                    switch (which) {
                                        case 0: {
                                            mSelectedFile=file;
                                            performWithPermissions(FileAction.DOWNLOAD);
                                            break;
                                        }
                                        case 1: {
                                            mSelectedFile=file;
                                            performWithPermissions(FileAction.DOWNLOAD_RESTORE);
                                            break;
                                        }
                                        case 2: {
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                            alertDialogBuilder.setMessage(R.string.deletefile)
                                                    .setCancelable(false)
                                                    .setPositiveButton(R.string.yes,
                                                            (dialog1, id) -> {
                                                                // The progress dialog is created per deletion and
                                                                // stored in the shared field so the callback can
                                                                // hide it.
                                                                mDialog=new ProgressDialog(getActivity());
                                                                mDialog.setIndeterminate(true);
                                                                mDialog.setMessage(getString(R.string.deleting));
                                                                mDialog.show();
                                                                new DeleteFileTask(getActivity(), DropboxClient.getClient(accessToken), new DeleteFileTask.Callback() {
                                                                    @Override
                                                                    public void onDeleteComplete(boolean deleted) {
                                                                        if (mDialog != null) {
                                                                            mDialog.hide();
                                                                        }
                                                                        // Removes the entry at the position captured when
                                                                        // the file was clicked, then reloads the adapter;
                                                                        // once the last entry is gone the empty message
                                                                        // returns.
                                                                        files.remove(position);
                                                                        adapter.setFiles(files);
                                                                        if (files.size()==0){
                                                                            progressBar.setVisibility(View.INVISIBLE);
                                                                            noDataView.setVisibility(View.VISIBLE);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onError(Exception e) {
                                                                        if (mDialog != null) {
                                                                            mDialog.hide();
                                                                        }
                                                                    Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_SHORT).show();

                                                                    }
                                                                }).execute(file);
                                                            })
                                                    .setNegativeButton(android.R.string.cancel,
                                                            (dialog12, id) -> dialog12.cancel());
                                            AlertDialog alertDialog = alertDialogBuilder.create();
                                            alertDialog.setTitle(R.string.alert);
                                            alertDialog.show();
                                            break;
                                        }
                                    }
                                });
                                builder.setNegativeButton(R.string.cancel,null);
                                builder.setTitle(R.string.select);
                                builder.show();
                            }
                        });
                        // The adapter is filled before the empty check, but it is attached to the
                        // RecyclerView only when there is at least one entry.
                        files = result.getEntries();
                        adapter.setFiles(files);
                        if (result.getEntries().size()>0){
                            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                            mRecyclerView.setAdapter(adapter);
                        }else{
                            progressBar.setVisibility(View.INVISIBLE);
                            noDataView.setVisibility(View.VISIBLE);
                        }
                    }
                    @Override
                    public void onError(Exception e) {
                        noDataView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        Log.w("Error", "Failed to list folder.", e);
                    Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                }).execute("");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The receiver is created and registered on every resume and unregistered in onPause, keeping
     * the two calls paired for each visible period.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            connectivityReceiver = new ConnectivityReceiver();
            connectivityReceiver.setConnectionListener(this);
            getActivity().registerReceiver(connectivityReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Exceptions are caught so a receiver that was never registered does not crash the pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            getActivity().unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
    }
    /**
     * A null token means no new sign-in result, so the stored preference is left untouched and an
     * earlier login stays in effect.
     */
    public void getAccessToken() {
        String accessToken = Auth.getOAuth2Token();
        if (accessToken != null) {
            loggedInToDropbox = true;
            SharedPreferences pref = getActivity().getSharedPreferences("access", Context.MODE_PRIVATE);
            pref.edit().putString("ACCESS_KEY", accessToken).apply();
        } else {
            loggedInToDropbox =false;
        }
    }
    /**
     * Only looks up and keeps the views; the data is loaded later in onStart, which relies on
     * these fields being set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.tab_fragment_1, container, false);
        mRecyclerView = view.findViewById(R.id.rvAnimals);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        noDataView = view.findViewById(R.id.no);
        progressBar = view.findViewById(R.id.progressBar);
        button = view.findViewById(R.id.actionBtn);
        return view;
    }

    /**
     * Checks the permissions needed for the given file action and either
     * performs the action if they have already been granted, or requests
     * them, showing an explanation dialog first when needed.
     *
     * @param action file action to perform.
     */
    final void performWithPermissions(final FileAction action) {
        if (hasPermissionsForAction(action)) {
            performAction(action);
            return;
        }

        // When a rationale is due, the request is deferred until the user presses OK; Cancel drops
        // the action without asking.
        if (shouldDisplayRationaleForAction(action)) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.allow_perm))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissionsForAction(action);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show();
        } else {
            requestPermissionsForAction(action);
        }
    }
    /**
     * Returns false at the first denied permission; with an empty list, as for DELETE, the loop
     * never runs and the result is true.
     */
    private boolean hasPermissionsForAction(FileAction action) {
        for (String permission : action.getPermissions()) {
            int result = ContextCompat.checkSelfPermission(getActivity(), permission);
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true as soon as any permission reports that no rationale is needed, and false for an
     * empty list or when every permission asks for one.
     */
    private boolean shouldDisplayRationaleForAction(FileAction action) {
        for (String permission : action.getPermissions()) {
            boolean should = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
            if (!should) {
                return true;
            }
        }
        return false;
    }
    /**
     * Passing the ordinal as request code lets onRequestPermissionsResult recover the action from
     * the code alone.
     */
    private void requestPermissionsForAction(FileAction action) {
        ActivityCompat.requestPermissions(getActivity(), action.getPermissions(), action.getCode());
    }

    /** The activity hands the grant result on here; a granted action runs at once. */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The bound check skips request codes that are not FileAction ordinals, and permissions
        // are checked again rather than read from grantResults, so the action runs only when every
        // required permission is now held.
        if (requestCode < FileAction.values.length && hasPermissionsForAction(FileAction.fromCode(requestCode))) {
            performAction(FileAction.fromCode(requestCode));
        }
    }

    @Override
    public void onConnected() {
        showConnected();
    }

    @Override
    public void onDisconnected() {
        showDisconnected();
    }
    /**
     * Posts its work to the UI thread because it is reached from the connectivity callback and
     * touches views.
     */
    public void showConnected() {
        getActivity().runOnUiThread(() -> {
            mRecyclerView.setVisibility(View.VISIBLE);
            noDataView.setText(getString(R.string.notf));
            noDataView.setVisibility(View.INVISIBLE);
            // The empty message stays visible when nothing has been loaded yet or the adapter
            // holds no rows.
            if (adapter==null||adapter.getItemCount()==0){
                noDataView.setVisibility(View.VISIBLE);
            }
            SharedPreferences sharedPref = getActivity().getSharedPreferences("access", Context.MODE_PRIVATE);
            String accessToken = sharedPref.getString("ACCESS_KEY", "");
            // Repeats the log-in fallback from onStart, so regaining a connection without a saved
            // token brings back the log-in button.
            if (accessToken.equals("")){
                progressBar.setVisibility(View.INVISIBLE);
                loggedInToDropbox =false;
                button.setVisibility(View.VISIBLE);
                button.setText(getString(R.string.log_in));
                button.setOnClickListener(view -> Auth.startOAuth2Authentication(getActivity(), "YOUR_DROPBOX_APP_KEY"));

            }
        });
    }
    /**
     * Hides the list and the log-in button and reuses the empty-data view to show the
     * no-connection text.
     */
    public void showDisconnected() {
        getActivity().runOnUiThread(() -> {
            mRecyclerView.setVisibility(View.INVISIBLE);
            noDataView.setText(getString(R.string.no_connection));
            noDataView.setVisibility(View.VISIBLE);
            button.setVisibility(View.INVISIBLE);
        });
    }
    /**
     * Same download as downloadFile, but the result is opened at once in a viewer as a vCard
     * rather than only announced.
     */
    private void downloadFileAndRestore(final FileMetadata metadata) {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.downloading));
        dialog.show();

        SharedPreferences sharedPref = getActivity().getSharedPreferences("access", Context.MODE_PRIVATE);
        String accessToken = sharedPref.getString("ACCESS_KEY", "");
        DbxClientV2 client = DropboxClient.getClient(accessToken);
        new DownloadFileTask(getActivity(), client, new DownloadFileTask.Callback() {
            @Override
            public void onDownloadComplete(File result) {
                dialog.dismiss();
                if (result != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // FileProvider builds a content URI from this authority, and the read grant
                    // flag lets the receiving app open it.
                    i.setDataAndType(FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".com.ultimatesoft-il.com.share", result), "text/x-vcard");
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(i);
                    // alert user to pick folder to download file
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Remembered for onActivityResult, which copies this file once the user
                        // has picked a target folder.
                        mFile = new File(result.getAbsolutePath());
                        StorageManager.userPickDownloadFolder(DropboxFragment.this, result.getAbsolutePath());
                    }
                }
            }
            @Override
            public void onError(Exception e) {
                dialog.dismiss();
                Log.e("err", "Failed to download file.", e);
                Toast.makeText(getContext(),"An error has occurred", Toast.LENGTH_SHORT).show();
            }
        }).execute(metadata);
    }

    /**
     * Acts only on a successful folder pick for the download request; the chosen folder URI from
     * resultData is the copy target for the remembered file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == StorageManager.REQUEST_PICK_DOWNLOAD) {
                // copy the downloaded file to a user selected folder
                if (mFile != null) {
                    StorageManager.copyFileToUserSelectedPath(getContext(), resultData.getData(), mFile);
                }
            }
        }
    }

    /**
     * Shows a non-cancelable spinner, builds a client from the stored token and runs the download
     * task; the spinner is dismissed on both success and error.
     */
    private void downloadFile(final FileMetadata metadata) {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.downloading));
        dialog.show();

        SharedPreferences sharedPref = getActivity().getSharedPreferences("access", Context.MODE_PRIVATE);
        String accessToken = sharedPref.getString("ACCESS_KEY", "");
        DbxClientV2 client = DropboxClient.getClient(accessToken);
        new DownloadFileTask(getActivity(), client, new DownloadFileTask.Callback() {
            @Override
            public void onDownloadComplete(File result) {
                dialog.dismiss();
                if (result != null) {
                    // The success text is followed directly by the saved file path.
                    AppUtils.showSnackBar(getActivity(),String.format(getString(R.string.success_download)+"%s",result.getPath()));

                    // alert user to pick folder to download file
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // On Android 11 and later the user is also asked for a folder, and the
                        // file is kept here until onActivityResult copies it.
                        mFile = new File(result.getAbsolutePath());
                        StorageManager.userPickDownloadFolder(DropboxFragment.this, result.getAbsolutePath());
                    }
                }
            }


            @Override
            public void onError(Exception e) {
                dialog.dismiss();
                Log.e("err", "Failed to download file.", e);
                Toast.makeText(getContext(),"An error has occurred", Toast.LENGTH_SHORT).show();
            }
        }).execute(metadata);
    }

    /**
     * Shared by both download paths and read in onActivityResult; it stays null until an Android
     * 11 or later download completes.
     */
    private File mFile = null;

    /**
     * Reached only after the required permissions are held; DELETE is not handled here and falls
     * through to the logged default, since deletion runs straight from its confirmation dialog.
     */
    private void performAction(FileAction action) {
        switch (action) {
            case DOWNLOAD: {
                // The null guard covers a permission result arriving when no file has been chosen,
                // which only logs an error.
                if (mSelectedFile != null) {
                    downloadFile(mSelectedFile);
                } else {
                    Log.e("err", "No file selected to download.");
                }
                break;
            }
            case DOWNLOAD_RESTORE: {
                if (mSelectedFile != null) {
                    downloadFileAndRestore(mSelectedFile);
                } else {
                    Log.e("err", "No file selected to download.");
                }
                break;
            }
            case UPLOAD: {

                break;
            }
            default:
                Log.e("rr", "Can't perform unhandled file action: " + action);
                break;
        }
    }



}
