/*
 * Shows a live preview from a USB microscope through a SurfaceCamera view and turns each captured
 * frame into an ImageCaptureFragment shown over that preview. onCreate registers a USBMonitor.
 * onResume and the resolution button check the first listed device and call requestPermission. The
 * monitor's onConnect callback picks frame size and format from the modes the device reports and
 * starts the camera. onTakePicture writes the frame as JPEG and shows the fragment, which the back
 * key, the capture key or a CaptureFragmentMessage removes. A static timestamp set in onDestroy
 * makes a relaunch within one second finish at once, and detach or low battery stops the camera
 * and closes the activity.
 */
package com.cyvelio.microscope.view.camera.capture;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyvelio.microscope.R;
import com.cyvelio.microscope.googleanalytisc.GoogleAnalyticsUtil;
import com.cyvelio.microscope.model.database.CustomerInfoItem;
import com.cyvelio.microscope.model.util.Common;
import com.cyvelio.microscope.model.util.SharedPrefs;
import com.cyvelio.microscope.model.util.Utility;
import com.cyvelio.microscope.view.album.AlbumMainActivity;
import com.cyvelio.model.uvc.jni.ISurfaceCallback;
import com.cyvelio.model.uvc.jni.NativeInterface;
import com.cyvelio.model.uvc.jni.SurfaceCamera;
import com.cyvelio.model.uvc.jni.USBMonitor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CameraActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "CameraActivity";
    /**
     * Minimum gap in milliseconds between destroying one instance and creating the next, compared
     * against mLastClickTime in onCreate.
     */
    private static final long CLICK_INTERVAL = 1000;
    /**
     * Static so it outlives each instance; it is written in onDestroy, and 0 means no instance has
     * been destroyed yet in this process.
     */
    private static long mLastClickTime = 0;
    private static SharedPrefs mSharePref;
    public static final String INTENT_CUSTOMER_INFO = "INTENT_CUSTOMER_INFO";
    public static final String INTENT_PARENT_ACTIVITY = "INTENT_PARENT_ACTIVITY";
    public static final String INTENT_CALLER_ACTIVITY = "INTENT_CALLER_ACTIVITY";

    private LinearLayout mLayoutImgLoad = null;
    private Button mBtnImgLoad = null;
    private Button mBtnImgCapture = null;
    private Button mBtnResolution = null;
    /**
     * The current choice is kept only as the resolution button's text, so every check compares
     * getText() with VGA or HD via toString().
     */
    private enum Resolution {
        VGA,
        HD
    }
    private final String mStringValue[] = {"SaveFilePath1","SaveFilePath2","SaveFilePath3","SaveFilePath4","SaveFilePath5"};
    private ImageView mImageLogo;

    private SurfaceCamera mCamera;
    private USBMonitor mMonitor;
    private CustomerInfoItem mCustomerInfo;
    private String mParentActivity;
    private String phoneNumber;
    int itemKind;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // Example: an instance destroyed at elapsedRealtime 50000 and a new onCreate at 50400
        // gives 400 < 1000, so the new one finishes at once. It returns before mCamera and
        // mMonitor are set, and the null checks in onResume, onPause and onDestroy allow for that.
        // Its own onDestroy then refreshes the timestamp.
        if(mLastClickTime != 0) {
            if(SystemClock.elapsedRealtime() - mLastClickTime < CLICK_INTERVAL) {
                Log.i(TAG, "SystemClock.elapsedRealtime" + String.valueOf(SystemClock.elapsedRealtime() - mLastClickTime));
                finish();
                return;
            }
        }

        // Passed unchanged into every ImageCaptureFragment created in onTakePicture; it is null
        // when the caller put no such extra.
        mCustomerInfo = this.getIntent().getParcelableExtra(INTENT_CUSTOMER_INFO);
        // Caller class name, matched with endsWith in onClick to decide whether the album button
        // just finishes.
        mParentActivity = this.getIntent().getStringExtra(INTENT_PARENT_ACTIVITY);

        // Keeps the display awake for as long as this window shows the preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mSharePref = new SharedPrefs(this);
        mCamera = findViewById(R.id.surfacecamera);
        mCamera.setSurfaceCameraCallback(mCameraCallback);
        mImageLogo = findViewById(R.id.logo);

        mLayoutImgLoad = this.findViewById(R.id.layout_image_load);
        mLayoutImgLoad.setOnClickListener(this);

        mBtnImgLoad = this.findViewById(R.id.btn_image_load);
        mBtnImgLoad.setOnClickListener(this);

        mBtnImgCapture = this.findViewById(R.id.btn_image_capture);
        mBtnImgCapture.setOnClickListener(this);

        mBtnResolution = this.findViewById(R.id.btn_resolution);
        mBtnResolution.setOnClickListener(this);
        // Starts at VGA, so the first onConnect configures 640x480 unless the user toggles.
        mBtnResolution.setText(Resolution.VGA.toString());

        // Registers this instance with Common; onDestroy clears it again with null.
        Common.setCameraActivity(this);
        GoogleAnalyticsUtil.init(this, TAG);
        // mDeviceListener receives attach, connect, detach and low-battery events once the monitor
        // is registered; onDestroy unregisters and destroys it.
        mMonitor = new USBMonitor(this, mDeviceListener);
        mMonitor.register();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsUtil.start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalyticsUtil.stop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first device in the list is considered. With no device the activity toasts and
        // finishes. An unsupported vendor/product pair or a missing permission also finishes it.
        // requestPermission is only reached when hasPermission has already returned true.
        if(mMonitor != null) {
            if(mMonitor.getDeviceCount() == 0) {
                Toast.makeText(getApplicationContext(), R.string.str_no_microscope, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
             UsbDevice device = mMonitor.getDeviceList().get(0);
             if(Common.checkUsb(device.getVendorId(), device.getProductId())){
                 if(!mMonitor.hasPermission(device)) { //권한이 없을 경우 
                     Toast.makeText(getApplicationContext(), R.string.str_no_access_microscope, Toast.LENGTH_SHORT).show();
                     finish();
                     return;
                 }
                 mMonitor.requestPermission(device);
             } else {
                 Toast.makeText(getApplicationContext(),  R.string.str_device_not_support, Toast.LENGTH_SHORT).show();
                 finish();
             }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here matters because onConnect returns early while the camera is running, so a
        // later connect could not reconfigure and restart it.
        if(mCamera != null)
            mCamera.stop();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "start onDestroy");
        Log.i(TAG, "end onDestroy");
        // Recorded before teardown so the next onCreate can measure the gap against
        // CLICK_INTERVAL.
        mLastClickTime = SystemClock.elapsedRealtime();
        super.onDestroy();
        if(mCamera != null) {
            mCamera.stop();
        }
        if(mMonitor != null) {
            // Unregistered before destroy; the null assignment makes the mMonitor checks skip it
            // afterwards.
            mMonitor.unregister();
            mMonitor.destroy();
            mMonitor = null;
        }
        Common.setCameraActivity(null);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.layout_image_load:
        case R.id.btn_image_load:
        {
            GoogleAnalyticsUtil.trackEvent(this, "CameraActivity", "PressButton", "Album");
            // When opened from the album screens, finishing returns to them instead of stacking
            // another AlbumMainActivity on top.
            if(mParentActivity != null && (mParentActivity.endsWith("AlbumMainActivity")
                    || mParentActivity.endsWith("AlbumGalleryActivity"))) {
                finish();
            } else {
                startActivity(new Intent(CameraActivity.this, AlbumMainActivity.class));
            }
        }
        break;

        case R.id.btn_image_capture:
            GoogleAnalyticsUtil.trackEvent(this, "CameraActivity", "PressButton", "Capture");
            // The frame comes back asynchronously through mCameraCallback.onTakePicture.
            mCamera.takePicture();
            break;

        case R.id.btn_resolution:
            // The label is flipped first because onConnect reads it to choose 1280x720 or 640x480.
            // The camera is then stopped so the next onConnect passes its isRunning check. Here
            // permission is checked before checkUsb, the reverse of onResume's order.
            if(mBtnResolution.isEnabled()) {
                if(mBtnResolution.getText().equals(Resolution.VGA.toString()))
                    mBtnResolution.setText(Resolution.HD.toString());
                else
                    mBtnResolution.setText(Resolution.VGA.toString());
                
                mCamera.stop();

                int count = mMonitor.getDeviceCount();
                if(count == 0) {
                    Toast.makeText(getApplicationContext(), R.string.str_no_microscope, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                UsbDevice device = mMonitor.getDeviceList().get(0);
                if(!mMonitor.hasPermission(device)) {
                    Toast.makeText(getApplicationContext(), R.string.str_no_access_microscope, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                } else {
                    if(Common.checkUsb(device.getVendorId(), device.getProductId()))
                        mMonitor.requestPermission(device);
                    else {
                        Toast.makeText(getApplicationContext(), R.string.str_device_not_support, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // With a capture result on screen, back closes it and returns to the live preview. Only
        // when no fragment is present does back finish the activity.
        ImageCaptureFragment captureFragment = (ImageCaptureFragment) getFragmentManager().findFragmentById(R.id.layout_capture);
        if (captureFragment != null) {
            captureFragment.dismissSavePopup();
            getFragmentManager().beginTransaction().remove(captureFragment).commit();
        } else {
            Log.i(TAG, "onBackPressed::finish");
            finish();
        }
    }

    private USBMonitor.OnDeviceConnectListener mDeviceListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {
        }

        @Override
        public void onCancel() {        	
        }

        @Override
        public void onConnect(final UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            // Connect events that arrive while streaming are ignored, so settings change only
            // after a stop.
            if(mCamera.isRunning()) return;
            // The logo covers the preview for 1500 ms. onCaptureKeyPress ignores the key while it
            // is visible, and isFinishing avoids touching the view of a closing activity.
            mImageLogo.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!isFinishing()) {
                        mImageLogo.setVisibility(View.GONE);
                    }
                }
            }, 1500);

            String hres = "1280x720";
            String lres = "640x480";
            // The reply is split on "@" into modes and each mode on "#" into format and size. For
            // example "MJPG#1280x720@YUY2#640x480" gives videoMode [1280x720] and YUVMode
            // [640x480]. Formats other than MJPG and YUY2 are dropped.
            String info = NativeInterface.getFrameInfo(ctrlBlock.getProductId(),ctrlBlock.getVenderId(),ctrlBlock.getFileDescriptor(), NativeInterface.getUSBFSName(ctrlBlock),ctrlBlock.getBusNum(),ctrlBlock.getDevNum());
            String[] modes = info.split("@");
            ArrayList<String> videoMode = new ArrayList<String>();
            ArrayList<String> YUVMode = new ArrayList<String>();
            for(String mode : modes) {
                String[] vm = mode.split("#");
                if(vm[0].equals("MJPG")) {
                    videoMode.add(vm[1]);
                } else if(vm[0].equals("YUY2")) {
                    YUVMode.add(vm[1]);
                }
            }
            // HD can only be chosen when 1280x720 appears in either format list.
            if(videoMode.contains(hres) || YUVMode.contains(hres)) {
                mBtnResolution.setEnabled(true);
            } else {
                mBtnResolution.setEnabled(false);
            }

            // HD prefers MJPG, then YUY2. If neither lists 1280x720, it falls back to 640x480
            // YUY2, resets the label to VGA and disables the button. VGA uses MJPG only when
            // 640x480 is listed for it, otherwise YUY2 without checking the YUY2 list.
            if(mBtnResolution.getText().equals(Resolution.HD.toString())) {
                mCamera.setFrameSize(1280,720);
                if(videoMode.contains(hres)) {
                    mCamera.setFrameFmt(NativeInterface.NativeFrameFormat.MJPG);
                } else if(YUVMode.contains(hres)) {
                    mCamera.setFrameFmt(NativeInterface.NativeFrameFormat.YUY2);
                } else {
                	mCamera.setFrameSize(640, 480);
                    mCamera.setFrameFmt(NativeInterface.NativeFrameFormat.YUY2);
                    mBtnResolution.setText(Resolution.VGA.toString());
                    mBtnResolution.setEnabled(false);
                }
            } else {
            	mCamera.setFrameSize(640, 480);
                if(videoMode.contains(lres)) {
                    mCamera.setFrameFmt(NativeInterface.NativeFrameFormat.MJPG);
                } else {
                    mCamera.setFrameFmt(NativeInterface.NativeFrameFormat.YUY2);
                }
            }
            // Size, format, control block and 30 fps are all set before start so the stream opens
            // with them.
            mCamera.setUsbControlBlock(ctrlBlock);
            mCamera.setFrameRate(30);
            mCamera.start();
        }

        @Override
        public void onDettach(final UsbDevice device) {
            // Any detach closes the capture result and the activity. commitAllowingStateLoss lets
            // the removal go through even if the activity state was already saved.
            Toast.makeText(getApplicationContext(),  R.string.str_device_disconnect, Toast.LENGTH_SHORT).show();
            ImageCaptureFragment captureFragment = (ImageCaptureFragment) getFragmentManager().findFragmentById(R.id.layout_capture);
            if (captureFragment != null) {
                captureFragment.dismissSavePopup();
                getFragmentManager().beginTransaction().remove(captureFragment).commitAllowingStateLoss();
            }
            if(mCamera != null) {
                mCamera.stop();
            }
            finish();
        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
        }
        
        @Override
        public void onLowBattery() {        	
        	// Same teardown as a detach, after warning the user about the battery.
        	Toast.makeText(getApplicationContext(),  R.string.low_battery, Toast.LENGTH_SHORT).show();
            ImageCaptureFragment captureFragment = (ImageCaptureFragment) getFragmentManager().findFragmentById(R.id.layout_capture);
            if (captureFragment != null) {
                captureFragment.dismissSavePopup();
                getFragmentManager().beginTransaction().remove(captureFragment).commitAllowingStateLoss();
            }
            if(mCamera != null) {
                mCamera.stop();
            }
            finish();        	
        }
    };

    private ISurfaceCallback mCameraCallback = new ISurfaceCallback() {

           @Override
           public void onError() {
           }

           @Override
           public void onStarted() {
           }

           @Override
           public void onStoped() {
           }

           @Override
           public void onPaused() {
           }

           @Override
           public void onResumed() {
           }

           @Override
           public void onPreview() {
           }

           @Override
           public void onForceClose() {
           }

           @Override
           public void onTakePicture(final Bitmap image) {
               // The capture is written as JPEG at quality 100. If the file cannot be written the
               // error is ignored, and the result fragment is still shown.
               String filePath = Utility.getDiagnosisCapturePath(CameraActivity.this);
               try
               {
                   FileOutputStream out = new FileOutputStream(filePath);
                   image.compress(Bitmap.CompressFormat.JPEG, 100, out);
                   out.close();
               }
               catch (IOException e) {
               }

               // Runs after each write, whether or not the write succeeded.
               Utility.deleteMaxOverDiagnosisTemp(CameraActivity.this);
               FragmentTransaction ft = getFragmentManager().beginTransaction();
               // The fragment gets the bitmap itself, the customer info and a handler through
               // which it can ask to be closed.
               ImageCaptureFragment fragment = new ImageCaptureFragment(image, null, mCustomerInfo, new CaptureFragmentMessage(CameraActivity.this));
               View fragmentContainer = findViewById(R.id.layout_capture);
               // Without the layout_capture container, nothing is shown, although the file has
               // already been written.
               if (fragmentContainer != null) {
                   ft.replace(R.id.layout_capture, fragment);
                   ft.commitAllowingStateLoss();
                   // Set after commitAllowingStateLoss, which schedules the transaction, on the
                   // same fragment object that will be attached.
                   fragment.setFilePath(filePath);
               }
           }

           @Override
           public void onStartedEncodeMovie() {
           }

           @Override
           public void onCompletedEncodeMovie(String outPath, boolean result) {
           }

           @Override
           public void onCaptureKeyPress() {
               // The key does nothing during the 1500 ms logo period after connect.
               if (mImageLogo.getVisibility() == View.VISIBLE) {
                   return;
               }

               final ImageCaptureFragment captureFragment = (ImageCaptureFragment)
                       getFragmentManager().findFragmentById(R.id.layout_capture);
               // The key toggles: with a result shown it closes it, otherwise it takes a new
               // picture.
               if (captureFragment != null) {
                   captureFragment.dismissSavePopup();
                   getFragmentManager().beginTransaction().remove(captureFragment).commit();
               } else {
                   mCamera.takePicture();
               }
           }
    };

    /**
     * Handler passed to ImageCaptureFragment. It holds the activity so MESSAGE_CLOSE can remove the
     * fragment.
     */
    public static class CaptureFragmentMessage extends Handler {
        /**
         * Held so handleMessage can reach the activity's FragmentManager.
         */
        private final CameraActivity mActivity;

        public CaptureFragmentMessage(final CameraActivity activity) {
            mActivity = activity;
        }

        @Override
        public void handleMessage(final Message msg) {
            Log.i(TAG, "handleMessage::receive message=" + msg.toString());
            // the capture fragment asks to be closed
            if (msg.what == ImageCaptureFragment.MESSAGE_CLOSE) {
                ImageCaptureFragment captureFragment = (ImageCaptureFragment)
                        mActivity.getFragmentManager().findFragmentById(R.id.layout_capture);
                if (captureFragment != null) {
                    // Removes the fragment the same way as the back key, but without
                    // dismissSavePopup.
                    mActivity.getFragmentManager().beginTransaction().remove(captureFragment).commit();
                } else {
                    Log.i(TAG, "handleMessage::captureFragment==null");
                }
            }
            super.handleMessage(msg);
        }
    }
        
    /**
     * Returns the INTENT_PARENT_ACTIVITY extra, or null if the caller gave none.
     */
    public String getParentActivity() {
        return mParentActivity;
    }
}
