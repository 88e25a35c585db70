/*
 * Lists vCard backups kept in a Google Drive folder named "My contacts backup" and lets the user
 * download, restore or delete each one. onStart calls LoadOrLogIn, which takes one of two paths.
 * With no signed-in account it shows a log-in button that starts Google sign-in. Otherwise it
 * builds a DriveClient, finds the folder, lists its files and turns each name into a VcfFile row
 * for the RecyclerView. The row click handlers share the files list, adapter, mDialog and
 * mDriveServiceHelper, and mFile carries a downloaded file to onActivityResult, where it is copied
 * to a folder the user picks. A ConnectivityReceiver, registered in onResume and unregistered in
 * onPause, switches the view between offline and online states.
 */
package app.ObroVik.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ObroVik.adapters.DriveFileAdapter;
import app.ObroVik.model.VcfFile;
import app.ObroVik.receivers.ConnectivityReceiver;
import app.ObroVik.utils.AppUtils;
import app.ObroVik.utils.StorageManager;
import app.ObroVik.views.CustomButton;

import com.ObroVik.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

import drive.DriveClient;

public class GdriveFragment extends Fragment implements ConnectivityReceiver.ConnectionListener {

    /**
     * Rows backing the adapter. LoadOrLogIn clears and refills it, and click positions index
     * straight into it.
     */
    private ArrayList<VcfFile> files = new ArrayList<>();
    /**
     * Holds the last file downloaded on Android 11 and later until onActivityResult copies it to
     * the chosen folder. Before any such download it stays null and no copy is made.
     */
    private File mFile = null;
    DriveFileAdapter adapter;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Rebuilt on each LoadOrLogIn that has an account; the click handlers use whichever instance
     * the field holds when they run.
     */
    private DriveClient mDriveServiceHelper;
    /**
     * One progress dialog shared by the download, restore and delete actions; each action sets its
     * message before showing it.
     */
    private ProgressDialog mDialog;
    RecyclerView mRecyclerView;
    TextView noDataView;
    ProgressBar progressBar;
    private CustomButton customButton;
    private GoogleSignInClient mGoogleSignInClient;


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
    /**
     * Asks for the Drive file scope and the email on top of default sign-in, so the account can be
     * handed to DriveClient.createService.
     */
    private GoogleSignInClient buildGoogleSignInClient() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Drive.SCOPE_FILE)
                        .requestEmail()
                        .build();
        return GoogleSignIn.getClient(getActivity(), signInOptions);
    }
    private void signIn() {
        mGoogleSignInClient = buildGoogleSignInClient();
        // The sign-in result returns with request code 34, which onActivityResult does not act on.
        // The account is read through getLastSignedInAccount the next time LoadOrLogIn runs.
        startActivityForResult(mGoogleSignInClient.getSignInIntent(),34);
    }
    @Override
    public void onStart() {
        super.onStart();
        // Each start of the fragment reloads the listing from Drive; any exception is only
        // printed.
        try {
            LoadOrLogIn(getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        try {
            // CONNECTIVITY_ACTION broadcasts reach onConnected and onDisconnected through the
            // listener set below.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // A new receiver is made on each resume, and the field keeps it so onPause unregisters
            // the same instance.
            this.connectivityReceiver =  new ConnectivityReceiver();

            connectivityReceiver.setConnectionListener(this);
            getActivity().registerReceiver((connectivityReceiver), intentFilter);

        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        try {
            // Pairs with the registration in onResume. An exception, for example when registration
            // never happened, is only printed.
            getActivity().unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Same layout as LocalFragment. The layout manager and adapter are attached later, and
        // only when the Drive listing yields rows.
        View view=inflater.inflate(R.layout.tab_fragment_1, container, false);
        progressBar=view.findViewById(R.id.progressBar);
        mRecyclerView= view.findViewById(R.id.rvAnimals);
        DividerItemDecoration dividerItemDecoration
                = new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        noDataView=view.findViewById(R.id.no);
        customButton=view.findViewById(R.id.actionBtn);
        return  view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the folder-pick result started by the download action is handled. It copies mFile
        // to the picked location when a file is held.
        if (resultCode == Activity.RESULT_OK && requestCode == StorageManager.REQUEST_PICK_DOWNLOAD) {
            if (mFile != null)
                StorageManager.copyFileToUserSelectedPath(getContext(), data.getData(), mFile);
        }

    }

    /**
     * Resets the list, then either offers sign-in or loads backups in two chained async steps:
     * searchFolders by name, then listFiles on the first match. The inner listener checks context
     * and getActivity() again because it runs after the fragment may have been detached. Failures
     * inside the listeners are not caught by the surrounding try.
     */
    public void LoadOrLogIn(Context context) {

        try {
            if (context != null && getActivity() != null) {
                // Clears and notifies first so rows from an earlier load are not shown while the
                // new listing is fetched.
                files.clear();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                final GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(context);
                // With no cached account only the log-in button appears, and the list stays empty.
                if (googleAccount == null) {
                    customButton.setVisibility(View.VISIBLE);
                    customButton.setText(R.string.log_in);
                    customButton.setOnClickListener(view -> {
                      signIn();
                    });
                }
                else
                {
                    // While loading, noDataView and the progress bar are both visible; every
                    // outcome below hides the bar.
                    noDataView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    customButton.setVisibility(View.INVISIBLE);

                    mDriveServiceHelper = new DriveClient(DriveClient.createService(getActivity(),
                            googleAccount, "appName"));

                    // When several folders share this name, only the first one returned is used.
                    mDriveServiceHelper.searchFolders("My contacts backup")
                            .addOnSuccessListener(driveFiles -> {
                                Gson gson = new Gson();
                                Log.d("gson", "onSuccess: "+gson.toJson(driveFiles));
                                // An empty search result means there is no backup folder, so the
                                // no-data state is shown.
                                if (driveFiles.size() > 0) {
                                    mDriveServiceHelper.listFiles(driveFiles.get(0).getId())
                                            .addOnSuccessListener(fileList -> {
                                                if (context != null && getActivity() != null) {
                                                    Gson gson1 = new Gson();
                                                    Log.d("success", "onSuccess: "+gson1.toJson(fileList));
                                                    noDataView.setVisibility(View.INVISIBLE);
                                                    progressBar.setVisibility(View.INVISIBLE);
                                                    for (int i = 0; i < fileList.size(); i++) {
                                                        // Names are read as name_date.vcf. split("_")
                                                        // without a limit keeps only the first two parts:
                                                        // "home_1_2.vcf" gives name "home" and date "1". A
                                                        // name with no "_" yields one part and is skipped.
                                                        String[] nameParts =fileList.get(i).getName().replace(".vcf","").split("_");
                                                        if(nameParts.length>1) {
                                                            VcfFile vcfFile = new VcfFile(nameParts[0], nameParts[1], fileList.get(i).getId());
                                                            files.add(vcfFile);
                                                        }
                                                    }
                                                    // The adapter, progress dialog and click handling
                                                    // are built only when at least one name parsed;
                                                    // otherwise the no-data state is shown.
                                                    if (files.size() > 0) {
                                                        adapter = new DriveFileAdapter(getActivity(), files);
                                                         mDialog = new ProgressDialog(getActivity());

                                                        mDialog.setIndeterminate(true);

                                                        // vcf is looked up from files by the clicked
                                                        // position when the row is tapped, not when the
                                                        // listing loads.
                                                        adapter.setClickListener((view, position) -> {
                                                            VcfFile vcf = files.get(position);
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                                            // The order of these labels must match the switch
                                                            // below: 0 download, 1 restore, 2 delete.
                                                            String[] actions = {getResources().getString(R.string.download), getString(R.string.restore) , getResources().getString(R.string.delete)};
                                                            builder.setItems(actions, (dialog, which) -> {
                                                                switch (which) {
                                                                    case 0:
                                                                        mDialog.setMessage(getString(R.string.downloading) + " " + files.get(position).getName());
                                                                        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                                        mDialog.show();


                                                                        // Download and restore both write into the drive
                                                                        // download directory, creating it if absent. The
                                                                        // file name is rebuilt from the row: name "home" and
                                                                        // date "1" give home_1.vcf.
                                                                        File downloadLocation = StorageManager.getDriveDownloadDirectory(context);
                                                                        if (!downloadLocation.exists())
                                                                            downloadLocation.mkdirs();
                                                                        mDriveServiceHelper.downloadFile(new File(downloadLocation.getAbsolutePath(), vcf.getName() + "_" + vcf.getDate() + ".vcf"), vcf.getDrivefileid())
                                                                                .addOnSuccessListener(aVoid -> {

                                                                                    mDialog.dismiss();
                                                                                    AppUtils.showSnackBar(getActivity(), getString(R.string.success_download) + downloadLocation.getAbsolutePath() + "/" + vcf.getName() + "_" + vcf.getDate() + ".vcf");
                                                                                    // On Android 11 (R) and later the download is also
                                                                                    // offered for copying. mFile is kept and a folder
                                                                                    // picker is started from this fragment, so the
                                                                                    // result reaches onActivityResult.
                                                                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
                                                                                    {  //here, build fileObj that you need to copy to user-selected path
                                                                                        mFile = new File(downloadLocation.getAbsolutePath() + "/" + vcf.getName() + "_" + vcf.getDate() + ".vcf");
                                                                                       StorageManager.userPickDownloadFolder(this, vcf.getName() + "_" + vcf.getDate() + ".vcf");
                                                                    }     }).addOnFailureListener(e -> {
                                                                                    mDialog.dismiss();
                                                                                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                                });
                                                                        break;
                                                                    case 1:
                                                                        mDialog.setMessage(getString(R.string.downloading) + " " + files.get(position).getName());
                                                                        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                                        mDialog.show();
                                                                        File downloadLocationTmp = StorageManager.getDriveDownloadDirectory(context);
                                                                        if (!downloadLocationTmp.exists())
                                                                            downloadLocationTmp.mkdirs();
                                                                        // Restore downloads to the same place, then hands
                                                                        // the file to an app that handles text/x-vcard
                                                                        // through ACTION_VIEW, with read permission on the
                                                                        // content URI.
                                                                        mDriveServiceHelper.downloadFile(new File(downloadLocationTmp.getPath(), vcf.getName() + "_" + vcf.getDate() + ".vcf"), vcf.getDrivefileid())
                                                                                .addOnSuccessListener(aVoid -> {
                                                                                    mDialog.dismiss();
                                                                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                                                                    // The authority is the package name plus a fixed
                                                                                    // suffix. It has to match a FileProvider declared
                                                                                    // for this app, or getUriForFile throws.
                                                                                    intent.setDataAndType(FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".com.ultimatesoft-il.com.share", new File(downloadLocationTmp.getPath(), vcf.getName() + "_" + vcf.getDate() + ".vcf")), "text/x-vcard");
                                                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                                                    startActivity(intent);
                                                                                }).addOnFailureListener(e -> {
                                                                                    mDialog.dismiss();
                                                                                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                                });
                                                                        break;
                                                                    case 2:

                                                                        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
                                                                        // The confirmation cannot be dismissed by tapping
                                                                        // outside it, and the Drive delete starts only after
                                                                        // Yes.
                                                                        ab.setMessage(R.string.deletefile).setCancelable(false).setPositiveButton(R.string.yes, (dialog1, id) -> {

                                                                            mDialog.setMessage(getString(R.string.deleting));
                                                                            mDialog.show();
                                                                            mDriveServiceHelper.deleteFile(vcf.getDrivefileid()).addOnSuccessListener(aVoid -> {
                                                                                // The row is removed only after Drive reports
                                                                                // success. When it was the last row, the no-data
                                                                                // state comes back.
                                                                                files.remove(position);
                                                                                if (files.size() == 0) {
                                                                                    progressBar.setVisibility(View.INVISIBLE);
                                                                                    noDataView.setVisibility(View.VISIBLE);
                                                                                }
                                                                                adapter.notifyItemRemoved(position);
                                                                                // The dialog is hidden rather than dismissed, so the
                                                                                // same mDialog can be shown again by later actions.
                                                                                mDialog.hide();
                                                                            }).addOnFailureListener(e -> {
                                                                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                                                                mDialog.hide();
                                                                            });

                                                                        }).setNegativeButton(R.string.no, (dialog12, id) -> dialog12.cancel());
                                                                        AlertDialog alert = ab.create();
                                                                        alert.setTitle(R.string.alert);
                                                                        alert.show();
                                                                        break;
                                                                }
                                                            });
                                                            builder.setNegativeButton(R.string.cancel, null);
                                                            builder.setTitle(R.string.select);
                                                            builder.show();

                                                        });

                                                        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                                                        mRecyclerView.setAdapter(adapter);
                                                    }
                                                    else {

                                                        progressBar.setVisibility(View.INVISIBLE);
                                                        noDataView.setVisibility(View.VISIBLE);
                                                    }

                                                }
                                            })
                                            .addOnFailureListener(e -> {

                                                // After a listing failure both the bar and
                                                // noDataView are hidden, so the screen shows neither
                                                // rows nor a message.
                                                noDataView.setVisibility(View.INVISIBLE);
                                                progressBar.setVisibility(View.INVISIBLE);
                                            });
                                } else {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    noDataView.setVisibility(View.VISIBLE);
                                }
                            })
                            .addOnFailureListener(e -> {

                                // A failed folder search leaves the same empty screen as a failed
                                // listing.
                                noDataView.setVisibility(View.INVISIBLE);
                                progressBar.setVisibility(View.INVISIBLE);
                            });

                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }



    }
    /**
     * Posts its changes to the UI thread through getActivity(), so it needs the fragment to be
     * attached.
     */
    public void showDisconnected()
    {
        getActivity().runOnUiThread(() -> {
            // Replaces noDataView's text with the offline message; showConnected restores the
            // empty-list text.
            noDataView.setText(getString(R.string.no_connection));
            noDataView.setVisibility(View.VISIBLE);
            customButton.setVisibility(View.INVISIBLE);
            mRecyclerView.setVisibility(View.INVISIBLE);
        });
    }
    /**
     * Shows the list again and sets noDataView from the adapter: visible when there is no adapter
     * or no rows. It offers log-in again when no account exists but does not reload files.
     */
    public void showConnected()
    {
        getActivity().runOnUiThread(() -> {
            mRecyclerView.setVisibility(View.VISIBLE);
            noDataView.setText(getString(R.string.notf));
            if(adapter==null || adapter.getItemCount()==0)
            {
                noDataView.setVisibility(View.VISIBLE);
            }
            else
            {
                noDataView.setVisibility(View.INVISIBLE);
            }

            GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
            if (googleAccount == null) {
                customButton.setVisibility(View.VISIBLE);
                customButton.setText(R.string.log_in);
                customButton.setOnClickListener(view -> {
                    signIn();
                });
            }
        });
    }

    @Override
    public void onConnected() {
        showConnected();
    }

    @Override
    public void onDisconnected() {
        showDisconnected();
    }
}
