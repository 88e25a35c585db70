/*
 * Lists the vCard files in the app's local backup directory and offers share, restore and delete
 * for each. onViewCreated reads the directory, parses the file names into VcfFile rows and
 * attaches a DriveFileAdapter. A row click opens an action dialog, and each action rebuilds the
 * file path from the row's name and date. onCreateView only inflates the shared list layout.
 */
package app.ObroVik.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ObroVik.adapters.DriveFileAdapter;
import app.ObroVik.model.VcfFile;
import app.ObroVik.utils.AppUtils;
import app.ObroVik.utils.StorageManager;

import com.ObroVik.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class LocalFragment extends Fragment {

    private ArrayList<VcfFile> files = new ArrayList<>();
    DriveFileAdapter adapter;
    TextView noDataView;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    try {
        // Only regular files are listed, so subdirectories are skipped. If the directory cannot be
        // listed, listFiles gives null, and reading its length throws into the catch below,
        // leaving the list without an adapter.
        File[] backupFiles = StorageManager.getBackupDirectory(getContext()).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile();
            }
        });
        ArrayList<String> filenames = new ArrayList<>();
        for (int index = 0; index < backupFiles.length; index++) {
            filenames.add(backupFiles[index].getName());
        }
        RecyclerView mRecyclerView = view.findViewById(R.id.rvAnimals);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemDecoration dividerItemDecoration
                = new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        noDataView = view.findViewById(R.id.no);

        // noDataView is hidden whenever any file exists, even if none of the names parse into a
        // row.
        if (filenames.size() > 0) {
            noDataView.setVisibility(View.INVISIBLE);

        }
        // The view can be created again for the same fragment, so the rows of the last one go.
        files.clear();
        for (int i = 0; i < filenames.size(); i++) {
            // The name is split on the first "_" after removing ".vcf". For "home_1.vcf" the name is
            // "home" and the date is "1"; for "a_b_c.vcf" the date is "b_c". A file name without
            // "_" is skipped.
            String[] nameParts = filenames.get(i).replace(".vcf", "").split("_", 2);
            if (nameParts.length > 1) {
                VcfFile vcfFile = new VcfFile(nameParts[0], nameParts[1]);
                files.add(vcfFile);
            }
        }

        // Rows come from the two-argument VcfFile constructor, so no Drive file id is set.
        adapter = new DriveFileAdapter(getActivity(), files);
        adapter.setClickListener(new DriveFileAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // position is fixed at click time, and each action reads its row through
                // adapter.getItem.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                String[] actions = {getResources().getString(R.string.share), getResources().getString(R.string.restore), getResources().getString(R.string.delete)};
                builder.setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("tag", String.valueOf(which));
                        // The directory is looked up again for each action, and the file path is
                        // rebuilt as name_date.vcf: a row with name "home" and date "1" points to
                        // home_1.vcf.
                        final File backupFolder = StorageManager.getBackupDirectory(getContext());
                        final VcfFile file = adapter.getItem(position);
                        switch (which) {
                            case 0:
                                File shareFile = new File(backupFolder.getPath() + "/" + file.getName() + "_" + file.getDate() + ".vcf");
                               Log.d("Filename is", shareFile.toString());
                               // Sharing goes through AppUtils.sendEmail and happens only when the
                               // rebuilt path exists; otherwise the tap does nothing.
                               if (shareFile.exists())
                                    AppUtils.sendEmail(getActivity(),  shareFile);
                                break;
                            case 1:
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                // Restore opens the file in an app that handles text/x-vcard. The
                                // FileProvider authority has to match one declared for this app,
                                // or getUriForFile throws.
                                intent.setDataAndType(FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".com.ultimatesoft-il.com.share", new File(backupFolder.getPath() + "/" + file.getName() + "_" + file.getDate() + ".vcf")), "text/x-vcard");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(intent);
                                break;
                            case 2:

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                // The confirmation cannot be dismissed by tapping outside it; the
                                // file is deleted only after Yes.
                                builder.setMessage(R.string.deletefile).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {


                                        File f = new File(backupFolder.getPath() + "/" + file.getName() + "_" + file.getDate() + ".vcf");

                                        // The row is removed only when the file existed. The
                                        // result of delete() is not checked, so the row goes even
                                        // if deletion fails.
                                        if (f.exists()) {
                                            f.delete();
                                            files.remove(position);
                                            adapter.notifyItemRemoved(position);
                                        }

                                    }
                                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.setTitle(R.string.alert);
                                alert.show();
                                break;
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.setTitle(R.string.select);
                builder.show();

            }
        });
        mRecyclerView.setAdapter(adapter);
    }
    catch (Exception e)
    {
        e.printStackTrace();
    }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
       // Uses the same layout as the Drive list; all list setup happens in onViewCreated.
       return inflater.inflate(R.layout.tab_fragment_1, container, false);

    }
}
