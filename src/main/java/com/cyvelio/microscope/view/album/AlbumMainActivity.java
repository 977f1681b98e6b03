/*
 * Builds the album list again on every resume from all the diagnosis records, keeping only those
 * whose image file still exists. The same pass fills mImagePaths, which therefore lines up one to
 * one with the list rows, so a row's position picks its path for sharing. A custom ViewBinder
 * turns each path into a thumbnail bitmap. The menu offers "Share all", and the home button closes
 * the screen.
 */
package com.cyvelio.microscope.view.album;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.cyvelio.microscope.R;
import com.cyvelio.microscope.model.database.CustomerPreItem;
import com.cyvelio.microscope.model.util.Common;
import com.cyvelio.microscope.model.util.DateUtil;
import com.cyvelio.microscope.model.util.ShareVia;
import com.cyvelio.microscope.model.util.Utility;
import com.cyvelio.microscope.presenter.customerinformation.CustomerPresenter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The images of the saved diagnosis records, oldest first, with the customer and the date. A tap
 * shares one image; "Share all" shares them all.
 */
public class AlbumMainActivity extends ListActivity {
    private static final int MENU_SHARE_ALL = 1;
    private static final String KEY_IMAGE = "image";
    private static final String KEY_TEXT = "text";
    /**
     * The image paths in the same order as the adapter rows. Both are built in one loop, so a row
     * position indexes straight into this list.
     */
    private final ArrayList<String> mImagePaths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.setActionbar(getActionBar());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs again each time the screen returns, so the old paths are cleared first.
        // Otherwise they would pile up and stop matching the rows.
        mImagePaths.clear();
        List<Map<String, String>> rows = new ArrayList<>();
        for (CustomerPreItem item : CustomerPresenter.getInstance(this).getDatabaseManager().getAllCustomerPreInfo()) {
            // Records with an empty path, or whose file has been deleted, are skipped. Because
            // rows and paths are skipped together, the positions stay aligned.
            if (!new File(item.getImagePath()).isFile()) {
                continue;
            }
            mImagePaths.add(item.getImagePath());
            Map<String, String> row = new HashMap<>();
            row.put(KEY_IMAGE, item.getImagePath());
            row.put(KEY_TEXT, item.getName() + "  " + DateUtil.getDateStringWithToday(this,
                    item.getDiagnosisYear(), item.getDiagnosisMonth(), item.getDiagnosisDay()));
            rows.add(row);
        }
        SimpleAdapter adapter = new SimpleAdapter(this, rows, R.layout.item_album,
                new String[]{KEY_IMAGE, KEY_TEXT}, new int[]{R.id.image_album, R.id.text_album});
        // SimpleAdapter on its own would try to read the path string as an image resource or URI.
        // This binder decodes a thumbnail from the file instead. Returning false for the text view
        // lets the default binding set the text.
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String text) {
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageBitmap(Utility.getBitmapThumbnailDecode(text));
                    return true;
                }
                return false;
            }
        });
        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The single path is copied into an ArrayList, the same list type that "Share all" passes.
        new ShareVia(this).sendShareVia(new ArrayList<>(Collections.singletonList(mImagePaths.get(position))));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SHARE_ALL, Menu.NONE, R.string.str_share_all)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SHARE_ALL:
                // When no record has an image file, nothing is shared.
                if (!mImagePaths.isEmpty()) {
                    new ShareVia(this).sendShareVia(mImagePaths);
                }
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
