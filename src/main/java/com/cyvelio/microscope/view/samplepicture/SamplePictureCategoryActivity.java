/*
 * Lists one row per folder under the sample directory, sorted by path, in the form "name (count)".
 * The count is every entry the folder holds. The list is rebuilt on each resume, and the home
 * button closes the screen.
 */
package com.cyvelio.microscope.view.samplepicture;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.cyvelio.microscope.model.util.Common;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The sample picture categories: the folders under the sample directory, each with its number of
 * pictures.
 */
public class SamplePictureCategoryActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.setActionbar(getActionBar());
    }

    @Override
    protected void onResume() {
        super.onResume();
        ArrayList<String> categories = new ArrayList<>();
        // listFiles returns null when the sample directory is missing or is not a directory. In
        // that case the list stays empty.
        File[] dirs = new File(Common.getSampleDir(this)).listFiles();
        if (dirs != null) {
            // File sorts by path name, so the categories appear in alphabetical order.
            Arrays.sort(dirs);
            for (File dir : dirs) {
                // A plain file at this level also gives null from listFiles, so only folders
                // become rows.
                File[] pictures = dir.listFiles();
                if (pictures != null) {
                    categories.add(dir.getName() + " (" + pictures.length + ")");
                }
            }
        }
        // The adapter receives a plain string per row, for example "HAIR (1)".
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, categories));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
