/*
 * Keeps the app's customer records and per-visit diagnosis records in one SQLite database with two
 * tables, an "address" table of customer details and a "preaddress" table of diagnosis entries
 * looked up by phone number, and maps their rows to and from CustomerInfoItem and CustomerPreItem
 * objects. Every public query and write goes through the single writable SQLiteDatabase opened in
 * the constructor, so close() belongs after all other use. Opening that database runs the nested
 * helper's onCreate or onUpgrade on the calling thread. An upgrade from below version 3 adds path
 * columns and starts a background task that moves sample pictures out of an older sample database
 * into folders and writes stored diagnosis photos out as JPEG files. initSampleDataBase does the
 * same sample move by itself when no upgrade ran, and both background jobs report progress through
 * one dialog that is created, advanced and dismissed by posting to the main thread.
 */
package com.cyvelio.microscope.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.util.Log;

import com.cyvelio.microscope.R;
import com.cyvelio.microscope.model.util.Common;
import com.cyvelio.microscope.model.util.Utility;
import com.cyvelio.microscope.presenter.file.FilePresenter;
import com.cyvelio.microscope.view.dialog.ProgressBarDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implementing BaseColumns brings in the _ID column name, which both tables use as their
 * autoincrement primary key and which the ID-based update, lookup and delete methods match
 * against.
 */
public class DatabaseManager implements BaseColumns {
    private static final String TAG = "DatabaseManager";
    /**
     * Table of customer details, one row per registered customer, written by insertCustomer and
     * updateCustomerInfo and read back into CustomerInfoItem objects.
     */
    private static final String _TABLENAME = "address";
    /**
     * Table of diagnosis entries; a customer can have many rows here, linked to the customer only
     * by holding the same phone column text, with no foreign key between the two tables.
     */
    private static final String _TABLENAMEPRE = "preaddress";


    /**
     * The name and phone column names are shared by both create statements, so renaming either
     * changes the schema of both tables and every phone-based lookup and delete.
     */
    private static final String COLUMN_NAME = "customername"; // 이름
    private static final String COLUMN_PHONE = "phonenumber"; // 핸드폰번호
    private static final String COLUMN_BIRTHYEAR = "birthday_year"; // 년
    private static final String COLUMN_BIRTHMONTH = "birthday_month"; // 월
    private static final String COLUMN_BIRTHDAY = "birthday_day"; // 일
    private static final String COLUMN_CUSTOMERCHECK = "customercheck";
    private static final String COLUMN_SEX = "sex";
    private static final String COLUMN_MARRY = "marry";
    private static final String COLUMN_EMAIL = "email";
    private static final String COLUMN_EMAILURL = "sp_email";
    private static final String COLUMN_ADDRESS = "customeraddress";
    private static final String COLUMN_VISITYEAR = "visit_year"; // 년
    private static final String COLUMN_VISITMONTH = "visit_month"; // 월
    private static final String COLUMN_VISITDAY = "visit_day"; // 일
    private static final String COLUMN_COUNSELOR = "counselor";
    private static final String COLUMN_SIGNIMAGEPATH = "sign_image_path";
    /**
     * Schema used for a fresh install in onCreate. Every column is text not null, so an insert
     * that binds a null value to any of them fails. Databases created at an older version get the
     * sign image path column later through ALTER TABLE in onUpgrade, where a default of '0' fills
     * the existing rows.
     */
    private static final String _CREATE = "create table " + _TABLENAME + "("
            + _ID
            + " integer primary key autoincrement, " + COLUMN_NAME + " text not null , "
            + COLUMN_PHONE + " text not null , "
            + COLUMN_BIRTHYEAR + " text not null , "
            + COLUMN_BIRTHMONTH + " text not null , "
            + COLUMN_BIRTHDAY + " text not null , "
            + COLUMN_CUSTOMERCHECK + " text not null , "
            + COLUMN_SEX + "  text not null , "
            + COLUMN_MARRY + " text not null , "
            + COLUMN_EMAIL + " text not null , "
            + COLUMN_EMAILURL + " text not null , "
            + COLUMN_ADDRESS + " text not null , "
            + COLUMN_VISITYEAR + " text not null , "
            + COLUMN_VISITMONTH + " text not null , "
            + COLUMN_VISITDAY + " text not null , "
            + COLUMN_COUNSELOR + " text not null , "
            + COLUMN_SIGNIMAGEPATH + " text not null " + ");";
    /**
     * Diagnosis dates are stored as three separate text values; getCustomerPreItemsFromDate
     * compares them by exact text equality, so the format written on insert has to match the
     * format used when searching.
     */
    private static final String COLUMN_DIAGNOSISYEAR = "diagnosis_year"; // 진찰년
    private static final String COLUMN_DIAGNOSISMONTH = "diagnosis_month"; // 진찰월
    private static final String COLUMN_DIAGNOSISDAY = "diagnosis_day"; // 진찰일
    private static final String COLUMN_DIAGNOSISPART = "diagnosis_part"; // 진찰부위
    private static final String COLUMN_DIAGNOSISCONTENT = "diagnosis_content"; // 진찰내용
    private static final String COLUMN_PRESCRIPTIONCONTENT = "prescription_content"; // 처방내용
    private static final String COLUMN_PRESCRIPTION_PHOTO1 = "prescription_photo1"; // 촬영사진1
    private static final String COLUMN_PRESCRIPTION_PHOTO2 = "prescription_photo2"; // 촬영사진2
    private static final String COLUMN_PRESCRIPTION_PHOTO3 = "prescription_photo3"; // 촬영사진3
    private static final String COLUMN_PRESCRIPTION_PHOTO4 = "prescription_photo4"; // 촬영사진4
    private static final String COLUMN_PRESCRIPTION_PHOTO5 = "prescription_photo5"; // 촬영사진5
    private static final String COLUMN_PRESCRIPTION_IMAGEPATH = "prescription_imagepath";
    /**
     * Schema for the diagnosis table on a fresh install. SQLite keeps a bound blob as a blob and a
     * bound string as a string whatever the declared column type, so the byte arrays and path
     * strings written by setCustomerPreItemToContentValues come back as they were given.
     */
    private static final String _CREATE_PRE = "create table " + _TABLENAMEPRE + "("
            + _ID + " integer primary key autoincrement, "
            + COLUMN_NAME + " text not null , "
            + COLUMN_DIAGNOSISYEAR + " text not null , "
            + COLUMN_DIAGNOSISMONTH + " text not null , "
            + COLUMN_DIAGNOSISDAY + " text not null , "
            + COLUMN_DIAGNOSISPART + " text not null , "
            + COLUMN_DIAGNOSISCONTENT + " text not null , "
            + COLUMN_PRESCRIPTIONCONTENT + " text not null , "
            + COLUMN_PHONE + " text not null , "
            + COLUMN_PRESCRIPTION_PHOTO1 + " text not null , "
            + COLUMN_PRESCRIPTION_PHOTO2 + " blob not null , "
            + COLUMN_PRESCRIPTION_PHOTO3 + " blob not null , "
            + COLUMN_PRESCRIPTION_PHOTO4 + " blob not null , "
            + COLUMN_PRESCRIPTION_PHOTO5 + " blob not null , "
            + COLUMN_PRESCRIPTION_IMAGEPATH + " blob not null " + ");";

    // 데이터베이스 버전 3으로 업그레이드
    public static final int DATABASE_VERSION = 3;
    /**
     * File name of the app's own database in the context's database directory; the sample database
     * read during migration is looked up in the same directory under another name.
     * DATABASE_VERSION is passed to the helper with this name, and when it is higher than the
     * version stored in the file, opening the database calls onUpgrade.
     */
    public static final String DATABASE_NAME = "Doopicheck_.db";
    private final Context mContext;
    private final SQLiteDatabase mDB;
    /**
     * Guards initSampleDataBase so a second call on the same instance returns at once. onUpgrade
     * also sets it during construction, so an instance that just started the version-3 upgrade
     * task never starts a second sample move alongside it.
     */
    private boolean isInitialized = false;
    /**
     * Progress dialog shared by both migrations; it is created, advanced and cleared only inside
     * runnables posted to the main looper, so only the main thread reads or writes it.
     */
    private ProgressBarDialog dlg;

    /**
     * Opens the database synchronously on the calling thread, creating or upgrading it as needed.
     * On an upgrade this is also where the background UpgradeTask is started, so the constructor
     * can return while that task is still moving files and converting photos.
     */
    public DatabaseManager(Context context) {
        Log.d(TAG, "Construct");
        mContext = context;
        // The helper is an inner class, so its onUpgrade can set this instance's isInitialized and
        // its UpgradeTask can call this instance's progress dialog methods.
        DatabaseHelper mDBHelper = new DatabaseHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
        // getWritableDatabase calls onCreate or onUpgrade before returning when the stored version
        // differs from DATABASE_VERSION; the returned handle is kept for the lifetime of this
        // manager and used by every query and write.
        mDB = mDBHelper.getWritableDatabase();
    }

    //---------------------------
    // Database up-gradation
    //---------------------------
    // ProgressBarDialog
    private void showProgressDialog(final int max){
        // DatabaseManager is not UI thread. need UiThreadHandler
        final Handler handler = new Handler(Looper.getMainLooper());
        // Posts to the main looper run in the order they were posted, so this show runnable runs
        // before any increment or dismiss runnable queued after it from the same thread, and dlg
        // is already set by the time they run.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A new dialog is built on each call; max comes from the row count of the
                // background job, for example 10 sample pictures plus 4 diagnosis rows gives 14
                // steps.
                dlg = new ProgressBarDialog(mContext);
                dlg.setMax(max);
                dlg.setProgress(0);
                dlg.setTitle(mContext.getString(R.string.str_database_upgrade));
                dlg.setMessage(mContext.getString(R.string.str_do_not_close_app));
                dlg.show();
                Log.d(TAG, "DatabaseManager::show dlg");
            }
        });
    }
    /**
     * Queues one step of progress. When no dialog was shown, as when the sample database was
     * missing during an upgrade, dlg is null and the posted runnable does nothing, so the photo
     * loop can call this on every row.
     */
    private void incrementProgress(){
        // DatabaseManager is not UI thread. need UiThreadHandler
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (dlg != null) {
                    dlg.incrementProgressBy(1);
                    Log.d(TAG, "DatabaseManager::increase dlg");
                }
            }
        });
    }
    /**
     * Queues the dismissal behind every increment posted before it, so the dialog closes only
     * after the job's last step has been shown.
     */
    private void dismissProgressDialog(){
        // DatabaseManager is not UI thread. need UiThreadHandler
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (dlg != null) {
                    dlg.dismiss();
                    // Clearing the field makes later increments from a job that shows no dialog
                    // fall through the null check instead of touching a dismissed dialog.
                    dlg = null;
                    Log.d(TAG, "DatabaseManager::dismiss dlg");
                }
            }
        });
    }

    /**
     * Closes the shared handle; any method of this manager called afterwards works on a closed
     * database, so this belongs at the end of the owner's use.
     */
    public void close() {
        if (mDB != null) {
            Log.i(TAG, "Database close");
            mDB.close();
        }
    }

    /**
     * Moves the contents of the older sample database into the per-category folder layout when no
     * upgrade has already taken that job. The file check runs on the calling thread and the move
     * on an AsyncTask worker; when the sample database file is absent nothing is started. The flag
     * is set before the check, so a later call does nothing even when this one found no file.
     */
    public void initSampleDataBase() {
        if (isInitialized) return;
        isInitialized = true;

        // /data/data/com.cyvelio.microscope/databases/View_SamplePicture.db
        final String sampleDbPath =
                mContext.getDatabasePath("View_SamplePicture.db").getAbsolutePath();

        if ((new File(sampleDbPath)).exists()) {
            // The copy loop reads the file system and the database, so it runs off the calling
            // thread; the dialog calls inside it post their work back to the main thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    File sampleDbFile = new File(sampleDbPath);
                    // Sample DB to File structure
                    {
                        Log.d(TAG, "initSampleDataBase::Sample DB to File structure");
                        // Attaching makes the sample file's tables readable through this
                        // connection under the prefix old_sample, which the two queries below use;
                        // it is detached again before the file is deleted.
                        mDB.execSQL("ATTACH DATABASE '" + sampleDbPath + "' AS old_sample");
                        // sampleDir is the destination root; dirPath is the external folder where
                        // the older layout kept sample images, joined below with each stored
                        // relative path.
                        String sampleDir = Common.getSampleDir(mContext);
                        String dirPath = Common.getExternalDir() + File.separator + "sample";
                        Cursor c = mDB.query("old_sample.address",
                                null, null, null, null, null, null);
                        // One folder is created per address row, named from its listviewitem
                        // value, so the categories listed there exist before copying starts;
                        // mkdirs also creates any missing parent folders.
                        while (c.moveToNext()) {
                            String name = c.getString(c.getColumnIndex("listviewitem"));
                            File dir = new File(sampleDir + File.separator + name);
                            if (!dir.exists()) dir.mkdirs();
                        }
                        c.close();

                        c = mDB.query("old_sample.samplepicture",
                                 null, null, null, null, null, null);
                        // The dialog's maximum is the picture row count, and each row advances it
                        // by one whether or not its file was copied, so the bar reaches its
                        // maximum when the loop ends.
                        showProgressDialog(c.getCount());
                        while (c.moveToNext()) {
                            String category = c.getString(c.getColumnIndex("category"));
                            String filepath = c.getString(c.getColumnIndex("imagefilepath"));
                            // The stored path is appended to dirPath without adding a separator,
                            // so it has to carry its own leading one; a stored /a.jpg gives the
                            // source file sample/a.jpg under the external directory.
                            File src_file = new File(dirPath + filepath);
                            if (src_file.exists()) {
                                // Only the file name is kept from the source; for category SCALP
                                // and source sample/a.jpg the destination is
                                // sampleDir/SCALP/a.jpg.
                                File dst_file = new File(
                                        sampleDir + File.separator + category +File.separator + src_file.getName());
                                try {
                                    Utility.copyFile(src_file, dst_file);
                                    // The source is deleted only once the copy succeeded.
                                    src_file.delete(); // delete old file
                                }
                                catch (IOException ex) {
                                    ex.printStackTrace();
                                    Log.e(TAG, "initSampleDataBase::Sample DB to File structure::copy fail=" + ex.toString());
                                }
                            }
                            incrementProgress();
                        }
                        c.close();

                        // The attachment is removed before the sample file is deleted, since the
                        // connection keeps the file open while it is attached.
                        mDB.execSQL("DETACH DATABASE old_sample");
                        // Deleting the sample database is what stops the move from repeating on a
                        // later launch, because the existence check then finds no file. A failed
                        // copy of one picture is only logged and does not prevent this deletion.
                        sampleDbFile.delete(); // delete sampel DB
                        // Queued after every increment from the loop, so the dialog closes once
                        // all rows have been counted.
                        dismissProgressDialog();
                        Log.d(TAG, "initSampleDataBase::Sample DB to File structure END");
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Adds one diagnosis row. insert returns the new row ID or -1 on failure, and autoincrement
     * IDs start at 1, so the comparison is true exactly when a row was written. A null item
     * returns false without touching the database.
     */
    public boolean insertCustomerPre(CustomerPreItem mCustomerBean) {
        if (mCustomerBean == null) {
            return false;
        }
        ContentValues cv = setCustomerPreItemToContentValues(mCustomerBean);
        return mDB.insert(_TABLENAMEPRE, null, cv) > 0;
    }

    // 개별 튜플별 입력값 넣어주는 함수
    private ContentValues setCustomerPreItemToContentValues(CustomerPreItem mCustomerBean) {
        // Builds the full column set for a diagnosis row; both insertCustomerPre and the ID-based
        // updateCustomerPreInfo use it, so they write the same columns in the same way.
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, mCustomerBean.getName());
        values.put(COLUMN_DIAGNOSISYEAR, mCustomerBean.getDiagnosisYear());
        values.put(COLUMN_DIAGNOSISMONTH, mCustomerBean.getDiagnosisMonth());
        values.put(COLUMN_DIAGNOSISDAY, mCustomerBean.getDiagnosisDay());
        values.put(COLUMN_DIAGNOSISPART, mCustomerBean.getDiagnosisPart());
        values.put(COLUMN_DIAGNOSISCONTENT, mCustomerBean.getDiagnosisContent());
        values.put(COLUMN_PRESCRIPTIONCONTENT, mCustomerBean.getPrescriptionContent());
        values.put(COLUMN_PHONE, mCustomerBean.getPhone());
        // Each photo column is not null, so a missing photo is stored as an empty byte array
        // instead; readers then get a zero-length array from getBlob rather than null.
        if (mCustomerBean.getPrescriptionPhoto1() != null) {
            values.put(COLUMN_PRESCRIPTION_PHOTO1, mCustomerBean.getPrescriptionPhoto1());
        }else {
            values.put(COLUMN_PRESCRIPTION_PHOTO1, new byte[0]);
        }
        if (mCustomerBean.getPrescriptionPhoto2() != null) {
            values.put(COLUMN_PRESCRIPTION_PHOTO2, mCustomerBean.getPrescriptionPhoto2());
        }else{
            values.put(COLUMN_PRESCRIPTION_PHOTO2, new byte[0]);
        }

        if (mCustomerBean.getPrescriptionPhoto3() != null) {
            values.put(COLUMN_PRESCRIPTION_PHOTO3, mCustomerBean.getPrescriptionPhoto3());
        }else {
            values.put(COLUMN_PRESCRIPTION_PHOTO3, new byte[0]);
        }
        if (mCustomerBean.getPrescriptionPhoto4() != null) {
            values.put(COLUMN_PRESCRIPTION_PHOTO4, mCustomerBean.getPrescriptionPhoto4());
        }else {
            values.put(COLUMN_PRESCRIPTION_PHOTO4, new byte[0]);
        }
        if (mCustomerBean.getPrescriptionPhoto5() != null) {
            values.put(COLUMN_PRESCRIPTION_PHOTO5, mCustomerBean.getPrescriptionPhoto5());
        }else {
            values.put(COLUMN_PRESCRIPTION_PHOTO5, new byte[0]);
        }
        // A missing image path becomes the empty string for the same not null reason.
        if (mCustomerBean.getImagePath() != null) {
            values.put(COLUMN_PRESCRIPTION_IMAGEPATH, mCustomerBean.getImagePath());
        }else {
            values.put(COLUMN_PRESCRIPTION_IMAGEPATH, "");
        }

        return values;
    }

    // 개별 튜플별 입력값 넣어주는 함수
    public boolean insertCustomer(CustomerInfoItem mCustomerCheckInfo) {
        // A null item returns false before any values are built.
        if (mCustomerCheckInfo == null) {
            return false;
        }
        // Unlike the diagnosis rows, no null substitution happens here, so a null from any getter
        // violates that column's not null constraint; insert reports such a failure as -1 and this
        // method then returns false.
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, mCustomerCheckInfo.getName());
        values.put(COLUMN_PHONE, mCustomerCheckInfo.getPhone());
        values.put(COLUMN_BIRTHYEAR, mCustomerCheckInfo.getYear());
        values.put(COLUMN_BIRTHMONTH, mCustomerCheckInfo.getMonth());
        values.put(COLUMN_BIRTHDAY, mCustomerCheckInfo.getDay());
        values.put(COLUMN_CUSTOMERCHECK, mCustomerCheckInfo.getCustomerCheck());
        values.put(COLUMN_SEX, mCustomerCheckInfo.getSex());
        values.put(COLUMN_MARRY, mCustomerCheckInfo.getMarry());
        values.put(COLUMN_EMAIL, mCustomerCheckInfo.getEmail());
        values.put(COLUMN_EMAILURL, mCustomerCheckInfo.getEmailURL());
        values.put(COLUMN_ADDRESS, mCustomerCheckInfo.getAddress());
        values.put(COLUMN_VISITYEAR, mCustomerCheckInfo.getVisitYear());
        values.put(COLUMN_VISITMONTH, mCustomerCheckInfo.getVisitMonth());
        values.put(COLUMN_VISITDAY, mCustomerCheckInfo.getVisitDay());
        values.put(COLUMN_COUNSELOR, mCustomerCheckInfo.getCounselor());
        values.put(COLUMN_SIGNIMAGEPATH, mCustomerCheckInfo.getSignImagePath());
        return mDB.insert(_TABLENAME, null, values) > 0;
    }

    // 고객 기본 정보 업데이트
    public boolean updateCustomerPreInfo(String _phone, String _name, String _newphone) {
        // Renames and renumbers every diagnosis row that has the old phone, not just one, so a
        // customer's whole history follows a changed number. Returns true when at least one row
        // changed, so a customer with no diagnosis rows yields false.
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, _name);
        values.put(COLUMN_PHONE, _newphone);
        // 핸드폰번호 기준으로 튜플 업데이트
        return mDB.update(_TABLENAMEPRE, values, COLUMN_PHONE + "=?",
                new String[]{String.valueOf(_phone)}) > 0;
    }

    // 고객 진찰 정보 업데이트
    public boolean updateCustomerPreInfo(CustomerPreItem mCustomerBean) {
        if (mCustomerBean == null) {
            return false;
        }
        // The whole row is rewritten from the item, photos included: a null photo in the item
        // replaces the stored one with an empty array.
        ContentValues values = setCustomerPreItemToContentValues(mCustomerBean);
        // Matches the single row with the item's ID; returns false when no row has that ID.
        return mDB.update(_TABLENAMEPRE, values, _ID + "=" + mCustomerBean.getID(), null) > 0;
    }

    // 고객 기본 정보 업데이트
    public boolean updateCustomerInfo(CustomerInfoItem mCustomerCheckInfo) {
        // Overwrites every customer column of the row whose ID matches the item's, so a field the
        // caller left unset in the item is written as it stands rather than kept from the old row.
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, mCustomerCheckInfo.getName());
        values.put(COLUMN_PHONE, mCustomerCheckInfo.getPhone());
        values.put(COLUMN_BIRTHYEAR, mCustomerCheckInfo.getYear());
        values.put(COLUMN_BIRTHMONTH, mCustomerCheckInfo.getMonth());
        values.put(COLUMN_BIRTHDAY, mCustomerCheckInfo.getDay());
        values.put(COLUMN_CUSTOMERCHECK, mCustomerCheckInfo.getCustomerCheck());
        values.put(COLUMN_SEX, mCustomerCheckInfo.getSex());
        values.put(COLUMN_MARRY, mCustomerCheckInfo.getMarry());
        values.put(COLUMN_EMAIL, mCustomerCheckInfo.getEmail());
        values.put(COLUMN_EMAILURL, mCustomerCheckInfo.getEmailURL());
        values.put(COLUMN_ADDRESS, mCustomerCheckInfo.getAddress());
        values.put(COLUMN_VISITYEAR, mCustomerCheckInfo.getVisitYear());
        values.put(COLUMN_VISITMONTH, mCustomerCheckInfo.getVisitMonth());
        values.put(COLUMN_VISITDAY, mCustomerCheckInfo.getVisitDay());
        values.put(COLUMN_COUNSELOR, mCustomerCheckInfo.getCounselor());
        values.put(COLUMN_SIGNIMAGEPATH, mCustomerCheckInfo.getSignImagePath());
        // True when a row with that ID exists and was updated.
        return mDB.update(_TABLENAME, values, _ID + "=" + mCustomerCheckInfo.getID(), null) > 0;
    }

    // 등록된 전화번호인지 확인
    public boolean isPhoneExist(String _phoneNum) {
        // Exact match on the whole phone text, unlike the substring search in getCustomerInfo; a
        // stored 010-1234-5678 does not match 01012345678.
        Cursor c = mDB.rawQuery("SELECT * FROM " + _TABLENAME + " WHERE " + COLUMN_PHONE
                + " = ?", new String[]{String.valueOf(_phoneNum)});
        // Only whether a first row exists matters; the cursor is closed on both paths before
        // returning.
        if (c.moveToFirst()) {
            c.close();
            return true;
        } else {
            c.close();
        }
        return false;
    }

    /**
     * Counts customer rows by running a full select and reading the cursor's row count.
     */
    public int getCustomerCount() {
        Cursor c = mDB.rawQuery("SELECT * FROM " + _TABLENAME, null);
        int _Count = c.getCount();
        c.close();
        return _Count;
    }

    /**
     * Substring search on both name and phone; when several customers match, only the first row
     * the query returns is used.
     */
    public CustomerInfoItem getCustomerInfo(String _name, String _phone) {
        // Empty input returns null, because a %% pattern would match every row and return
        // whichever customer came first.
        if (_name.isEmpty() || _phone.isEmpty()) {
            return null;
        }
        // Both values are wrapped in % and bound as parameters, so name Kim with phone 1234
        // matches a customer named Kimberly with 010-1234-5678. SQLite's LIKE ignores case for
        // ASCII letters, so kim matches as well.
        Cursor c = mDB.rawQuery("SELECT * FROM " + _TABLENAME + " WHERE "
                + COLUMN_NAME + " like ? AND " + COLUMN_PHONE + " like ?",
                new String[]{"%" + _name + "%", "%" + _phone + "%"});
        if (c.moveToFirst()) {
            CustomerInfoItem mInfo = new CustomerInfoItem();
            mInfo.setID(c.getInt(c.getColumnIndex(_ID)));
            mInfo.setName(c.getString(c.getColumnIndex(COLUMN_NAME)));
            mInfo.setPhone(c.getString(c.getColumnIndex(COLUMN_PHONE)));
            mInfo.setYear(c.getString(c.getColumnIndex(COLUMN_BIRTHYEAR)));
            mInfo.setMonth(c.getString(c.getColumnIndex(COLUMN_BIRTHMONTH)));
            mInfo.setDay(c.getString(c.getColumnIndex(COLUMN_BIRTHDAY)));
            mInfo.setCustomerCheck(c.getString(c.getColumnIndex(COLUMN_CUSTOMERCHECK)));
            mInfo.setSex(c.getString(c.getColumnIndex(COLUMN_SEX)));
            mInfo.setMarry(c.getString(c.getColumnIndex(COLUMN_MARRY)));
            mInfo.setEmail(c.getString(c.getColumnIndex(COLUMN_EMAIL)));
            mInfo.setEmailURL(c.getString(c.getColumnIndex(COLUMN_EMAILURL)));
            mInfo.setAddress(c.getString(c.getColumnIndex(COLUMN_ADDRESS)));
            mInfo.setVisitYear(c.getString(c.getColumnIndex(COLUMN_VISITYEAR)));
            mInfo.setVisitMonth(c.getString(c.getColumnIndex(COLUMN_VISITMONTH)));
            mInfo.setVisitDay(c.getString(c.getColumnIndex(COLUMN_VISITDAY)));
            mInfo.setCounselor(c.getString(c.getColumnIndex(COLUMN_COUNSELOR)));
            mInfo.setSignImagePath(c.getString(c.getColumnIndex(COLUMN_SIGNIMAGEPATH)));

            c.close();
            return mInfo;
        } else {
            c.close();
        }

        return null;
    }

    /**
     * Same search with the phone given in two parts, joined with no separator before matching: 010
     * and 1234 give the pattern %0101234%, which matches a stored 01012345678 but not
     * 010-1234-5678.
     */
    public CustomerInfoItem getCustomerInfo(String _name, String _phoneFirst, String _phoneSecond) {
        // Any empty part returns null, for the same match-everything reason as the two-argument
        // form.
        if (_name.isEmpty() || _phoneSecond.isEmpty() || _phoneFirst.isEmpty()) {
            return null;
        }

        Cursor c = mDB.rawQuery("SELECT * FROM " + _TABLENAME + " WHERE "
                + COLUMN_NAME + " like ? AND " + COLUMN_PHONE +
                " like ?", new String[]{"%" + _name + "%", "%" + _phoneFirst + _phoneSecond + "%"});

        if (c.moveToFirst()) {
            CustomerInfoItem mInfo = new CustomerInfoItem();
            mInfo.setID(c.getInt(c.getColumnIndex(_ID)));
            mInfo.setName(c.getString(c.getColumnIndex(COLUMN_NAME)));
            mInfo.setPhone(c.getString(c.getColumnIndex(COLUMN_PHONE)));
            mInfo.setYear(c.getString(c.getColumnIndex(COLUMN_BIRTHYEAR)));
            mInfo.setMonth(c.getString(c.getColumnIndex(COLUMN_BIRTHMONTH)));
            mInfo.setDay(c.getString(c.getColumnIndex(COLUMN_BIRTHDAY)));
            mInfo.setCustomerCheck(c.getString(c.getColumnIndex(COLUMN_CUSTOMERCHECK)));
            mInfo.setSex(c.getString(c.getColumnIndex(COLUMN_SEX)));
            mInfo.setMarry(c.getString(c.getColumnIndex(COLUMN_MARRY)));
            mInfo.setEmail(c.getString(c.getColumnIndex(COLUMN_EMAIL)));
            mInfo.setEmailURL(c.getString(c.getColumnIndex(COLUMN_EMAILURL)));
            mInfo.setAddress(c.getString(c.getColumnIndex(COLUMN_ADDRESS)));
            mInfo.setVisitYear(c.getString(c.getColumnIndex(COLUMN_VISITYEAR)));
            mInfo.setVisitMonth(c.getString(c.getColumnIndex(COLUMN_VISITMONTH)));
            mInfo.setVisitDay(c.getString(c.getColumnIndex(COLUMN_VISITDAY)));
            mInfo.setCounselor(c.getString(c.getColumnIndex(COLUMN_COUNSELOR)));
            mInfo.setSignImagePath(c.getString(c.getColumnIndex(COLUMN_SIGNIMAGEPATH)));

            c.close();
            return mInfo;
        } else {
            c.close();
        }
        return null;
    }

    /**
     * Loads a customer by primary key; a negative ID returns null without a query, and an ID with
     * no row also returns null.
     */
    public CustomerInfoItem getCustomerInfo(long _id) {
        if (_id < 0) {
            return null;
        }
        Cursor c = mDB.query(_TABLENAME, null, _ID + "=" + _id,
                null, null, null, null);
        if (c != null) {
            if (c.getCount() != 0) {
                c.moveToFirst();
                CustomerInfoItem mInfo = new CustomerInfoItem();
                mInfo.setID(c.getInt(c.getColumnIndex(_ID)));
                mInfo.setName(c.getString(c.getColumnIndex(COLUMN_NAME)));
                mInfo.setPhone(c.getString(c.getColumnIndex(COLUMN_PHONE)));
                mInfo.setYear(c.getString(c.getColumnIndex(COLUMN_BIRTHYEAR)));
                mInfo.setMonth(c.getString(c.getColumnIndex(COLUMN_BIRTHMONTH)));
                mInfo.setDay(c.getString(c.getColumnIndex(COLUMN_BIRTHDAY)));
                mInfo.setCustomerCheck(c.getString(c.getColumnIndex(COLUMN_CUSTOMERCHECK)));
                mInfo.setSex(c.getString(c.getColumnIndex(COLUMN_SEX)));
                mInfo.setMarry(c.getString(c.getColumnIndex(COLUMN_MARRY)));
                mInfo.setEmail(c.getString(c.getColumnIndex(COLUMN_EMAIL)));
                mInfo.setEmailURL(c.getString(c.getColumnIndex(COLUMN_EMAILURL)));
                mInfo.setAddress(c.getString(c.getColumnIndex(COLUMN_ADDRESS)));
                mInfo.setVisitYear(c.getString(c.getColumnIndex(COLUMN_VISITYEAR)));
                mInfo.setVisitMonth(c.getString(c.getColumnIndex(COLUMN_VISITMONTH)));
                mInfo.setVisitDay(c.getString(c.getColumnIndex(COLUMN_VISITDAY)));
                mInfo.setCounselor(c.getString(c.getColumnIndex(COLUMN_COUNSELOR)));
                mInfo.setSignImagePath(c.getString(c.getColumnIndex(COLUMN_SIGNIMAGEPATH)));

                c.close();
                return mInfo;
            } else {
                c.close();
            }
        }
        return null;
    }

    // 핸드폰 번호로 고객 삭제
    public boolean deleteCustomerPre(String _phone) {
        // get all deleted items
        Cursor c = mDB.rawQuery("SELECT * FROM " + _TABLENAMEPRE +
                " WHERE " + COLUMN_PHONE + " = ?", new String[]{String.valueOf(_phone)});
        // Every matching row's image file is deleted before the rows themselves, since once the
        // rows are gone the paths to those files are lost. The cursor starts before the first row,
        // so moveToNext visits all of them. The final delete returns true when at least one row
        // had the phone.
        if ((c != null) && (c.getCount() != 0)) {
            while (c.moveToNext()) {
                // delete all deleted files
                String filePath = c.getString(c.getColumnIndex(COLUMN_PRESCRIPTION_IMAGEPATH));
                if (filePath != null) {
                    File file = new File(filePath);
                    if (file.exists()) file.delete();
                }
            }
        }
        c.close();
        // 등록된 핸드폰번호 기준으로 튜플 삭제
        return mDB.delete(_TABLENAMEPRE, COLUMN_PHONE + "=?", new String[]{String.valueOf(_phone)}) > 0;
    }

    // 아이디로 고객 삭제
    public boolean deleteCustomerPre(int _id) {
        // get all deleted items
        Cursor c = mDB.query(_TABLENAMEPRE, null,
                _ID + "=" + _id, null,
                null, null, null);
        // With the ID as primary key the query yields at most one row, so only that row's image
        // file is removed before the row itself.
        if ((c != null) && (c.getCount() != 0)) {
            // delete selected file
            c.moveToFirst();
            String filePath = c.getString(c.getColumnIndex(COLUMN_PRESCRIPTION_IMAGEPATH));
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists()) file.delete();
            }
        }
        // The read cursor is released before the delete; the result is true when the row existed
        // and was removed.
        c.close();
        // delete item
        return mDB.delete(_TABLENAMEPRE, _ID + "='" + _id + "'", null) > 0;
    }

    // 핸드폰 번호로 고객 삭제
    public boolean deleteCustomer(String phone) {
        // get selected item
        Cursor c = mDB.query(_TABLENAME, null,
                COLUMN_PHONE + "=?", new String[]{String.valueOf(phone)},
                null, null, null);

        // The sign image path is read from the first matching row only and that file removed,
        // while the delete afterwards removes every customer row with this phone. Diagnosis rows
        // for the phone are not touched here.
        if ((c != null) && (c.getCount() != 0)) {
            // delete selected file
            c.moveToFirst();
            String filePath = c.getString(c.getColumnIndex(COLUMN_SIGNIMAGEPATH));
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists()) file.delete();
            }
        }
        c.close();
        // 등록된 핸드폰번호 기준으로 튜플 삭제
        return mDB.delete(_TABLENAME, COLUMN_PHONE + "=?", new String[]{String.valueOf(phone)}) > 0;
    }

    /**
     * Loads one diagnosis row by ID, with its photos and image path. The ID is compared as a
     * quoted string, which SQLite converts to the integer key's type before comparing.
     */
    public CustomerPreItem getCustomerPreItem(int _id) {
        if (_id < 0) {
            return null;
        }
        Cursor c = mDB.rawQuery("SELECT * FROM " + _TABLENAMEPRE
                + " WHERE " + _ID + " = '" + _id + "'", null);
        if (c.moveToFirst()) {
            CustomerPreItem item = new CustomerPreItem();
            item.setID(c.getInt(c.getColumnIndex(_ID)));
            item.setName(c.getString(c.getColumnIndex(COLUMN_NAME)));
            item.setPhone(c.getString(c.getColumnIndex(COLUMN_PHONE)));
            item.setDiagnosisYear(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISYEAR)));
            item.setDiagnosisMonth(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISMONTH)));
            item.setDiagnosisDay(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISDAY)));
            item.setDiagnosisPart(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISPART)));
            item.setDiagnosisContent(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISCONTENT)));
            item.setPrescriptionContent(c.getString(c.getColumnIndex(COLUMN_PRESCRIPTIONCONTENT)));
            item.setPrescriptionPhoto1(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO1)));
            item.setPrescriptionPhoto2(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO2)));
            item.setPrescriptionPhoto3(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO3)));
            item.setPrescriptionPhoto4(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO4)));
            item.setPrescriptionPhoto5(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO5)));
            item.setImagePath(c.getString(c.getColumnIndex(COLUMN_PRESCRIPTION_IMAGEPATH)));
            // mCount is the cursor's row count, at most 1 for a primary-key lookup.
            item.setmCount(c.getCount());
            c.close();
            return item;
        } else {
            c.close();
        }
        return null;
    }

    /**
     * Returns the first diagnosis row the query yields for an exact phone match; with no ORDER BY,
     * first means first in the order SQLite returns the rows.
     */
    public CustomerPreItem getCustomerFirstPreItem(String phone) {
        if (phone == null || phone.isEmpty()) {
            return null;
        }
        Cursor c = mDB.rawQuery("SELECT * FROM " + _TABLENAMEPRE +
                " WHERE " + COLUMN_PHONE + " = ?", new String[]{phone});
        if (c.moveToFirst()) {
            CustomerPreItem item = new CustomerPreItem();
            item.setID(c.getInt(c.getColumnIndex(_ID)));
            item.setName(c.getString(c.getColumnIndex(COLUMN_NAME)));
            item.setPhone(c.getString(c.getColumnIndex(COLUMN_PHONE)));
            item.setDiagnosisYear(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISYEAR)));
            item.setDiagnosisMonth(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISMONTH)));
            item.setDiagnosisDay(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISDAY)));
            item.setDiagnosisPart(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISPART)));
            item.setDiagnosisContent(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISCONTENT)));
            item.setPrescriptionContent(c.getString(c.getColumnIndex(COLUMN_PRESCRIPTIONCONTENT)));
            item.setPrescriptionPhoto1(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO1)));
            item.setPrescriptionPhoto2(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO2)));
            item.setPrescriptionPhoto3(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO3)));
            item.setPrescriptionPhoto4(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO4)));
            item.setPrescriptionPhoto5(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO5)));
            item.setImagePath(c.getString(c.getColumnIndex(COLUMN_PRESCRIPTION_IMAGEPATH)));
            // Here mCount carries how many diagnosis rows share the phone; a customer with 3
            // visits gets 3 even though only the first row is returned.
            item.setmCount(c.getCount());
            c.close();
            return item;
        } else {
            c.close();
        }
        return null;
    }

    /**
     * Same query as getCustomerFirstPreItem but reads the last row, so a customer with a single
     * row gets that same row from both methods.
     */
    public CustomerPreItem getCustomerLastPreItem(String phone) {
        if (phone == null || phone.isEmpty()) {
            return null;
        }
        Cursor c = mDB.rawQuery("SELECT * FROM " + _TABLENAMEPRE +
                " WHERE " + COLUMN_PHONE + " = ?", new String[]{phone});
        // moveToLast is false only for an empty cursor, which leads to the null return.
        if (c.moveToLast()) {
            CustomerPreItem item = new CustomerPreItem();
            item.setID(c.getInt(c.getColumnIndex(_ID)));
            item.setName(c.getString(c.getColumnIndex(COLUMN_NAME)));
            item.setPhone(c.getString(c.getColumnIndex(COLUMN_PHONE)));
            item.setDiagnosisYear(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISYEAR)));
            item.setDiagnosisMonth(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISMONTH)));
            item.setDiagnosisDay(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISDAY)));
            item.setDiagnosisPart(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISPART)));
            item.setDiagnosisContent(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISCONTENT)));
            item.setPrescriptionContent(c.getString(c.getColumnIndex(COLUMN_PRESCRIPTIONCONTENT)));
            item.setPrescriptionPhoto1(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO1)));
            item.setPrescriptionPhoto2(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO2)));
            item.setPrescriptionPhoto3(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO3)));
            item.setPrescriptionPhoto4(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO4)));
            item.setPrescriptionPhoto5(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO5)));
            item.setImagePath(c.getString(c.getColumnIndex(COLUMN_PRESCRIPTION_IMAGEPATH)));
            item.setmCount(c.getCount());
            c.close();
            return item;
        } else {
            c.close();
        }
        return null;
    }

    // 핸드폰 번호로 고객 찾기 및 리스트 반환
    public CustomerPreItem[] getCustomerPreItems(String phone) {
        // A null or empty phone yields an empty array, not null, so callers can iterate the result
        // directly.
        ArrayList<CustomerPreItem> list = new ArrayList<>();
        if (phone == null || phone.isEmpty()) {
            return list.toArray(new CustomerPreItem[0]);
        }
        Cursor c = mDB.rawQuery("SELECT * FROM " + _TABLENAMEPRE +
                " WHERE " + COLUMN_PHONE + " = ?", new String[]{phone});
        // Unlike the single-row readers, mCount is not set on these items.
        while (c.moveToNext()) {
            CustomerPreItem item = new CustomerPreItem();
            item.setID(c.getInt(c.getColumnIndex(_ID)));
            item.setName(c.getString(c.getColumnIndex(COLUMN_NAME)));
            item.setPhone(c.getString(c.getColumnIndex(COLUMN_PHONE)));
            item.setDiagnosisYear(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISYEAR)));
            item.setDiagnosisMonth(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISMONTH)));
            item.setDiagnosisDay(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISDAY)));
            item.setDiagnosisPart(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISPART)));
            item.setDiagnosisContent(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISCONTENT)));
            item.setPrescriptionContent(c.getString(c.getColumnIndex(COLUMN_PRESCRIPTIONCONTENT)));
            item.setPrescriptionPhoto1(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO1)));
            item.setPrescriptionPhoto2(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO2)));
            item.setPrescriptionPhoto3(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO3)));
            item.setPrescriptionPhoto4(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO4)));
            item.setPrescriptionPhoto5(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO5)));
            item.setImagePath(c.getString(c.getColumnIndex(COLUMN_PRESCRIPTION_IMAGEPATH)));
            list.add(item);
        }
        c.close();
        return list.toArray(new CustomerPreItem[0]);
    }

    // 핸드폰 번호 + 날짜로 고객 찾기 및 리스트 반환
    public ArrayList<CustomerPreItem> getCustomerPreItemsFromDate(String phone, String year, String month, String day) {
        // Returns the diagnosis rows for one phone on one date; a missing or empty date part
        // returns an empty list without querying.
        ArrayList<CustomerPreItem> list = new ArrayList<>();
        if (year == null || year.isEmpty() ||
                month == null || month.isEmpty() ||
                day == null || day.isEmpty()) {
            return list;
        }
        // Every value is compared as exact text, so month 3 and month 03 count as different dates.
        Cursor c = mDB.rawQuery("SELECT * FROM " + _TABLENAMEPRE +
                " WHERE " + COLUMN_PHONE + " = ?" +
                " AND " + COLUMN_DIAGNOSISYEAR + " = ?" +
                " AND " + COLUMN_DIAGNOSISMONTH + " = ?" +
                " AND " + COLUMN_DIAGNOSISDAY + " = ?",
                new String[]{String.valueOf(phone), year, month, day});
        while (c.moveToNext()) {
            CustomerPreItem item = new CustomerPreItem();
            item.setID(c.getInt(c.getColumnIndex(_ID)));
            item.setName(c.getString(c.getColumnIndex(COLUMN_NAME)));
            item.setPhone(c.getString(c.getColumnIndex(COLUMN_PHONE)));
            item.setDiagnosisYear(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISYEAR)));
            item.setDiagnosisMonth(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISMONTH)));
            item.setDiagnosisDay(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISDAY)));
            item.setDiagnosisPart(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISPART)));
            item.setDiagnosisContent(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISCONTENT)));
            item.setPrescriptionContent(c.getString(c.getColumnIndex(COLUMN_PRESCRIPTIONCONTENT)));
            item.setPrescriptionPhoto1(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO1)));
            item.setPrescriptionPhoto2(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO2)));
            item.setPrescriptionPhoto3(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO3)));
            item.setPrescriptionPhoto4(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO4)));
            item.setPrescriptionPhoto5(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO5)));
            item.setImagePath(c.getString(c.getColumnIndex(COLUMN_PRESCRIPTION_IMAGEPATH)));
            list.add(item);
        }
        c.close();
        return list;
    }

    /**
     * Loads every diagnosis row, with all five photo blobs, into memory at once, so the cost grows
     * with the number and size of stored photos.
     */
    public CustomerPreItem[] getAllCustomerPreInfo() {
        ArrayList<CustomerPreItem> list = new ArrayList<>();
        Cursor c = mDB.query(_TABLENAMEPRE, null, null, null, null,
                null, null);
        while (c.moveToNext()) {
            CustomerPreItem item = new CustomerPreItem();
            item.setID(c.getInt(c.getColumnIndex(_ID)));
            item.setName(c.getString(c.getColumnIndex(COLUMN_NAME)));
            item.setPhone(c.getString(c.getColumnIndex(COLUMN_PHONE)));
            item.setDiagnosisYear(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISYEAR)));
            item.setDiagnosisMonth(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISMONTH)));
            item.setDiagnosisDay(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISDAY)));
            item.setDiagnosisPart(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISPART)));
            item.setDiagnosisContent(c.getString(c.getColumnIndex(COLUMN_DIAGNOSISCONTENT)));
            item.setPrescriptionContent(c.getString(c.getColumnIndex(COLUMN_PRESCRIPTIONCONTENT)));
            item.setPrescriptionPhoto1(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO1)));
            item.setPrescriptionPhoto2(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO2)));
            item.setPrescriptionPhoto3(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO3)));
            item.setPrescriptionPhoto4(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO4)));
            item.setPrescriptionPhoto5(c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO5)));
            item.setImagePath(c.getString(c.getColumnIndex(COLUMN_PRESCRIPTION_IMAGEPATH)));
            list.add(item);
        }
        c.close();
        return list.toArray(new CustomerPreItem[0]);
    }

    /**
     * Loads every customer row into an array, in the order SQLite returns them; an empty table
     * gives an empty array.
     */
    public CustomerInfoItem[] getAllCustomerInfo() {
        ArrayList<CustomerInfoItem> list = new ArrayList<>();
        Cursor c = mDB.query(_TABLENAME, null, null, null, null,
                null, null);
        while (c.moveToNext()) {
            CustomerInfoItem mInfo = new CustomerInfoItem();
            mInfo.setID(c.getInt(c.getColumnIndex(_ID)));
            mInfo.setName(c.getString(c.getColumnIndex(COLUMN_NAME)));
            mInfo.setPhone(c.getString(c.getColumnIndex(COLUMN_PHONE)));
            mInfo.setYear(c.getString(c.getColumnIndex(COLUMN_BIRTHYEAR)));
            mInfo.setMonth(c.getString(c.getColumnIndex(COLUMN_BIRTHMONTH)));
            mInfo.setDay(c.getString(c.getColumnIndex(COLUMN_BIRTHDAY)));
            mInfo.setCustomerCheck(c.getString(c.getColumnIndex(COLUMN_CUSTOMERCHECK)));
            mInfo.setSex(c.getString(c.getColumnIndex(COLUMN_SEX)));
            mInfo.setMarry(c.getString(c.getColumnIndex(COLUMN_MARRY)));
            mInfo.setEmail(c.getString(c.getColumnIndex(COLUMN_EMAIL)));
            mInfo.setEmailURL(c.getString(c.getColumnIndex(COLUMN_EMAILURL)));
            mInfo.setAddress(c.getString(c.getColumnIndex(COLUMN_ADDRESS)));
            mInfo.setVisitYear(c.getString(c.getColumnIndex(COLUMN_VISITYEAR)));
            mInfo.setVisitMonth(c.getString(c.getColumnIndex(COLUMN_VISITMONTH)));
            mInfo.setVisitDay(c.getString(c.getColumnIndex(COLUMN_VISITDAY)));
            mInfo.setCounselor(c.getString(c.getColumnIndex(COLUMN_COUNSELOR)));
            mInfo.setSignImagePath(c.getString(c.getColumnIndex(COLUMN_SIGNIMAGEPATH)));
            list.add(mInfo);
        }
        c.close();
        return list.toArray(new CustomerInfoItem[0]);
    }

    /**
     * Inner, non-static helper: its callbacks run inside the constructor's getWritableDatabase
     * call and can reach the manager's isInitialized flag and progress dialog methods.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * The helper keeps its own context reference for the directory lookups in onCreate and the
         * upgrade task; it holds the same value as the outer mContext.
         */
        Context mContext = null;

        public DatabaseHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "DatabaseHelper::onCreate");
            // Fresh install: both tables are created at the current schema, so none of the
            // version-3 migration work applies.
            db.execSQL(_CREATE);
            db.execSQL(_CREATE_PRE);

            // directory creation
            String sampleDir = Common.getSampleDir(mContext);
            File dir;
            // Creates the SCALP folder under the sample directory, with any missing parents.
            // isInitialized is not set here, so initSampleDataBase can still run its move later
            // when a sample database file exists.
            dir = new File(sampleDir + File.separator + "SCALP");
            if (!dir.exists()) dir.mkdirs();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            Log.d(TAG, "DatabaseHelper::onUpgrade");
            // Set during the constructor, before any caller can reach initSampleDataBase, so on
            // this instance that method returns at once and only the upgrade task moves the sample
            // data.
            isInitialized = true; // no need to create sample structure
            // Only an upgrade from below 3 to 3 or higher does the migration; any other upgrade
            // just sets the flag above.
            if(oldVersion < 3 && newVersion >= 3) {
                // DBVersion 3 Up-grade: the path columns are added here, before the database is
                // handed out, so its first reads and writes already find them.
                db.execSQL(
                        "ALTER TABLE " + _TABLENAME +
                                " ADD " + COLUMN_SIGNIMAGEPATH + " text not null DEFAULT '0'");
                // Existing diagnosis rows get '0' in the new path column until the task below
                // replaces it with a saved JPEG path, which happens only for rows whose photo1
                // decodes to a bitmap.
                db.execSQL(
                        "ALTER TABLE " + _TABLENAMEPRE +
                                " ADD " + COLUMN_PRESCRIPTION_IMAGEPATH + " text not null DEFAULT '0'");
                // to 3 version upgrade
                final UpgradeTask task = new UpgradeTask(db);
                // The task runs in the background, so onUpgrade returns before its file work is
                // done. SQLiteOpenHelper records the new version as soon as onUpgrade returns, so
                // if the task stops part way, onUpgrade is not called again on the next launch;
                // the sample DB, deleted only at its end, is then moved by initSampleDataBase.
                task.execute();
            }
        }

        /**
         * Performs the version-3 migration off the calling thread: it removes .doopi files, moves
         * sample pictures into per-category folders, and writes each diagnosis photo1 out as a
         * JPEG file into the path column that onUpgrade added.
         */
        class UpgradeTask extends AsyncTask<Void, Void, Void> {
            /**
             * The database handed to onUpgrade, kept so the background thread can go on reading
             * and updating it after onUpgrade has returned.
             */
            SQLiteDatabase mDataBase  = null;

            public UpgradeTask(SQLiteDatabase db) {
                mDataBase = db;
                Log.d(TAG, "DatabaseHelper::onUpgrade::UpgradeTask");
            }
            /**
             * Three steps run in order: remove old .doopi files, move sample pictures when the
             * sample database still exists, then convert diagnosis photos; the dialog is shown
             * only inside the second step.
             */
            @Override
            protected Void doInBackground(Void... params) {
                Log.d(TAG, "DatabaseHelper::onUpgrade");

                File[] files = null;
                File dir = new File(Common.getExternalDir());
                // Only files directly in the external directory are matched; subfolders are not
                // searched. listFiles returns null when the directory cannot be read, which the
                // check below handles.
                if (dir.exists()) files = dir.listFiles(new doopiFilter());
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file.exists()) file.delete();
                    }
                }

                // /data/data/com.cyvelio.microscope/databases/View_SamplePicture.db
                String sampleDbPath =
                        mContext.getDatabasePath("View_SamplePicture.db").getAbsolutePath();
                File sampleDbFile = new File(sampleDbPath);
                // The sample move is skipped when the file is absent, and with it the dialog; the
                // photo conversion below still runs, with its increments doing nothing.
                if (sampleDbFile.exists()) {
                    // Sample DB to File structure
                    {
                        Log.d(TAG, "DatabaseHelper::onUpgrade::Sample DB to File structure");
                        // Same attach, folder and copy sequence as initSampleDataBase, but on the
                        // database handle passed to onUpgrade.
                        mDataBase.execSQL("ATTACH DATABASE '" + sampleDbPath + "' AS old_sample");
                        String sampleDir = Common.getSampleDir(mContext);
                        String dirPath = Common.getExternalDir() + File.separator + "sample";
                        Cursor c = mDataBase.query("old_sample.address",
                                null, null, null, null, null, null);
                        while (c.moveToNext()) {
                            String name = c.getString(c.getColumnIndex("listviewitem"));
                            File data = new File(sampleDir + File.separator + name);
                            if (!data.exists()) data.mkdirs();
                        }
                        c.close();

                        c = mDataBase.query("old_sample.samplepicture",
                                null, null, null, null, null, null);
                        // The diagnosis table is counted only to size the dialog, which then
                        // covers both loops: 10 picture rows and 4 diagnosis rows give a maximum
                        // of 14, reached after the photo loop's last increment.
                        Cursor diag = mDataBase.query(_TABLENAMEPRE, null, null, null, null, null, null);
                        showProgressDialog(c.getCount() + diag.getCount());
                        diag.close(); // will be used at init dialog

                        while (c.moveToNext()) {
                            String category = c.getString(c.getColumnIndex("category"));
                            String filePath = c.getString(c.getColumnIndex("imagefilepath"));
                            File src_file = new File(dirPath + filePath);
                            if (src_file.exists()) {
                                File dst_file = new File(
                                        sampleDir + File.separator + category +File.separator + src_file.getName());
                                try {
                                    Utility.copyFile(src_file, dst_file);
                                    src_file.delete(); // delete old
                                }
                                catch (IOException ex) {
                                    ex.printStackTrace();
                                    Log.e(TAG, "DatabaseHelper::onUpgrade::Sample DB to File structure::copy fail=" + ex.toString());
                                }
                            }
                            incrementProgress();
                        }
                        c.close();

                        mDataBase.execSQL("DETACH DATABASE old_sample");
                        // With the file gone, a later initSampleDataBase on another manager
                        // instance finds nothing to move.
                        sampleDbFile.delete(); // delete sampel DB
                        Log.d(TAG, "DatabaseHelper::onUpgrade::Sample DB to File structure END");
                    }
                }

                // retrieve all diagnosis photo1 as bitmap, and then save to file
                Cursor c = mDataBase.query(_TABLENAMEPRE, null, null, null, null, null, null);
                // Each diagnosis row is visited once; rows whose photo1 does not give a bitmap
                // keep their blob and the '0' path default.
                while (c.moveToNext()) {
                    int _id = c.getInt(c.getColumnIndex(_ID));
                    String customername = c.getString(c.getColumnIndex(COLUMN_NAME));
                    String phoneNum = c.getString(c.getColumnIndex(COLUMN_PHONE));
                    byte[] data = c.getBlob(c.getColumnIndex(COLUMN_PRESCRIPTION_PHOTO1));
                    // Utility.getPhoto turns the stored bytes into a bitmap; a null result leaves
                    // the row unchanged.
                    Bitmap bitmap = Utility.getPhoto(data);
                    if (bitmap != null) {
                        // The file goes into a folder under the app directory named by the
                        // customer's name and phone joined with no separator, so Kim with 0101234
                        // gives Kim0101234, with a time-based file name from FilePresenter.
                        String fileName = Common.getAppDir(mContext) + File.separator
                                + customername + phoneNum + File.separator
                                + new FilePresenter().getFileNameTimeFormat() + ".jpg";
                        // A null path from saveBitmap is treated as a failed save: the row is only
                        // logged and keeps its blob.
                        String filePath = Utility.saveBitmap(mContext, fileName, bitmap);
                        if (filePath != null) {
                            ContentValues values = new ContentValues();
                            values.put(COLUMN_PRESCRIPTION_IMAGEPATH, filePath);
                            // Once the JPEG path is stored, photo1 is emptied so the image is not
                            // kept twice; this happens only after a successful save, so a failed
                            // save leaves the original bytes in place.
                            values.put(COLUMN_PRESCRIPTION_PHOTO1, new byte[0]);
                            String where = _ID + "=" + "'" + _id + "'";
                            mDataBase.update(_TABLENAMEPRE, values, where, null);
                            Log.d(TAG, "DatabaseHelper::onUpgrade::_id=" + _id + ",bitmap=" + filePath);
                        } else {
                            Log.e(TAG, "DatabaseHelper::onUpgrade::diagsis image save fail : _id=" + _id + ",bitmap=" + fileName);
                        }
                    }
                    // Every row advances the dialog, converted or not, matching the diagnosis
                    // count added to the maximum.
                    incrementProgress();
                }
                c.close();
                // Writes 3 into the database's stored version from the background task.
                mDataBase.setVersion(3); // change db version to 3
                // Queued after all increments from both loops; when no dialog was shown it does
                // nothing.
                dismissProgressDialog();
                return null;
            }

            /**
             * Accepts names ending in .doopi; the match is case-sensitive, so a name ending in
             * .DOOPI is kept.
             */
            private class doopiFilter implements FilenameFilter {
                @Override
                public boolean accept(File dir, String name) {
                    return (name.endsWith(".doopi"));
                }
            }
        }
    }
}
