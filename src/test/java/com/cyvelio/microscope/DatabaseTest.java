/*
 * Runs the customer database through the app's own CustomerPresenter under Robolectric. The tests
 * insert, find, update and delete customers and diagnosis records, and check that files on disk
 * follow the records. The other tests build an old sample database and a version 2 customer
 * database by hand, start MainActivity so that the app migrates them in the background, and poll
 * the main looper until the progress dialog has finished. The expected progress maximum counts one
 * step per sample picture row plus one per old record.
 */
package com.cyvelio.microscope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;

import com.cyvelio.microscope.model.database.CustomerInfoItem;
import com.cyvelio.microscope.model.database.CustomerPreItem;
import com.cyvelio.microscope.model.database.DatabaseManager;
import com.cyvelio.microscope.model.util.Common;
import com.cyvelio.microscope.model.util.Utility;
import com.cyvelio.microscope.presenter.customerinformation.CustomerPresenter;
import com.cyvelio.microscope.view.dialog.ProgressBarDialog;
import com.cyvelio.microscope.view.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * CustomerPresenter keeps a single instance across calls, so each test depends on this reset
     * to start from a new state.
     */
    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /**
     * Goes through the presenter singleton, so the test opens the database the same way the app
     * does.
     */
    private static DatabaseManager db() {
        return CustomerPresenter.getInstance(TestSupport.app()).getDatabaseManager();
    }

    /**
     * Year and month are fixed and only the day varies, so the tests of first and last record, and
     * of lookup by date, rely on the day.
     */
    private static CustomerPreItem record(String name, String phone, String day, String imagePath) {
        CustomerPreItem item = new CustomerPreItem();
        item.setName(name);
        item.setPhone(phone);
        item.setDiagnosisYear("2026");
        item.setDiagnosisMonth("12");
        item.setDiagnosisDay(day);
        item.setImagePath(imagePath);
        return item;
    }

    @Test
    public void customersAreSavedFoundUpdatedAndDeleted() throws Exception {
        DatabaseManager db = db();
        CustomerInfoItem kim = ScreensTest.customer("Kim Minsu", "010-1234-5678");
        kim.setSignImagePath(TestSupport.image(new File(Common.getCustomerSignDir(TestSupport.app()), "sign.png")));
        assertTrue(db.insertCustomer(kim));
        assertTrue(db.insertCustomer(ScreensTest.customer("Lee", "010-9999-0000")));
        // A null customer is rejected and is not counted.
        assertFalse(db.insertCustomer(null));
        assertEquals(2, db.getCustomerCount());
        assertEquals(2, db.getAllCustomerInfo().length);
        assertTrue(db.isPhoneExist("010-1234-5678"));
        // Only the whole phone number counts as existing. A prefix does not.
        assertFalse(db.isPhoneExist("010-1234"));

        // The two-argument lookup is expected to find a customer from part of the name and part of
        // the phone.
        CustomerInfoItem found = db.getCustomerInfo("Minsu", "1234");
        assertEquals("Kim Minsu", found.getName());
        // The three-argument lookup matches with "010-" but not with "010", and an empty piece
        // returns null.
        assertEquals("010-1234-5678", db.getCustomerInfo("Kim", "010-", "1234").getPhone());
        assertNull(db.getCustomerInfo("Kim", "010", "1234"));
        assertNull(db.getCustomerInfo("", "1234"));
        assertNull(db.getCustomerInfo("Kim", "", "1234"));
        assertEquals("Kim Minsu", db.getCustomerInfo(found.getID()).getName());
        assertNull(db.getCustomerInfo(-1));

        found.setName("Kim Minji");
        found.setEmail("kim@example.com");
        found.setVisitDay("5");
        assertTrue(db.updateCustomerInfo(found));
        CustomerInfoItem updated = db.getCustomerInfo(found.getID());
        assertEquals("Kim Minji", updated.getName());
        assertEquals("kim@example.com", updated.getEmail());
        assertEquals("5", updated.getVisitDay());

        assertTrue(db.deleteCustomer("010-1234-5678"));
        // Deleting the customer is expected to delete the signature image file as well. Deleting
        // the same phone a second time returns false.
        assertFalse(new File(kim.getSignImagePath()).exists());
        assertFalse(db.deleteCustomer("010-1234-5678"));
        assertEquals(1, db.getCustomerCount());
    }

    @Test
    public void recordsAreSavedFoundRenamedAndDeletedWithTheirFiles() throws Exception {
        DatabaseManager db = db();
        // The folder is named after the name and phone joined together, the same way
        // CustomerPresenter.saveCapture names it.
        String dir = Common.getAppDir(TestSupport.app()) + "/Kim0101";
        String first = TestSupport.image(new File(dir, "a.jpg"));
        String second = TestSupport.image(new File(dir, "b.jpg"));
        assertTrue(db.insertCustomerPre(record("Kim", "0101", "16", first)));
        assertTrue(db.insertCustomerPre(record("Kim", "0101", "17", second)));
        // A record may have an empty image path. The name may not be null, which the next check
        // shows.
        assertTrue(db.insertCustomerPre(record("Lee", "0202", "17", "")));
        assertFalse(db.insertCustomerPre(null));
        CustomerPreItem nameless = record("Lee", "0202", "17", "");
        nameless.setName(null);
        assertFalse(db.insertCustomerPre(nameless));

        assertEquals(3, db.getAllCustomerPreInfo().length);
        assertEquals(2, db.getCustomerPreItems("0101").length);
        // An empty phone matches no records.
        assertEquals(0, db.getCustomerPreItems("").length);
        CustomerPreItem firstItem = db.getCustomerFirstPreItem("0101");
        assertEquals("16", firstItem.getDiagnosisDay());
        // The first record for phone "0101" also carries the number of records found for that
        // phone, which is 2.
        assertEquals(2, firstItem.getmCount());
        assertEquals("17", db.getCustomerLastPreItem("0101").getDiagnosisDay());
        assertNull(db.getCustomerFirstPreItem(null));
        assertEquals(1, db.getCustomerPreItemsFromDate("0101", "2026", "12", "17").size());
        // An empty month matches no records, while the full date finds the one record of day 17.
        assertEquals(0, db.getCustomerPreItemsFromDate("0101", "2026", "", "17").size());
        assertEquals(first, db.getCustomerPreItem(firstItem.getID()).getImagePath());
        assertNull(db.getCustomerPreItem(-1));

        firstItem.setDiagnosisPart("scalp");
        firstItem.setPrescriptionContent("shampoo");
        firstItem.setPrescriptionPhoto2(new byte[]{1, 2});
        assertTrue(db.updateCustomerPreInfo(firstItem));
        CustomerPreItem updated = db.getCustomerPreItem(firstItem.getID());
        assertEquals("scalp", updated.getDiagnosisPart());
        assertEquals("shampoo", updated.getPrescriptionContent());
        assertArrayEquals(new byte[]{1, 2}, updated.getPrescriptionPhoto2());

        // Moves every record of one phone to a new name and phone. Afterwards the old phone finds
        // nothing.
        assertTrue(db.updateCustomerPreInfo("0101", "Kim Minji", "0303"));
        assertEquals(0, db.getCustomerPreItems("0101").length);
        assertEquals("Kim Minji", db.getCustomerLastPreItem("0303").getName());

        // Deleting by id removes only that record's file. Deleting by phone then removes the
        // remaining records and their files.
        assertTrue(db.deleteCustomerPre(firstItem.getID()));
        assertFalse(new File(first).exists());
        assertTrue(new File(second).exists());
        assertTrue(db.deleteCustomerPre("0303"));
        assertFalse(new File(second).exists());
        // Only the record with the empty path is left.
        assertEquals(1, db.getAllCustomerPreInfo().length);
    }

    /** The old sample database and the pictures that it names, under the external folder. */
    private static void oldSampleDatabase() throws Exception {
        // The old database lists two categories and three pictures. The picture "/gone.jpg" has no
        // file at all, and "s1.jpg" is made to fail its copy.
        File file = TestSupport.app().getDatabasePath("View_SamplePicture.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table address (_id integer primary key, listviewitem text)");
        old.execSQL("create table samplepicture (_id integer primary key, category text, imagefilepath text)");
        old.execSQL("insert into address (listviewitem) values ('HAIR'), ('SKIN')");
        old.execSQL("insert into samplepicture (category, imagefilepath) values ('HAIR', '/h1.jpg'), ('SKIN', '/gone.jpg'),"
                + " ('SKIN', '/s1.jpg')");
        old.close();
        // The pictures are placed under the external sample folder, where the migration looks for
        // them.
        TestSupport.image(new File(Common.getExternalDir() + "/sample/h1.jpg"));
        TestSupport.image(new File(Common.getExternalDir() + "/sample/s1.jpg"));
        // s1.jpg fails to copy: a folder stands where its copy would go
        new File(Common.getSampleDir(TestSupport.app()) + "/SKIN/s1.jpg").mkdirs();
    }

    /** Runs the app's start, which opens the database, and waits for the background work. */
    private static ProgressBarDialog startAndAwaitProgress() throws Exception {
        // setup runs the activity's create, start and resume, and that opens the database and
        // starts the background migration.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Polls up to 200 times with 50 ms between polls, which is about 10 seconds. Each poll
        // drains the main looper so that the task's progress and its dismiss calls are run.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Returns once the newest dialog is the progress dialog and is no longer showing,
            // which means the work has finished.
            if (dialog instanceof ProgressBarDialog && !dialog.isShowing()) {
                return (ProgressBarDialog) dialog;
            }
        }
        throw new AssertionError("the progress dialog was not shown and dismissed");
    }

    /**
     * A copied picture ends up in its category folder and is removed from the old place. A picture
     * that could not be copied stays where it was. The category folder exists anyway, and the old
     * database file is deleted.
     */
    private static void assertSamplesMoved() {
        String sampleDir = Common.getSampleDir(TestSupport.app());
        assertTrue(new File(sampleDir + "/HAIR/h1.jpg").length() > 0);
        assertTrue(new File(sampleDir + "/SKIN").isDirectory());
        assertFalse(new File(Common.getExternalDir() + "/sample/h1.jpg").exists());
        assertTrue("a picture that failed to copy is kept", new File(Common.getExternalDir() + "/sample/s1.jpg").exists());
        assertFalse(TestSupport.app().getDatabasePath("View_SamplePicture.db").exists());
    }

    @Test
    public void oldSampleDatabaseBecomesCategoryFolders() throws Exception {
        oldSampleDatabase();
        ProgressBarDialog dialog = startAndAwaitProgress();
        // 3 is one step per row of the old sample table, including the picture whose file is
        // missing.
        assertEquals(3, dialog.getMax());
        assertEquals(3, dialog.getProgress());
        assertSamplesMoved();
        // A "SCALP" folder is expected even though the old database names no such category.
        assertTrue(new File(Common.getSampleDir(TestSupport.app()) + "/SCALP").isDirectory());
    }

    @Test
    public void versionTwoDatabaseIsUpgraded() throws Exception {
        File file = TestSupport.app().getDatabasePath(DatabaseManager.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase v2 = SQLiteDatabase.openOrCreateDatabase(file, null);
        // This version 2 schema has no signature image column, and it keeps the photos as blobs in
        // the preaddress table.
        v2.execSQL("create table address (_id integer primary key autoincrement, customername text not null,"
                + " phonenumber text not null, birthday_year text not null, birthday_month text not null,"
                + " birthday_day text not null, customercheck text not null, sex text not null, marry text not null,"
                + " email text not null, sp_email text not null, customeraddress text not null,"
                + " visit_year text not null, visit_month text not null, visit_day text not null,"
                + " counselor text not null)");
        v2.execSQL("create table preaddress (_id integer primary key autoincrement, customername text not null,"
                + " diagnosis_year text not null, diagnosis_month text not null, diagnosis_day text not null,"
                + " diagnosis_part text not null, diagnosis_content text not null,"
                + " prescription_content text not null, phonenumber text not null, prescription_photo1 text not null,"
                + " prescription_photo2 blob not null, prescription_photo3 blob not null,"
                + " prescription_photo4 blob not null, prescription_photo5 blob not null)");
        // A 64 by 48 bitmap, so the width of the image file after the upgrade can be checked
        // against 64.
        byte[] photo = Utility.getBytes(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        for (byte[] photo1 : new byte[][]{photo, photo}) {
            ContentValues values = new ContentValues();
            for (String column : new String[]{"customername", "diagnosis_year", "diagnosis_month", "diagnosis_day",
                    "diagnosis_part", "diagnosis_content", "prescription_content"}) {
                // The customer name is set to a real value and every other text column to "1".
                values.put(column, column.equals("customername") ? "Kim" : "1");
            }
            values.put("phonenumber", "0101");
            values.put("prescription_photo1", photo1);
            for (int i = 2; i <= 5; i++) {
                values.put("prescription_photo" + i, new byte[0]);
            }
            v2.insert("preaddress", null, values);
        }
        // Setting the version to 2 is what makes the app run its upgrade on open.
        v2.setVersion(2);
        v2.close();
        new File(Common.getExternalDir()).mkdirs();
        // An empty file with this extension is expected to be deleted during the migration.
        File doopi = new File(Common.getExternalDir(), "old.doopi");
        doopi.createNewFile();
        oldSampleDatabase();

        List<Runnable> held = new ArrayList<>();
        // Holding back the AsyncTask work means only the part of the opening that runs straight
        // away is tested. The next insert proves the signature column already exists at that
        // point.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // the customer table has its sign image column as soon as it opens, before the background work
        assertTrue(db().insertCustomer(ScreensTest.customer("Kim", "0101")));
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held tasks are then released to the real thread pool so that the migration runs
        // while the activity starts.
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        ProgressBarDialog dialog = startAndAwaitProgress();
        // 3 sample rows plus 2 diagnosis records give 5 steps.
        assertEquals(3 + 2, dialog.getMax());
        assertEquals(3 + 2, dialog.getProgress());
        assertSamplesMoved();
        assertFalse(doopi.exists());
        CustomerPreItem[] records = db().getCustomerPreItems("0101");
        for (int i = 0; i < 2; i++) {
            // Each record's blob becomes a file in the customer's folder named from name and
            // phone. Decoding that file gives back the 64-pixel width, and the first photo array
            // is left empty.
            assertEquals(new File(Common.getAppDir(TestSupport.app()), "Kim0101"),
                    new File(records[i].getImagePath()).getParentFile());
            assertEquals(64, Utility.getPhoto(java.nio.file.Files.readAllBytes(
                    new File(records[i].getImagePath()).toPath())).getWidth());
            assertEquals(0, records[i].getPrescriptionPhoto1().length);
        }
    }
}
