/*
 * Robolectric tests that drive the microscope diagnosis flow from end to end:
 * Common.startDiagnosis launched from a bare caller activity, the USB permission broadcast, the
 * CameraActivity preview and resolution toggle, closing on detach or low battery, and saving
 * captures to the diagnosis folder, a customer folder or the registration screen. Each test builds
 * its microscope through TestSupport.attach, and most reach a running camera through the camera
 * helper. setUp loads the USB ids before any device is attached, and tearDown resets the shared
 * TestSupport state so one test's devices and battery level don't leak into the next.
 */
package com.cyvelio.microscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;

import com.cyvelio.microscope.model.database.CustomerInfoItem;
import com.cyvelio.microscope.model.database.CustomerPreItem;
import com.cyvelio.microscope.model.util.Common;
import com.cyvelio.microscope.presenter.customerinformation.CustomerPresenter;
import com.cyvelio.microscope.view.battery.BatteryReceiver;
import com.cyvelio.microscope.view.camera.capture.CameraActivity;
import com.cyvelio.microscope.view.customerinformation.PersonalInformationCollectionAgreement;
import com.cyvelio.model.uvc.jni.NativeInterface;
import com.cyvelio.model.uvc.jni.SurfaceCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DiagnosisTest {
    /**
     * A plain Activity that plays the launching screen: its shadow records the intents
     * startDiagnosis starts, and it sends the broadcasts the camera screen and permission receiver
     * react to.
     */
    private Activity caller;

    @Before
    public void setUp() {
        // Loads the USB ids from the app's resources before each test so startDiagnosis and
        // CameraActivity can compare attached devices against them.
        Common.initUSBID(TestSupport.app().getResources());
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /**
     * Fails the test if startDiagnosis refuses, then returns the intent it started, or null when
     * it is still waiting for USB permission.
     */
    private Intent startDiagnosis(CustomerInfoItem customer) {
        assertTrue(Common.startDiagnosis(caller, customer));
        return shadowOf(caller).getNextStartedActivity();
    }

    /**
     * Attaches a permitted, supported microscope first so the launch succeeds, then builds
     * CameraActivity from the real launch intent and runs it through setup to a resumed, visible
     * screen.
     */
    private ActivityController<CameraActivity> camera(CustomerInfoItem customer) {
        TestSupport.attach(TestSupport.VENDOR, TestSupport.PRODUCT, true);
        return Robolectric.buildActivity(CameraActivity.class, startDiagnosis(customer)).setup();
    }

    /**
     * Broadcast receivers, fragment transactions and posted work only run once the main looper is
     * idled.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startDiagnosisOpensCameraWithCustomerAndCaller() {
        TestSupport.attach(TestSupport.VENDOR, TestSupport.PRODUCT, true);
        CustomerInfoItem customer = new CustomerInfoItem();
        customer.setName("Kim");
        Intent intent = startDiagnosis(customer);
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        // The caller's class name travels as a string extra, and the customer travels as a
        // parcelable that must survive the round trip.
        assertEquals(Activity.class.getName(), intent.getStringExtra(CameraActivity.INTENT_PARENT_ACTIVITY));
        assertEquals("Kim", ((CustomerInfoItem) intent.getParcelableExtra(CameraActivity.INTENT_CUSTOMER_INFO)).getName());
    }

    @Test
    public void usbPermissionIsAskedThenGranted() {
        // The device is attached without permission, so startDiagnosis returns true but starts
        // nothing until the permission broadcast arrives.
        UsbDevice device = TestSupport.attach(TestSupport.VENDOR, TestSupport.PRODUCT, false);
        assertTrue(Common.startDiagnosis(caller, null));
        assertNull(shadowOf(caller).getNextStartedActivity());
        // The action string has to match the one the permission receiver listens for; the extras
        // carry the device and the user's answer.
        caller.sendBroadcast(new Intent("com.cyvelio.opticalscope.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertEquals(CameraActivity.class.getName(),
                shadowOf(caller).getNextStartedActivity().getComponent().getClassName());
        // refused the next time: a message, no camera
        assertTrue(Common.startDiagnosis(caller, null));
        caller.sendBroadcast(new Intent("com.cyvelio.opticalscope.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        idle();
        assertNull(shadowOf(caller).getNextStartedActivity());
        assertEquals(caller.getString(R.string.str_no_access_microscope), toast());
    }

    @Test
    public void startDiagnosisRefusesWithAMessage() {
        // Four refusals in turn, each returning false with its own toast: no device, a device
        // whose product id 1 isn't accepted, a camera screen already running, and a battery level
        // of 19.
        assertFalse(Common.startDiagnosis(caller, null));
        assertEquals(caller.getString(R.string.not_connect), toast());
        TestSupport.attach(TestSupport.VENDOR, 1, true);
        assertFalse(Common.startDiagnosis(caller, null));
        assertEquals(caller.getString(R.string.not_connect), toast());
        ActivityController<CameraActivity> running = camera(null);
        assertFalse(Common.startDiagnosis(caller, null));
        assertEquals(caller.getString(R.string.string_is_running_camera), toast());
        // The running camera is torn down first so the next refusal is caused by the battery
        // alone.
        running.pause().stop().destroy();
        new BatteryReceiver().onReceive(caller, TestSupport.battery(19));
        assertFalse(Common.startDiagnosis(caller, null));
        assertEquals(caller.getString(R.string.low_battery), toast());
        assertNull(shadowOf(caller).getNextStartedActivity());
    }

    @Test
    public void previewPicksTheFrameModeAndTogglesResolution() {
        CameraActivity activity = camera(null).get();
        SurfaceCamera surface = activity.findViewById(R.id.surfacecamera);
        Button resolution = activity.findViewById(R.id.btn_resolution);
        assertTrue(surface.isRunning());
        assertEquals(640, surface.getFrameWidth());
        assertEquals(NativeInterface.NativeFrameFormat.MJPG, surface.getFrameFmt());
        assertTrue(resolution.isEnabled());
        resolution.performClick();
        assertEquals("HD", resolution.getText().toString());
        assertEquals(1280, surface.getFrameWidth());
        assertTrue(surface.isRunning());
        resolution.performClick();
        assertEquals(480, surface.getFrameHeight());
    }

    @Test
    public void vgaOnlyMicroscopeUsesYuvAndNoHd() {
        // Only YUY2 at 640x480 is offered, so the preview falls back to YUY2 and the resolution
        // button is disabled.
        NativeInterface.setFrameModes("YUY2#640x480");
        CameraActivity activity = camera(null).get();
        SurfaceCamera surface = activity.findViewById(R.id.surfacecamera);
        assertEquals(NativeInterface.NativeFrameFormat.YUY2, surface.getFrameFmt());
        assertEquals(640, surface.getFrameWidth());
        assertFalse(activity.findViewById(R.id.btn_resolution).isEnabled());
    }

    @Test
    public void cameraClosesWithoutAUsableMicroscope() {
        // An intent built directly, bypassing startDiagnosis, so CameraActivity's own checks
        // decide: no device, a device without permission, then an unsupported product id 2, each
        // finishing the screen with its own toast.
        Intent intent = new Intent(caller, CameraActivity.class);
        assertTrue(Robolectric.buildActivity(CameraActivity.class, intent).setup().get().isFinishing());
        assertEquals(caller.getString(R.string.str_no_microscope), toast());
        UsbDevice device = TestSupport.attach(TestSupport.VENDOR, TestSupport.PRODUCT, false);
        assertTrue(Robolectric.buildActivity(CameraActivity.class, intent).setup().get().isFinishing());
        assertEquals(caller.getString(R.string.str_no_access_microscope), toast());
        // The unpermitted device is removed so that only the product-2 device is seen by the third
        // launch.
        shadowOf((UsbManager) caller.getSystemService(UsbManager.class)).removeUsbDevice(device);
        TestSupport.attach(TestSupport.VENDOR, 2, true);
        assertTrue(Robolectric.buildActivity(CameraActivity.class, intent).setup().get().isFinishing());
        assertEquals(caller.getString(R.string.str_device_not_support), toast());
    }

    @Test
    public void detachAndLowBatteryCloseTheCamera() {
        // Parallel arrays: action i is expected to close the camera with message i.
        String[] actions = {UsbManager.ACTION_USB_DEVICE_DETACHED, Intent.ACTION_BATTERY_LOW};
        int[] messages = {R.string.str_device_disconnect, R.string.low_battery};
        for (int i = 0; i < actions.length; i++) {
            ActivityController<CameraActivity> controller = camera(null);
            SurfaceCamera surface = controller.get().findViewById(R.id.surfacecamera);
            // A capture is taken first so the capture fragment is showing; the close must remove
            // it as well.
            controller.get().findViewById(R.id.btn_image_capture).performClick();
            idle();
            if (i == 0) {
                // the detach reaches the screen in the background too, after its state was saved
                controller.pause().saveInstanceState(new Bundle()).stop();
            }
            caller.sendBroadcast(new Intent(actions[i]));
            idle();
            assertFalse(surface.isRunning());
            assertNull(controller.get().getFragmentManager().findFragmentById(R.id.layout_capture));
            assertTrue(controller.get().isFinishing());
            assertEquals(caller.getString(messages[i]), toast());
            (i == 0 ? controller : controller.pause().stop()).destroy();
            // Waiting two seconds keeps the next pass's launch clear of the relaunch guard checked
            // in relaunchWithinASecondCloses.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    @Test
    public void relaunchWithinASecondCloses() {
        // A relaunch 600 ms after closing finishes at once, while one 1600 ms after closing stays
        // open, so the guard window ends somewhere in between.
        camera(null).pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(camera(null).get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(camera(null).get().isFinishing());
    }

    @Test
    public void captureButtonAndKeySaveAndShowTheFrame() {
        CameraActivity activity = camera(null).get();
        File dir = new File(Common.getDiagnosisDir(activity));
        // The button saves one file into the diagnosis folder and shows it in the capture
        // fragment; back then only closes the fragment, not the screen.
        activity.findViewById(R.id.btn_image_capture).performClick();
        idle();
        assertEquals(1, dir.list().length);
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.layout_capture));
        activity.onBackPressed();
        idle();
        assertNull(activity.getFragmentManager().findFragmentById(R.id.layout_capture));
        assertFalse(activity.isFinishing());
        SurfaceCamera surface = activity.findViewById(R.id.surfacecamera);
        // The camera hardware key: ignored before 1500 ms have passed, then it saves a second
        // file, and pressed again while the capture is shown it closes the fragment without
        // saving.
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA);
        surface.dispatchKeyEvent(key);
        idle();
        assertEquals("the key waits for the logo", 1, dir.list().length);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        surface.dispatchKeyEvent(key);
        idle();
        assertEquals(2, dir.list().length);
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.layout_capture));
        surface.dispatchKeyEvent(key);
        idle();
        assertNull(activity.getFragmentManager().findFragmentById(R.id.layout_capture));
        assertEquals(2, dir.list().length);
    }

    @Test
    public void diagnosisFolderKeepsThirtyCaptures() {
        CameraActivity activity = camera(null).get();
        // 32 captures against a folder that ends up holding 30, so the folder never grows past 30
        // files.
        for (int i = 0; i < 32; i++) {
            activity.findViewById(R.id.btn_image_capture).performClick();
        }
        idle();
        assertEquals(30, new File(Common.getDiagnosisDir(activity)).list().length);
    }

    @Test
    public void captureIsSavedForTheCustomer() {
        // The customer is stored with the full number and fetched again by name and the first
        // seven digits of that number.
        CustomerPresenter.getInstance(TestSupport.app()).getDatabaseManager()
                .insertCustomer(ScreensTest.customer("Lee", "01012345678"));
        CustomerInfoItem customer = CustomerPresenter.getInstance(TestSupport.app()).getDatabaseManager()
                .getCustomerInfo("Lee", "0101234");
        CameraActivity activity = camera(customer).get();
        activity.findViewById(R.id.btn_image_capture).performClick();
        idle();
        // Confirming the save dialog writes a record for the customer and closes the capture
        // fragment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        CustomerPreItem[] records = CustomerPresenter.getInstance(activity).getDatabaseManager()
                .getCustomerPreItems("01012345678");
        assertEquals(1, records.length);
        File image = new File(records[0].getImagePath());
        assertTrue(image.length() > 0);
        // The image lands in a folder named by name and number joined, here Lee plus 01012345678,
        // under the app folder.
        assertEquals(new File(Common.getAppDir(activity), "Lee01012345678"), image.getParentFile());
        assertNull(activity.getFragmentManager().findFragmentById(R.id.layout_capture));
    }

    @Test
    public void captureWithoutCustomerOpensTheRegistration() {
        CameraActivity activity = camera(null).get();
        activity.findViewById(R.id.btn_image_capture).performClick();
        idle();
        // With no customer, confirming opens the registration screen and hands it the path of the
        // capture, which is still in the diagnosis folder.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent registration = shadowOf(activity).getNextStartedActivity();
        assertEquals(PersonalInformationCollectionAgreement.class.getName(), registration.getComponent().getClassName());
        String capture = registration.getStringExtra("INTENT_CAPTURE_IMAGE");
        assertEquals(new File(Common.getDiagnosisDir(activity)), new File(capture).getParentFile());
        assertNull(activity.getFragmentManager().findFragmentById(R.id.layout_capture));
    }
}
