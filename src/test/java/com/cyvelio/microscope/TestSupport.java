/*
 * Shared helpers for the two test classes. They stand in for the host through Robolectric shadows:
 * attach puts a USB device in the UsbManager, topActivity sets the running task list, and battery
 * builds the broadcast a battery change sends. image writes a JPEG file for use as a capture, and
 * reset clears statics. The staging calls must run before the action that reads their state.
 */
package com.cyvelio.microscope;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;

import org.robolectric.RuntimeEnvironment;

import com.cyvelio.microscope.presenter.customerinformation.CustomerPresenter;
import com.cyvelio.microscope.view.camera.capture.CameraActivity;
import com.cyvelio.model.uvc.jni.NativeInterface;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

/** What the host plays in the tests: the USB manager, the task list, the battery; and resets. */
public final class TestSupport {
    /**
     * The vendor and product pair the tests expect to be accepted once the app has loaded its USB
     * ids.
     */
    public static final int VENDOR = 1423;
    public static final int PRODUCT = 37384;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static UsbDevice attach(int vendor, int product, boolean permitted) {
        // The name follows /dev/bus/usb/BUS/DEV, so the stub UsbControlBlock reads bus 1 and
        // device 2 from it. The serial reader answers "1" for any package.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendor, product, 0, 0, 0,
                null, null, "1.0", new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // permitted decides whether the UsbManager reports permission for this device.
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    public static void topActivity(Class<?> activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // setTasks replaces the whole task list with this single task, so code that asks for
        // running tasks sees the given class on top.
        task.topActivity = new ComponentName(app(), activity);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    public static Intent battery(int level) {
        // With a scale of 100 the level is already a percentage; battery(15) means 15 of 100.
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    /** A small JPEG file, as a capture. */
    public static String image(File file) throws IOException {
        // Creates missing folders, such as a new sample category, before writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a blank 320x240 bitmap as JPEG at quality 90, whatever extension the file
            // name carries.
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /** Static state that outlives one test in this JVM. */
    public static void reset() {
        // The click time goes back to 0, the battery ratio to 100, and the frame modes to the
        // stub's default. The stored camera activity is cleared and the presenter is force-closed.
        ReflectionHelpers.setStaticField(CameraActivity.class, "mLastClickTime", 0L);
        ReflectionHelpers.setStaticField(com.cyvelio.microscope.view.battery.BatteryReceiver.class, "sRatio", 100);
        NativeInterface.setFrameModes(null);
        com.cyvelio.microscope.model.util.Common.setCameraActivity(null);
        CustomerPresenter.getInstance(app()).forceClose();
    }
}
