package com.rallebex.utilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user pick a file, starting at the "path" argument: ".." first, then the folders, then
 * the files, by name. The hosting activity gets the file, or null on cancel, through
 * {@link FileChosenListener}.
 */
public class FileChooserDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    private final List<File> entries = new ArrayList<File>();
    private ArrayAdapter<String> adapter;
    private AlertDialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // adapter and entries are filled in the same order, so a list position indexes both.
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // A title is set, even an empty one, so setTitle in open can show the path later.
        dialog = new AlertDialog.Builder(getActivity()).setTitle("").setView(listView).create();

        // the last chosen path may be a file: open its folder
        File start = new File(getArguments().getString("path"));
        open(start.isDirectory() ? start : start.getParentFile());
        return dialog;
    }

    private void open(File folder) {
        entries.clear();
        adapter.clear();

        // The root has no parent, so it gets no ".." entry.
        if (folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            adapter.add("..");
        }

        File[] files = folder.listFiles();
        // listFiles gives null for an unreadable folder; then only ".." is listed.
        if (files == null)
            files = new File[0];
        // All entries share one folder, so sorting by path sorts by name.
        Arrays.sort(files);
        // folders in the first pass, files in the second
        for (int pass = 0; pass < 2; ++pass)
            for (File file : files)
                if (file.isDirectory() == (pass == 0)) {
                    entries.add(file);
                    // Folders get a trailing separator to tell them from files.
                    adapter.add(file.getName() + (pass == 0 ? File.separator : ""));
                }

        dialog.setTitle(folder.getPath());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Same index as the tapped label, since both lists were filled together.
        File file = entries.get(position);
        if (file.isDirectory()) {
            open(file);
        } else {
            // Dismissed before the listener runs, so the listener sees the dialog gone.
            dismiss();
            ((FileChosenListener) getActivity()).onFileChosen(file);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel reports null so the activity always hears back.
        super.onCancel(dialog);
        ((FileChosenListener) getActivity()).onFileChosen(null);
    }
}
