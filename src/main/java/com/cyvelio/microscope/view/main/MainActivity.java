/*
 * Home screen that routes taps to the diagnosis, customer, album, sample picture and settings
 * screens. onCreate runs initData, then initLayout, shows a notice dialog and, on API 23 and
 * later, requests any missing permissions; a refusal leads to a dialog loop. initData reads the
 * stored serial check flag, registers a battery receiver and touches the customer presenter.
 * initLayout makes this class the click and touch listener of the buttons. onTouch swaps pressed
 * artwork on separate background views while onClick starts the matching screen, guarded so only
 * one navigation happens while this screen is on top. The battery receiver is unregistered in
 * onDestroy.
 */
package com.cyvelio.microscope.view.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvelio.microscope.R;
import com.cyvelio.microscope.googleanalytisc.GoogleAnalyticsUtil;
import com.cyvelio.microscope.model.util.Common;
import com.cyvelio.microscope.model.util.SharedPrefs;
import com.cyvelio.microscope.presenter.customerinformation.CustomerPresenter;
import com.cyvelio.microscope.view.album.AlbumMainActivity;
import com.cyvelio.microscope.view.battery.BatteryReceiver;
import com.cyvelio.microscope.view.customerinformation.CustomerInformationList;
import com.cyvelio.microscope.view.dialog.PopupDialog;
import com.cyvelio.microscope.view.samplepicture.SamplePictureCategoryActivity;
import com.cyvelio.microscope.view.setting.SettingsActivity;

public class MainActivity extends Activity implements View.OnTouchListener, View.OnClickListener {

    private static final String TAG = "DoopiCheck";
    private Context mContext = null;
    private ImageButton btnDiagnosis = null;
    private ImageView bgManageSample = null;
    private ImageView bgManage = null;
    private ImageView bgAlbum = null;
    private Button btnManage = null;
    private Button btnAlbum = null;
    private Button btnManageSample = null;
    private TextView btnSetting = null;

    private AlertDialog mDialog = null;

    /**
     * Result codes matched in onActivityResult: 1 finishes this screen, and 2 stores the serial
     * check flag.
     */
    private static final int SERIALNUMBER_FAIL = 1;
    private static final int SERIALNUMBER_SUCCESS = 2;

    /**
     * Static; it is assigned in initData and cleared in onDestroy, which is why onActivityResult
     * checks it for null before saving.
     */
    private static SharedPrefs mSharePref = null;
    private int mSerialCheck = 0;
    private final boolean mSerialCheckSetting = false;


    BatteryReceiver mBatteryReceiver;
    /**
     * Set from Common.startDiagnosis's return value and cleared in onResume; while it is true,
     * onClick drops every tap until this activity resumes.
     */
    private boolean cameraActivityRunning = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initData must run first because it sets mContext, which showWarningDialog uses.
        initData();

        initLayout();


        showWarningDialog();


        // With any entry of PERMISSIONS missing, the request is made and onCreate returns here, so
        // GoogleAnalyticsUtil.init is not reached on that launch.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (!hasPermissions(PERMISSIONS)) {
                requestPermissions(PERMISSIONS, PERMISSIONS_REQUEST_CODE);
                return;
            }
        }


        GoogleAnalyticsUtil.init(this,"MainActivity");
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

    private void initData() {
        Log.d(TAG, "MainActivity::initData");

        mContext = this;

        Common.initUSBID(getResources());

        mSharePref = new SharedPrefs(this);
        mSerialCheck = mSharePref.getSerialNumberCheck("SerialCheck");

        // The receiver gets battery changed, low and okay broadcasts from creation until onDestroy
        // unregisters it.
        mBatteryReceiver = new BatteryReceiver();
        IntentFilter mIntentFilter = new IntentFilter();

        mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mIntentFilter.addAction(Intent.ACTION_BATTERY_LOW);
        mIntentFilter.addAction(Intent.ACTION_BATTERY_OKAY);

        registerReceiver(mBatteryReceiver, mIntentFilter);


        // Called only for its side effect, and the result is discarded; onDestroy calls forceClose
        // on the same getInstance(this).
        CustomerPresenter.getInstance(this);

    }


    /**
     * Inflates the layout and reassigns every view field and listener, so after
     * onConfigurationChanged calls it again, the fields point at the new views.
     */
    private void initLayout() {

        setContentView(R.layout.activity_main);

        bgManageSample = findViewById(R.id.btn_manage_sample_dummy);
        bgAlbum = findViewById(R.id.btn_album_dummy);
        bgManage = findViewById(R.id.btn_manage_dummy);

        // The three main buttons take both listeners, so onTouch can change the artwork and
        // onClick can navigate; the setting text only takes clicks.
        btnDiagnosis = findViewById(R.id.btn_diagnosis);
        btnDiagnosis.setOnClickListener(this);
        btnDiagnosis.setOnTouchListener(this);

        btnManage = findViewById(R.id.btn_manage);
        btnManage.setOnClickListener(this);
        btnManage.setOnTouchListener(this);

        btnAlbum = findViewById(R.id.btn_album);
        btnAlbum.setOnClickListener(this);
        btnAlbum.setOnTouchListener(this);

        btnManageSample = findViewById(R.id.btn_manage_sample);
        btnManageSample.setOnClickListener(this);
        btnManageSample.setOnTouchListener(this);

        btnSetting = findViewById(R.id.icon_setting);
        btnSetting.setOnClickListener(this);
    }

    /**
     * Shown on each onCreate with one confirm button; the listener only dismisses the dialog and
     * skips a null one.
     */
    private void showWarningDialog() {

        PopupDialog.OnDialogListener listener = new PopupDialog.OnDialogListener() {
            @Override
            public void OnFinishDialog(DialogInterface d, int which) {

                if (d != null)
                    d.dismiss();

            }
        };

        PopupDialog dialog = new PopupDialog(mContext, listener);
        dialog.setFirstBtn(mContext.getString(R.string.str_confirm));

        dialog.showDialog(mContext.getString(R.string.string_notification), mContext.getString(R.string.string_warning_message));

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        initLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back here clears the flag set by a diagnosis start, so onClick accepts taps
        // again.
        cameraActivityRunning = false;
    }

    @Override
    protected void onDestroy() {

        mSharePref = null;
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        CustomerPresenter.getInstance(this).forceClose();


        // Pairs with the registerReceiver call in initData; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        unregisterReceiver(mBatteryReceiver);

        super.onDestroy();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Branches on resultCode alone, so any activity started from here that returns 1 or 2
        // takes these paths; RESULT_OK (-1) and RESULT_CANCELED (0) fall to default.
        switch (resultCode) {
            case SERIALNUMBER_FAIL:
                mSerialCheck = 1;
                finish();
                break;

            case SERIALNUMBER_SUCCESS:

                // Stored under "SerialCheck", the key initData reads, so the next launch loads
                // this value.
                mSerialCheck = 98741;
                if (mSharePref != null) {
                    mSharePref.saveSerialNumberCheck("SerialCheck", mSerialCheck);
                }
                break;

            default:
                break;
        }
    }


    @Override
    public void onClick(View v) {
        // Reads the top activity of the current task. A tap is handled only when that activity is
        // MainActivity and no diagnosis start is pending. For example, a second quick tap that
        // arrives after another screen is already on top is logged and dropped.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        String activityName = cn.getClassName(); // 액티비티 풀경로

        Log.d(TAG, "onClick() Top Activity =" + activityName);

        if (activityName.compareTo(MainActivity.class.getName()) == 0 && cameraActivityRunning == false) {
            //when root Activity == MainActivity.class
        } else {
            Log.e(TAG, "onClick() Ignore");
            return;
        }


        Intent intent = null;
        switch (v.getId()) {

            case R.id.btn_diagnosis:
                GoogleAnalyticsUtil.trackEvent(this, "MainActivity", "PressButton", "Scope");
                // Navigation is delegated here, and the boolean result is kept so that further
                // taps are blocked until onResume.
                cameraActivityRunning = Common.startDiagnosis(this, null);
                break;
            case R.id.btn_manage:
                GoogleAnalyticsUtil.trackEvent(this, "MainActivity", "PressButton", "CustomerManagement");
                intent = new Intent(MainActivity.this, CustomerInformationList.class);
                startActivity(intent);
                break;
            case R.id.btn_album:
                GoogleAnalyticsUtil.trackEvent(this, "MainActivity", "PressButton", "CustomerAlbum");
                intent = new Intent(MainActivity.this, AlbumMainActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_manage_sample:
                GoogleAnalyticsUtil.trackEvent(this, "MainActivity", "PressButton", "SamplePicture");
                intent = new Intent(MainActivity.this, SamplePictureCategoryActivity.class);
                startActivity(intent);
                break;
            case R.id.icon_setting:
                GoogleAnalyticsUtil.trackEvent(this, "MainActivity", "PressButton", "Settings");
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        ImageView bg = null;
        int downRes = 0;
        int upRes = 0;

        // Only the three buttons with dummy backgrounds get image swaps; btn_diagnosis leaves bg
        // null, so its touches change nothing here.
        switch (v.getId()) {
            case R.id.btn_manage_sample:
                bg = bgManageSample;
                downRes = R.drawable.main_btn_03_press;
                upRes = R.drawable.main_btn_03;
                break;
            case R.id.btn_manage:
                bg = bgManage;
                downRes = R.drawable.main_btn_01_press;
                upRes = R.drawable.main_btn_01;
                break;
            case R.id.btn_album:
                bg = bgAlbum;
                downRes = R.drawable.main_btn_02_press;
                upRes = R.drawable.main_btn_02;
                break;

            default:
                break;
        }

        if (bg != null) {
            switch (action) {
                // DOWN shows the pressed artwork, and UP, CANCEL and OUTSIDE restore the normal
                // one, so a cancelled gesture does not leave it pressed; MOVE is ignored.
                case MotionEvent.ACTION_DOWN:
                    bg.setImageResource(downRes);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    bg.setImageResource(upRes);
                    break;

                default:
                    break;
            }
        }
        // The touch is not consumed, so the click listener still fires; this handler only swaps
        // the pressed image of the dummy background view.
        return false;
    }


    /**
     * onRequestPermissionsResult asks again unless every entry was granted.
     */
    String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA
    };

    /**
     * Stops at the first denied permission; an empty array returns true.
     */
    private boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compared in onRequestPermissionsResult, so results of other requests are ignored.
     */
    int PERMISSIONS_REQUEST_CODE = 1000;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any refused entry of PERMISSIONS shows the dialog, whose buttons ask again or close.
        if (requestCode == PERMISSIONS_REQUEST_CODE && grantResults.length > 0) {
            boolean allGranted = true;
            for (int result : grantResults) {
                // With results {GRANTED, DENIED, GRANTED, GRANTED, GRANTED}, the second entry
                // makes allGranted false, and later entries cannot restore it.
                allGranted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (!allGranted) {

                String message = "앱을 실행하려면 퍼미션을 허가하셔야합니다.";
                showDialogForPermission(message);
            }
        }

    }

    /**
     * The dialog is not cancelable, so a button must be chosen. The positive button leads back to
     * onRequestPermissionsResult, and this dialog can repeat until every permission is granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showDialogForPermission(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("알림");
        builder.setMessage(msg);
        builder.setCancelable(false);

        builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                requestPermissions(PERMISSIONS, PERMISSIONS_REQUEST_CODE);
            }
        });

        builder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                MainActivity.this.finish();
            }
        });
        builder.create().show();
    }


}
