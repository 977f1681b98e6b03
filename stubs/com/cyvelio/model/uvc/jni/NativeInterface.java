/*
 * Stand-in for the USB (UVC) camera library's native interface. There is no microscope here: the
 * frame modes are those of a microscope with MJPG 1280x720 and 640x480 and YUY2 640x480, unless a
 * caller sets others with setFrameModes.
 */
package com.cyvelio.model.uvc.jni;

public final class NativeInterface {

    public enum NativeFrameFormat {
        MJPG,
        YUY2
    }

    private static final String DEFAULT_MODES = "MJPG#1280x720@MJPG#640x480@YUY2#640x480";
    private static String sFrameModes = DEFAULT_MODES;

    /** Modes as FORMAT#WxH joined by '@'; null restores the default microscope. */
    public static void setFrameModes(String modes) {
        sFrameModes = modes != null ? modes : DEFAULT_MODES;
    }

    /** The usbfs root of the device, its name without the bus and device numbers. */
    public static String getUSBFSName(USBMonitor.UsbControlBlock ctrlBlock) {
        String name = ctrlBlock.getDeviceName();
        int end = name.lastIndexOf('/', name.lastIndexOf('/') - 1);
        return end > 0 ? name.substring(0, end) : "/dev/bus/usb";
    }

    public static String getFrameInfo(int productId, int vendorId, int fileDescriptor,
                                      String usbfsName, int busNum, int devNum) {
        return sFrameModes;
    }
}
