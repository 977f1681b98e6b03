/*
 * Stand-in for the USB (UVC) camera library's preview view. There is no sensor here: start and
 * stop only keep the running state and hand the callbacks, takePicture hands a plain frame of the
 * set size, and the camera key (KEYCODE_CAMERA), the microscope's button, hands onCaptureKeyPress.
 */
package com.cyvelio.model.uvc.jni;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

/**
 * The view keeps the frame settings and a running flag; start does nothing until
 * setUsbControlBlock has given a control block, and a second start or stop without the other in
 * between hands no callback.
 */
public class SurfaceCamera extends View {
    private ISurfaceCallback mCallback;
    private int mWidth = 640;
    private int mHeight = 480;
    private NativeInterface.NativeFrameFormat mFormat = NativeInterface.NativeFrameFormat.MJPG;
    private int mFrameRate = 30;
    private USBMonitor.UsbControlBlock mCtrlBlock;
    private boolean mRunning = false;

    public SurfaceCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
    }

    public void setSurfaceCameraCallback(ISurfaceCallback callback) {
        mCallback = callback;
    }

    public void setFrameSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getFrameWidth() {
        return mWidth;
    }

    public int getFrameHeight() {
        return mHeight;
    }

    public void setFrameFmt(NativeInterface.NativeFrameFormat format) {
        mFormat = format;
    }

    public NativeInterface.NativeFrameFormat getFrameFmt() {
        return mFormat;
    }

    public void setFrameRate(int rate) {
        mFrameRate = rate;
    }

    public void setUsbControlBlock(USBMonitor.UsbControlBlock ctrlBlock) {
        mCtrlBlock = ctrlBlock;
    }

    public void start() {
        if (mRunning || mCtrlBlock == null) return;
        mRunning = true;
        if (mCallback != null) mCallback.onStarted();
    }

    public void stop() {
        if (!mRunning) return;
        mRunning = false;
        if (mCallback != null) mCallback.onStoped();
    }

    public boolean isRunning() {
        return mRunning;
    }

    public void takePicture() {
        if (mCallback != null) {
            mCallback.onTakePicture(Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_CAMERA && mCallback != null) {
            mCallback.onCaptureKeyPress();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
