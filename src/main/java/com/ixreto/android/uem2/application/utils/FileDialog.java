/*
 * Shows one folder at a time as a list; tapping a folder reopens the list there, while tapping a
 * file or the select button returns an absolute path. onCreate reads the extras, wires the list
 * and the button, then opens the start folder. open rebuilds the entries list and the adapter
 * together, and a tapped row's position indexes entries, so the two must stay in step. finishWith
 * copies the calling intent into the result and ends the activity.
 */
package com.ixreto.android.uem2.application.utils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixreto.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Picks a file or a folder on the device storage. Extras in: START_PATH (folder to open first),
 * CAN_SELECT_DIR (the current folder may be chosen), SELECTION_MODE (1 = pick an existing entry),
 * SHOW_DEFAULT_MSG (explain that the choice becomes the default). The choice comes back as
 * RESULT_PATH with RESULT_OK; all other extras of the calling intent are returned unchanged.
 */
public class FileDialog extends AppCompatActivity {

    private File currentDir;
    /**
     * Files in the same order as the adapter's rows, including the parent row, so a row position
     * maps straight to its file.
     */
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog);
        pathView = (TextView) findViewById(R.id.file_dialog_path);
        ListView list = findViewById(R.id.file_dialog_list);
        Button select = findViewById(R.id.file_dialog_select);
        TextView message = findViewById(R.id.file_dialog_message);

        Intent intent = getIntent();
        // Without this extra the select button is gone, so only a file can be returned.
        boolean canSelectDir = intent.getBooleanExtra("CAN_SELECT_DIR", false);
        select.setVisibility(canSelectDir ? View.VISIBLE : View.GONE);
        message.setVisibility(intent.getBooleanExtra("SHOW_DEFAULT_MSG", false) ? View.VISIBLE : View.GONE);

        // Starts empty; open fills it.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ".." row maps to the parent File, a directory, so tapping it opens the
                // parent.
                File entry = entries.get(position);
                if (entry.isDirectory()) {
                    open(entry);
                } else {
                    finishWith(entry);
                }
            }
        });
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the folder on screen, not a tapped row.
                finishWith(currentDir);
            }
        });

        String start = intent.getStringExtra("START_PATH");
        // A missing or empty START_PATH, or one that is not an existing folder, falls back to the
        // external storage root.
        File startDir = start != null && start.length() > 0 ? new File(start) : null;
        if (startDir == null || !startDir.isDirectory()) {
            startDir = Environment.getExternalStorageDirectory();
        }
        // This has to come last, since open writes to pathView and the adapter set up above.
        open(startDir);
    }

    /**
     * Lists the folder: first ".." when it has a parent, then folders and files by name.
     */
    private void open(File dir) {
        currentDir = dir;
        pathView.setText(dir.getAbsolutePath());
        // Both are cleared together so row positions keep matching entries.
        entries.clear();
        adapter.clear();
        // A root folder has no parent, so it gets no ".." row.
        File parent = dir.getParentFile();
        if (parent != null) {
            entries.add(parent);
            adapter.add("..");
        }
        // listFiles returns null when the folder cannot be read; the list then holds only the ".."
        // row, if any.
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children, new Comparator<File>() {
                @Override
                public int compare(File first, File second) {
                    // Folders sort before files, and names compare ignoring case within each
                    // group; for example, folders b and A and a file a.txt list as A/, b/, a.txt.
                    if (first.isDirectory() != second.isDirectory()) {
                        return first.isDirectory() ? -1 : 1;
                    }
                    return first.getName().compareToIgnoreCase(second.getName());
                }
            });
            for (File child : children) {
                entries.add(child);
                // The trailing slash tells folders from files in the list.
                adapter.add(child.isDirectory() ? child.getName() + "/" : child.getName());
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void finishWith(File choice) {
        // Copying the caller's intent sends all its extras back with the result.
        Intent result = new Intent(getIntent());
        // The copy still names this activity as its component, so that is cleared from the result.
        result.setComponent(null);
        result.putExtra("RESULT_PATH", choice.getAbsolutePath());
        setResult(RESULT_OK, result);
        finish();
    }
}
