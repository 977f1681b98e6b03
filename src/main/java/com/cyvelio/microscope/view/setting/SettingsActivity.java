/*
 * Shows a one-row settings list whose row opens the help screen. The home button closes the
 * screen.
 */
package com.cyvelio.microscope.view.setting;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyvelio.microscope.R;
import com.cyvelio.microscope.model.util.Common;
import com.cyvelio.microscope.view.help.HelperActivity;

/**
 * The settings list; "Help" opens the help pages.
 */
public class SettingsActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.setActionbar(getActionBar());
        // The list holds the help label only.
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                new String[]{getString(R.string.str_helper)}));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position is not checked, because there is only one row.
        startActivity(new Intent(this, HelperActivity.class));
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
