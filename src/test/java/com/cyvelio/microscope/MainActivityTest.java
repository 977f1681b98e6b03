/*
 * Drives MainActivity under Robolectric. Each test starts it through launch, then acts on its
 * buttons, dialogs, permission results and activity results. It then checks what the shadows
 * recorded: started intents, requested permissions, registered receivers and stored preferences.
 * launch(false) grants nothing, so only the first test reaches the permission request and the
 * refusal dialog. tearDown runs TestSupport.reset after every test because several statics would
 * otherwise carry into the next test in the same JVM.
 */
package com.cyvelio.microscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvelio.microscope.model.util.Common;
import com.cyvelio.microscope.presenter.customerinformation.CustomerPresenter;
import com.cyvelio.microscope.view.album.AlbumMainActivity;
import com.cyvelio.microscope.view.camera.capture.CameraActivity;
import com.cyvelio.microscope.view.customerinformation.CustomerInformationList;
import com.cyvelio.microscope.view.main.MainActivity;
import com.cyvelio.microscope.view.samplepicture.SamplePictureCategoryActivity;
import com.cyvelio.microscope.view.setting.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /**
     * Permissions are granted before buildActivity, so the activity sees them from its first
     * lifecycle call. With permitted false the first test expects a request for all five
     * permissions.
     */
    private ActivityController<MainActivity> launch(boolean permitted) {
        if (permitted) {
            shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.INTERNET, Manifest.permission.CAMERA);
        }
        // The launcher intent is looked up through the package manager, so each launch also checks
        // that the manifest declares a launcher activity. A missing one fails on the message below
        // rather than inside buildActivity.
        Intent launcher = TestSupport.app().getPackageManager()
                .getLaunchIntentForPackage(TestSupport.app().getPackageName());
        assertNotNull("the manifest names a launcher", launcher);
        // setup() runs create, start, postCreate, resume and visible, so the returned controller
        // holds a fully shown activity.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** The start: also the README's start command, which prints what the main screen shows. */
    @Test
    public void launcherOpensMainScreen() {
        ActivityController<MainActivity> controller = launch(false);
        MainActivity activity = controller.get();
        // getLatestAlertDialog gives the last dialog shown during this test, so the warning popup
        // must have appeared during setup.
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        ShadowAlertDialog shadowPopup = shadowOf(popup);
        System.out.println("Main screen: " + activity.getTitle());
        for (int id : new int[]{R.id.btn_manage, R.id.btn_album, R.id.btn_manage_sample, R.id.icon_setting}) {
            System.out.println("  button: " + ((TextView) activity.findViewById(id)).getText());
        }
        // btn_diagnosis is read by its content description, not cast to TextView as the four ids
        // above are.
        System.out.println("  button: " + activity.findViewById(R.id.btn_diagnosis).getContentDescription());
        System.out.println("Popup: " + shadowPopup.getTitle() + " - " + shadowPopup.getMessage()
                + " [" + popup.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        assertEquals(activity.getString(R.string.string_warning_message), shadowPopup.getMessage());

        // missing permissions are asked for, the USB ids read, the battery receiver registered
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        // The launch is expected to have loaded the accepted USB ids. The constant pair matches,
        // while the same vendor with product 1 does not.
        assertTrue(Common.checkUsb(TestSupport.VENDOR, TestSupport.PRODUCT));
        assertFalse(Common.checkUsb(TestSupport.VENDOR, 1));
        // battery(15) sends level 15 of scale 100. Idling the main looper delivers it to the
        // receiver the activity registered, so the ratio reads 15.
        activity.sendBroadcast(TestSupport.battery(15));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(15, com.cyvelio.microscope.view.battery.BatteryReceiver.getRatio());

        // Clicking the positive button posts the dismissal, so the looper must idle before
        // isShowing turns false.
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());

        // a refused permission brings a dialog that asks again
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // In the grant results, -1 is PackageManager.PERMISSION_DENIED and 0 is
        // PERMISSION_GRANTED, so only the first of the five permissions is refused. The activity
        // must stay open and offer a dialog whose positive button issues a new request, which
        // assertNotSame checks by identity.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, 0, 0, 0, 0});
        assertFalse(activity.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        // The presenter is captured before destroy. After destroy, getInstance must hand out a
        // different object, and no BatteryReceiver may remain registered on the application.
        CustomerPresenter presenter = CustomerPresenter.getInstance(activity);
        controller.pause().stop().destroy();
        assertNotSame(presenter, CustomerPresenter.getInstance(TestSupport.app()));
        assertTrue(shadowOf(TestSupport.app()).getRegisteredReceivers().stream().noneMatch(
                r -> r.getBroadcastReceiver() instanceof com.cyvelio.microscope.view.battery.BatteryReceiver));
    }

    @Test
    public void menuOpensEachScreenOnlyWhenOnTopAndNoCameraIsPending() {
        // Every screen button is tried with all permissions granted. The pairs below map each view
        // id to the activity its click must start.
        ActivityController<MainActivity> controller = launch(true);
        MainActivity activity = controller.get();
        Object[][] buttons = {{R.id.btn_manage, CustomerInformationList.class}, {R.id.btn_album, AlbumMainActivity.class},
                {R.id.btn_manage_sample, SamplePictureCategoryActivity.class}, {R.id.icon_setting, SettingsActivity.class}};
        // With SettingsActivity reported on top of the task list, the manage click must start
        // nothing. Setting MainActivity back on top re-enables the buttons for the loop.
        TestSupport.topActivity(SettingsActivity.class);
        activity.findViewById(R.id.btn_manage).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        TestSupport.topActivity(MainActivity.class);
        for (Object[] button : buttons) {
            activity.findViewById((Integer) button[0]).performClick();
            assertEquals(((Class<?>) button[1]).getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // A permitted device with the accepted ids lets the diagnosis button open CameraActivity.
        // Right after that, the album click must start nothing until a pause and resume have
        // passed.
        TestSupport.attach(TestSupport.VENDOR, TestSupport.PRODUCT, true);
        activity.findViewById(R.id.btn_diagnosis).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_album).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.pause().resume();
        activity.findViewById(R.id.btn_album).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void touchSwapsThePressedImageAndBack() {
        MainActivity activity = launch(true).get();
        // Each row holds a button id, the ImageView that shows its picture, the pressed drawable
        // and the normal drawable.
        int[][] pairs = {{R.id.btn_manage, R.id.btn_manage_dummy, R.drawable.main_btn_01_press, R.drawable.main_btn_01},
                {R.id.btn_album, R.id.btn_album_dummy, R.drawable.main_btn_02_press, R.drawable.main_btn_02},
                {R.id.btn_manage_sample, R.id.btn_manage_sample_dummy, R.drawable.main_btn_03_press, R.drawable.main_btn_03}};
        for (int[] pair : pairs) {
            View button = activity.findViewById(pair[0]);
            ImageView image = activity.findViewById(pair[1]);
            // The arguments are downTime 0, eventTime 0, the action, x 1, y 1 and metaState 0.
            // ACTION_DOWN must show the pressed drawable, and ACTION_CANCEL must restore the
            // normal one.
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertEquals(pair[2], shadowOf(image.getDrawable()).getCreatedFromResId());
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
            assertEquals(pair[3], shadowOf(image.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void serialCheckResultIsKeptOrClosesTheScreen() {
        ActivityController<MainActivity> controller = launch(true);
        Intent check = new Intent("serial.check");
        // receiveResult hands the result to the request started just before with this intent, so
        // each result needs its own startActivityForResult.
        controller.get().startActivityForResult(check, 0);
        // Result code 2 must store 98741 under SerialCheck in DoopiPref and leave the screen open;
        // getInt's default of 0 makes a missing key fail. Result code 1 must finish the activity.
        shadowOf(controller.get()).receiveResult(check, 2, null);
        assertEquals(98741, TestSupport.app().getSharedPreferences("DoopiPref", 0).getInt("SerialCheck", 0));
        assertFalse(controller.get().isFinishing());
        controller.get().startActivityForResult(check, 0);
        shadowOf(controller.get()).receiveResult(check, 1, null);
        assertTrue(controller.get().isFinishing());
    }
}
