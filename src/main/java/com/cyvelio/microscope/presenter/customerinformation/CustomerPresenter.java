package com.cyvelio.microscope.presenter.customerinformation;

import android.content.Context;

import com.cyvelio.microscope.model.database.CustomerInfoItem;
import com.cyvelio.microscope.model.database.CustomerPreItem;
import com.cyvelio.microscope.model.database.DatabaseManager;
import com.cyvelio.microscope.model.file.FileControl;
import com.cyvelio.microscope.model.util.Common;
import com.cyvelio.microscope.model.util.Const;
import com.cyvelio.microscope.model.util.Utility;
import com.cyvelio.microscope.presenter.file.FilePresenter;

import java.io.File;
import java.util.Calendar;

/**
 * Holds the app's one DatabaseManager. MainActivity opens it with the first getInstance call and
 * closes it with forceClose; the other screens reach the customer data through it.
 */
public class CustomerPresenter {
    private static CustomerPresenter sInstance = null;
    private final Context mContext;
    private final DatabaseManager mDatabaseManager;

    private CustomerPresenter(Context context) {
        mContext = context;
        mDatabaseManager = new DatabaseManager(context);
        // Moves an old sample database into the sample folders, when one is left.
        mDatabaseManager.initSampleDataBase();
    }

    public static synchronized CustomerPresenter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CustomerPresenter(context);
        }
        return sInstance;
    }

    public void forceClose() {
        mDatabaseManager.close();
        synchronized (CustomerPresenter.class) {
            sInstance = null;
        }
    }

    public DatabaseManager getDatabaseManager() {
        return mDatabaseManager;
    }

    /**
     * Saves a customer who agreed to the collection of personal information, visited today, and,
     * when capturePath is given, that capture as the customer's first diagnosis record.
     */
    public boolean registerCustomer(String name, String phone, String capturePath) {
        String[] today = today();
        CustomerInfoItem item = new CustomerInfoItem();
        item.setName(name);
        item.setPhone(phone);
        item.setCustomerCheck("1");
        item.setVisitYear(today[0]);
        item.setVisitMonth(today[1]);
        item.setVisitDay(today[2]);
        if (!mDatabaseManager.insertCustomer(item)) {
            return false;
        }
        return capturePath == null || saveCapture(item, capturePath);
    }

    /**
     * Copies the capture into the customer's folder (name and phone joined, as the database
     * upgrade names it) and records it as the customer's diagnosis of today.
     */
    public boolean saveCapture(CustomerInfoItem customer, String capturePath) {
        String dstPath = Utility.getValidFileName(mContext, Common.getAppDir(mContext) + File.separator
                + customer.getName() + customer.getPhone() + File.separator
                + new FilePresenter().getFileNameTimeFormat() + Const.EXTENSION_JPG);
        if (new FileControl().copyAndRenameFile(capturePath, dstPath) == null) {
            return false;
        }
        String[] today = today();
        CustomerPreItem item = new CustomerPreItem();
        item.setName(customer.getName());
        item.setPhone(customer.getPhone());
        item.setDiagnosisYear(today[0]);
        item.setDiagnosisMonth(today[1]);
        item.setDiagnosisDay(today[2]);
        item.setImagePath(dstPath);
        return mDatabaseManager.insertCustomerPre(item);
    }

    private static String[] today() {
        Calendar cal = Calendar.getInstance();
        return new String[]{String.valueOf(cal.get(Calendar.YEAR)),
                String.valueOf(cal.get(Calendar.MONTH) + 1), String.valueOf(cal.get(Calendar.DAY_OF_MONTH))};
    }
}
