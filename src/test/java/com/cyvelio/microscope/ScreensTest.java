/*
 * Tests the screens reached from the main menu: the registration form, the customer list, the
 * album, the sample categories and the settings help page. Each screen is built with Robolectric
 * over the real database, which db() reaches through the CustomerPresenter of the application
 * context. Tests seed that database directly or through the presenter, then check rows, toasts and
 * started intents. Image files come from TestSupport.image under the app's diagnosis and sample
 * folders. tearDown resets the shared statics after each test.
 */
package com.cyvelio.microscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvelio.microscope.model.database.CustomerInfoItem;
import com.cyvelio.microscope.model.database.CustomerPreItem;
import com.cyvelio.microscope.model.database.DatabaseManager;
import com.cyvelio.microscope.model.util.Common;
import com.cyvelio.microscope.presenter.customerinformation.CustomerPresenter;
import com.cyvelio.microscope.view.album.AlbumMainActivity;
import com.cyvelio.microscope.view.camera.capture.CameraActivity;
import com.cyvelio.microscope.view.customerinformation.CustomerInformationList;
import com.cyvelio.microscope.view.customerinformation.PersonalInformationCollectionAgreement;
import com.cyvelio.microscope.view.help.HelperActivity;
import com.cyvelio.microscope.view.samplepicture.SamplePictureCategoryActivity;
import com.cyvelio.microscope.view.setting.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private static DatabaseManager db() {
        return CustomerPresenter.getInstance(TestSupport.app()).getDatabaseManager();
    }

    /**
     * Sets all three fields before pressing save. This lets one form be reused across cases, with
     * no earlier input left behind.
     */
    private static void fill(Activity form, boolean agree, String name, String phone) {
        ((CheckBox) form.findViewById(R.id.check_agree)).setChecked(agree);
        ((EditText) form.findViewById(R.id.edit_name)).setText(name);
        ((EditText) form.findViewById(R.id.edit_phone)).setText(phone);
        form.findViewById(R.id.btn_save).performClick();
    }

    @Test
    public void registrationSavesTheCustomerAndTheCapture() throws Exception {
        // The capture file is written into the diagnosis folder. It reaches the form only through
        // the INTENT_CAPTURE_IMAGE extra.
        String capture = TestSupport.image(new File(Common.getDiagnosisDir(TestSupport.app()), "capture_1.png"));
        Intent intent = new Intent().putExtra("INTENT_CAPTURE_IMAGE", capture);
        Activity form = Robolectric.buildActivity(PersonalInformationCollectionAgreement.class, intent).setup().get();
        fill(form, true, "Park", "01099998888");
        assertTrue(form.isFinishing());
        CustomerInfoItem saved = db().getCustomerInfo("Park", "01099998888");
        // Saving with the box checked must store "1" as the customer check.
        assertEquals("1", saved.getCustomerCheck());
        CustomerPreItem record = db().getCustomerFirstPreItem("01099998888");
        // The stored record is compared with the capture by file size, not by path, so the form
        // may store the image under another name.
        assertEquals(new File(capture).length(), new File(record.getImagePath()).length());
    }

    @Test
    public void registrationRefusesWithAMessage() {
        // A customer already holds phone 0102222, so the last case can only fail on the
        // duplicate-phone rule.
        db().insertCustomer(customer("Choi", "0102222"));
        Activity form = Robolectric.buildActivity(PersonalInformationCollectionAgreement.class).setup().get();
        // Each case is agreement, name, phone and expected toast string. In order they cover:
        // agreement unchecked, empty name, a phone of one space (which counts as missing), and an
        // existing phone. After all four, the form stays open and the database still has one
        // customer.
        Object[][] cases = {{false, "Han", "0103333", R.string.str_agree_required},
                {true, "", "0103333", R.string.str_input_name_phone}, {true, "Han", " ", R.string.str_input_name_phone},
                {true, "Han", "0102222", R.string.str_phone_exist}};
        for (Object[] c : cases) {
            fill(form, (Boolean) c[0], (String) c[1], (String) c[2]);
            assertEquals(form.getString((Integer) c[3]), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(form.isFinishing());
        assertEquals(1, db().getCustomerCount());
    }

    /**
     * Builds a customer with a fixed past visit date. Its row is therefore not expected to show
     * the "today" label that a presenter registration shows.
     */
    static CustomerInfoItem customer(String name, String phone) {
        CustomerInfoItem item = new CustomerInfoItem();
        item.setName(name);
        item.setPhone(phone);
        item.setVisitYear("2020");
        item.setVisitMonth("3");
        item.setVisitDay("4");
        return item;
    }

    @Test
    public void customerListShowsVisitsAndStartsTheirDiagnosis() {
        db().insertCustomer(customer("Kang", "0104444"));
        // Registering through the presenter, with null as the third argument, is expected to give
        // the second row today's date label.
        CustomerPresenter.getInstance(TestSupport.app()).registerCustomer("Yoon", "0105555", null);
        ActivityController<CustomerInformationList> controller =
                Robolectric.buildActivity(CustomerInformationList.class).setup();
        CustomerInformationList list = controller.get();
        ListView view = list.getListView();
        assertEquals(2, view.getAdapter().getCount());
        // populateItems lays out the rows, so getChildAt can return them. Before this the ListView
        // has no children.
        shadowOf(view).populateItems();
        TextView date = view.getChildAt(1).findViewById(android.R.id.text2);
        assertEquals(list.getString(R.string.str_today), date.getText().toString());
        // The first row's text1 is the name and phone joined by two spaces.
        assertEquals("Kang  0104444", ((TextView) view.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

        // The USB ids are loaded from resources before attaching. This way the device with
        // TestSupport's ids is accepted, and the row click opens CameraActivity with that customer
        // in INTENT_CUSTOMER_INFO.
        Common.initUSBID(list.getResources());
        TestSupport.attach(TestSupport.VENDOR, TestSupport.PRODUCT, true);
        shadowOf(view).performItemClick(1);
        Intent diagnosis = shadowOf(list).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), diagnosis.getComponent().getClassName());
        assertEquals("0105555", ((CustomerInfoItem) diagnosis.getParcelableExtra("INTENT_CUSTOMER_INFO")).getPhone());

        // Menu item id 1 opens the registration form.
        list.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(PersonalInformationCollectionAgreement.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // A row inserted straight into the database must show up only after a pause and resume,
        // which raises the count from 2 to 3.
        db().insertCustomer(customer("Jang", "0106666"));
        controller.pause().resume();
        assertEquals(3, view.getAdapter().getCount());
    }

    @Test
    public void albumSharesOneImageOrTheLastHundred() throws Exception {
        CustomerPresenter presenter = CustomerPresenter.getInstance(TestSupport.app());
        CustomerInfoItem item = customer("Seo", "0107777");
        String capture = TestSupport.image(new File(Common.getDiagnosisDir(TestSupport.app()), "c.png"));
        // 101 captures are saved for one customer, one more than the sharing limit checked below.
        for (int i = 0; i < 101; i++) {
            assertTrue(presenter.saveCapture(item, capture));
        }
        AlbumMainActivity album = Robolectric.buildActivity(AlbumMainActivity.class).setup().get();
        ListView view = album.getListView();
        assertEquals(101, view.getAdapter().getCount());
        // Tapping the first item must start a chooser wrapping an ACTION_SEND. Its stream must
        // point to a non-empty copy inside the export folder.
        shadowOf(view).performItemClick(0);
        Intent chooser = shadowOf(album).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File export = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(Common.getExportDir()), export.getParentFile());
        assertTrue(export.length() > 0);

        // Menu item id 1 shares in bulk. Of the 101 images only 100 are sent, together with a
        // toast formatted with 100.
        album.onOptionsItemSelected(new RoboMenuItem(1));
        share = shadowOf(album).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(100, uris.size());
        // The first shared file must carry the name of the record at index 1 of
        // getAllCustomerPreInfo, so the record at index 0 is not the first one sent.
        String first = db().getAllCustomerPreInfo()[1].getImagePath();
        assertEquals(new File(first).getName(), new File(uris.get(0).getPath()).getName());
        assertEquals(album.getString(R.string.str_the_maximum_number_of_images_exceeded, 100),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sampleCategoriesListFoldersWithTheirCounts() throws Exception {
        // db() is called only to create the presenter and its database before the category screen
        // opens.
        db();
        // Only HAIR gets files, two JPEGs. SCALP is still expected, with a count of 0, so the list
        // is not limited to folders that hold images.
        File hair = new File(Common.getSampleDir(TestSupport.app()), "HAIR");
        TestSupport.image(new File(hair, "1.jpg"));
        TestSupport.image(new File(hair, "2.jpg"));
        ListView view = Robolectric.buildActivity(SamplePictureCategoryActivity.class).setup().get().getListView();
        assertEquals(2, view.getAdapter().getCount());
        assertEquals("HAIR (2)", view.getAdapter().getItem(0));
        assertEquals("SCALP (0)", view.getAdapter().getItem(1));
    }

    @Test
    public void helpOpensThePageOfTheLocale() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Item 0 of the settings list opens HelperActivity. Its intent is reused to build one help
        // page per locale.
        shadowOf(settings.getListView()).performItemClick(0);
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(HelperActivity.class.getName(), help.getComponent().getClassName());
        String[][] locales = {{"en", "help"}, {"ko", "help_ko"}, {"zh-rTW", "help_zh"}};
        for (String[] locale : locales) {
            // setQualifiers applies to activities built afterwards, so each pass builds a new
            // HelperActivity. The zh-rTW locale is expected to load the help_zh folder.
            RuntimeEnvironment.setQualifiers(locale[0]);
            WebView page = Robolectric.buildActivity(HelperActivity.class, help).setup().get()
                    .findViewById(R.id.webViewHelper);
            assertEquals("file:///android_asset/" + locale[1] + "/index.htm", shadowOf(page).getLastLoadedUrl());
        }
    }
}
