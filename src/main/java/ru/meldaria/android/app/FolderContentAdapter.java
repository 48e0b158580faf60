/*
 * Array adapter whose items are the absolute paths of a folder's entries that pass the set filter,
 * refilled by each setFolder call.
 */
package ru.meldaria.android.app;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.io.File;
import java.io.FileFilter;

/**
 * Suggestions of an AutoCompleteTextView: the paths of a folder's accepted entries.
 */
public class FolderContentAdapter extends ArrayAdapter<String> {

    private FileFilter filter;

    public FolderContentAdapter(Context context, int rowLayout) {
        super(context, rowLayout);
    }

    public void setFilter(FileFilter filter) {
        this.filter = filter;
    }

    public void setFolder(File folder) {
        clear();
        // listFiles gives null for a folder that is missing or unreadable, which leaves the list
        // empty.
        File[] files = folder.listFiles(filter);
        if (files != null) {
            for (File file : files) {
                add(file.getAbsolutePath());
            }
        }
        notifyDataSetChanged();
    }
}
