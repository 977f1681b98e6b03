/*
 * Stand-in for the USB (UVC) camera library's USBMonitor, which drives the microscope device.
 * The device and its native library are not on these machines: this keeps the attached devices
 * and their permission in Android's UsbManager, hands USB detach (and a low battery) to the
 * listener, and connects a permitted device at once, as the library does once it has opened it.
 */
package com.cyvelio.model.uvc.jni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public final class USBMonitor {

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel();

        void onLowBattery();
    }

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    private boolean mRegistered = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                mListener.onDettach(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
            } else if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
                mListener.onLowBattery();
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context;
        mListener = listener;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void register() {
        if (mRegistered) return;
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        mContext.registerReceiver(mReceiver, filter);
        mRegistered = true;
    }

    public void unregister() {
        if (!mRegistered) return;
        mContext.unregisterReceiver(mReceiver);
        mRegistered = false;
    }

    public void destroy() {
        unregister();
    }

    public int getDeviceCount() {
        return getDeviceList().size();
    }

    public List<UsbDevice> getDeviceList() {
        return new ArrayList<UsbDevice>(mUsbManager.getDeviceList().values());
    }

    public boolean hasPermission(UsbDevice device) {
        return device != null && mUsbManager.hasPermission(device);
    }

    public void requestPermission(UsbDevice device) {
        if (hasPermission(device)) {
            mListener.onConnect(device, new UsbControlBlock(device), true);
        } else {
            mListener.onCancel();
        }
    }

    /**
     * The opened device: its ids, and the bus and device numbers from its name
     * (/dev/bus/usb/BUS/DEV).
     */
    public static final class UsbControlBlock {
        private final UsbDevice mDevice;

        UsbControlBlock(UsbDevice device) {
            mDevice = device;
        }

        public String getDeviceName() {
            return mDevice.getDeviceName();
        }

        public int getVenderId() {
            return mDevice.getVendorId();
        }

        public int getProductId() {
            return mDevice.getProductId();
        }

        public int getFileDescriptor() {
            return -1;
        }

        public int getBusNum() {
            return namePart(2);
        }

        public int getDevNum() {
            return namePart(1);
        }

        private int namePart(int fromEnd) {
            String[] parts = getDeviceName().split("/");
            try {
                return Integer.parseInt(parts[parts.length - fromEnd]);
            } catch (RuntimeException e) {
                return 0;
            }
        }
    }
}
