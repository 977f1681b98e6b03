/*
 * Lists every registered customer with name and phone on the first line and visit date on the
 * second. The rows are reloaded from the database on each resume, so a customer registered from
 * this screen appears on return. The customers are kept in an array in the same order as the rows,
 * and a row's position selects the customer whose diagnosis is started. The "New" menu item opens
 * the registration without a capture, and the home button closes the screen.
 */
package com.cyvelio.microscope.view.customerinformation;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.cyvelio.microscope.R;
import com.cyvelio.microscope.model.database.CustomerInfoItem;
import com.cyvelio.microscope.model.util.Common;
import com.cyvelio.microscope.model.util.DateUtil;
import com.cyvelio.microscope.presenter.customerinformation.CustomerPresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The registered customers with their visit date. A tap starts the diagnosis for that customer;
 * "New" opens the registration.
 */
public class CustomerInformationList extends ListActivity {
    private static final int MENU_NEW = 1;
    private static final String KEY_NAME = "name";
    private static final String KEY_DATE = "date";
    /**
     * Starts as an empty array, not null, and is replaced on each resume. Its order matches the
     * adapter rows.
     */
    private CustomerInfoItem[] mCustomers = new CustomerInfoItem[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Common.setActionbar(getActionBar());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded every time the screen resumes, so that changes made on other screens show up.
        mCustomers = CustomerPresenter.getInstance(this).getDatabaseManager().getAllCustomerInfo();
        List<Map<String, String>> rows = new ArrayList<>();
        for (CustomerInfoItem item : mCustomers) {
            Map<String, String> row = new HashMap<>();
            // Name and phone are joined with two spaces into the first text line.
            row.put(KEY_NAME, item.getName() + "  " + item.getPhone());
            row.put(KEY_DATE, DateUtil.getDateStringWithToday(this,
                    item.getVisitYear(), item.getVisitMonth(), item.getVisitDay()));
            rows.add(row);
        }
        setListAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{KEY_NAME, KEY_DATE}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes the array directly because the rows were built from it in the same
        // order.
        Common.startDiagnosis(this, mCustomers[position]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_NEW, Menu.NONE, R.string.str_new)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_NEW:
                // A null capture path makes registerCustomer save only the customer, with no
                // diagnosis record.
                Common.startNewRegistration(this, "CustomerInformationList", null);
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
