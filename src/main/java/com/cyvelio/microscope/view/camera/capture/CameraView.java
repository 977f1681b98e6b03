/*
 * Wraps camera 0 of android.hardware.Camera around a SurfaceView. The holder callback opens and
 * configures the camera when the surface is created, and callers then drive preview, focus,
 * capture and release through thin pass-through methods. setupCamera fixes preview and picture
 * size at 640x480, sets display orientation from how the camera is mounted, attaches the holder
 * and starts preview, after which the optional CameraReadyCallback fires. Two static flags are
 * shared by all instances, and sendCameraKey forwards key codes to a Handler set by
 * setKeyEventHandler.
 */
package com.cyvelio.microscope.view.camera.capture;

import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class CameraView implements SurfaceHolder.Callback {
    private Camera camera_ = null;
    private final SurfaceView surfaceView_;
    public SurfaceHolder surfaceHolder_ = null;
    private Camera.Size procSize_;
    CameraReadyCallback cameraReadyCb_ = null;
    private List<Camera.Size> supportedSizes;
    /**
     * Static, so every CameraView reads and writes the same values.
     */
    public static boolean cameraState = false;
    public static boolean cameraSurfaceState = false;
    private final int IMAGE_WIDTH = 640;
    private final int IMAGE_HEIGHT = 480;
    private static  String filepath;
    private Handler keyHandler = null;

    public interface CameraReadyCallback {
        void onCameraReady();
    }

    public CameraView(SurfaceView view) {
        surfaceView_ = view;
        surfaceView_.setZOrderOnTop(false);
        surfaceHolder_ = surfaceView_.getHolder();
        surfaceHolder_.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        surfaceHolder_.addCallback(this);

        Log.d("hyun","hyun:: CameraView ");

    }

    public List<Camera.Size> getSupportedPreviewSize() {
        return supportedSizes;
    }

    /**
     * procSize_ is set to 0x0 in setupCamera, so Width and Height return 0 once setup has run.
     */
    public int Width() {
        return procSize_.width;
    }

    public int Height() {
        return procSize_.height;
    }

    public void setCameraReadyCallback(CameraReadyCallback callback) {
        cameraReadyCb_ = callback;
    }

    /**
     * Has no null guard, so camera_ must already be open through setupCamera; AutoFocus has the
     * same requirement.
     */
    public Camera.Parameters GetParameters() {
        return camera_.getParameters();
    }

    public void StartPreview() {
        if (camera_ == null)
            return;
        Log.d("hyun","hyun:: StartPreview");
        camera_.startPreview();
    }

    public void StopPreview() {
        if (camera_ == null)
            return;
        camera_.stopPreview();
    }

    public void Lock() {
        if (camera_ == null)
            return;
        camera_.lock();
    }

    public void AutoFocus(Camera.AutoFocusCallback afcb) {
        camera_.autoFocus(afcb);
    }

    /**
     * camera_ is set to null so the next setupCamera opens the camera again and the guarded
     * methods become no-ops meanwhile.
     */
    public void Release() {
        if (camera_ == null)
            return;
        camera_.stopPreview();
        camera_.release();
        camera_ = null;

        Log.d("hyun","hyun:: CameraView Release");
    }

    public void setPreviewCallback(Camera.PreviewCallback prev) {
        if (camera_ == null)
            return;
        camera_.setPreviewCallback(prev);
    }

    public void setupCamera() {
        // An already open camera is reused rather than reopened.
        if (camera_ == null) {
            camera_ = Camera.open(0);
        }

        procSize_ = camera_.new Size(0, 0);

        Camera.Parameters param = camera_.getParameters();
        // The supported list is stored for getSupportedPreviewSize, but 640x480 is applied without
        // checking it.
        supportedSizes = param.getSupportedPreviewSizes();
        // Preview and picture at 640x480
        param.setPreviewSize(IMAGE_WIDTH, IMAGE_HEIGHT);
        param.setPictureSize(IMAGE_WIDTH, IMAGE_HEIGHT);
        camera_.setParameters(param);

        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(0, camInfo);
        // With rotation fixed at 0, a front camera mounted at 270 gives rotation 270 and result
        // (360 - 270) % 360 = 90. A back camera at 90 gives (90 - 0 + 360) % 360 = 90.
        int rotation = 0;
        int result = 0;

        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (camInfo.orientation + rotation) % 360;
            result = (360 - rotation) % 360;
        } else {
            result = (camInfo.orientation - rotation + 360) % 360;
        }

        camera_.setDisplayOrientation(result);

        // A failure here is only printed, and startPreview below still runs.
        try {
            camera_.setPreviewDisplay(surfaceHolder_);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.d("hyun","hyun:: setupCamera !");
        camera_.startPreview();

    }

    public void TakePicture(Camera.PictureCallback picCb) {
        if (camera_ == null)
            return;

        camera_.takePicture(null, null, picCb);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.d("hyun","hyun::  surfaceChanged");
        // Relies on surfaceCreated having opened camera_ before the first change event.
        camera_.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("hyun","hyun:: surfaceCreated");

        // The camera is configured before the ready callback runs, so the callback can already use
        // it; the surface flag is set last.
        setupCamera();
        if (cameraReadyCb_ != null)
            cameraReadyCb_.onCameraReady();
        cameraSurfaceState = true;

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("hyun","hyun:: surfaceDestroyed");
        // Only the flag is cleared; the camera stays open until Release is called.
        cameraSurfaceState = false;


    }

    public String getfilepath() {
        return filepath;
    }

    public void setCameraState(boolean key) {
        cameraState = key;
        Log.d("hyun", "hyun::  setCameraState !!");
    }

    public boolean getCameraState() {
        Log.d("hyun", "hyun::  getCameraState !!");
        return cameraState;
    }

    public void setCameraSurfaceState(boolean key) {
        cameraSurfaceState = key;
    }

    public boolean getCameraSurfaceState() {

        return cameraSurfaceState;
    }

    /**
     * Code 1 is logged as down and any other as up. The code is sent as the message's what, and
     * the method returns 0 whether or not a handler is set.
     */
    public int sendCameraKey(int KeyCode) {

        if (KeyCode == 1) {
            Log.i("call back : ", "down");
        } else {
            Log.i("call back : ", "up");
        }

        if (keyHandler == null) {
            return 0;
        }
        keyHandler.sendEmptyMessage(KeyCode);
        return 0;
    }

    public void setKeyEventHandler(Handler handler) {
        keyHandler = handler;
    }

}
