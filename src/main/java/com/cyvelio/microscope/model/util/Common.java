/*
 * Static helpers for app storage paths, action-bar styling, and the gate that opens CameraActivity
 * for a diagnosis. startDiagnosis refuses while a CameraActivity is registered. When the UV
 * interface is in use, it checks the battery level and looks for an attached USB device whose
 * vendor and product pair is listed in USBIDList, then starts the camera directly or asks for USB
 * permission. The permission answer reaches mUsbReceiver, which uses the activity and customer
 * stored by startDiagnosis and then clears them. initUSBID must fill USBIDList from the XML
 * resource before checkUsb can match anything.
 */
package com.cyvelio.microscope.model.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.cyvelio.microscope.R;
import com.cyvelio.microscope.model.database.CustomerInfoItem;
import com.cyvelio.microscope.model.database.DatabaseManager;
import com.cyvelio.microscope.view.battery.BatteryReceiver;
import com.cyvelio.microscope.view.camera.capture.CameraActivity;
import com.cyvelio.microscope.view.customerinformation.PersonalInformationCollectionAgreement;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * 工具类
 *
 */
public final class Common {
	
	/**
	 * Saved between the permission request and its broadcast; the receiver clears this field and
	 * mCustomerInfo once it handles the permission action.
	 */
	private static Activity mActivityForReceive;
	/**
	 * While this is non-null, startDiagnosis shows a toast and refuses to start another camera.
	 */
	private static CameraActivity mCameraActivity;
	private static CustomerInfoItem mCustomerInfo;
	private static PendingIntent mPermissionIntent;
	private static String Action_USB_Permission = "com.cyvelio.opticalscope.USB_PERMISSION";
	/**
	 * Filled only by initUSBID; while it is empty, checkUsb returns false for every device.
	 */
	public static ArrayList<USBID> USBIDList = new ArrayList<USBID>();
	/**
	 * Starts true; getUseUvInterface can switch it to false, and no code here sets it back.
	 */
	private static boolean useUvInterface = true;
	public final static class ExtraName {
		public final static String FILE_PATH = "FilePath";
		public final static String IS_PRELOAD = "Preload";
		public final static String FROM_DIVISION = "From_Division";
	}

	public static void setCameraActivity(CameraActivity activity) {
		mCameraActivity = activity;
	}
	
	/**
	 * Base for the customer, diagnosis and sample folders, which each append a sub-folder name.
	 */
	public static String getAppDir(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}
	
	public static String getDatabaseDir(Context context) {
		return context.getDatabasePath(DatabaseManager.DATABASE_NAME).getParent();
	}
	
	public static String getCustomerSignDir(Context context) {
		return getAppDir(context) + "/customer";
	}
	
	public static String getDiagnosisDir(Context context) {
		return getAppDir(context) + "/diagnosis";
	}
	
	public static String getExternalDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/viewview";
	}
	
	public static String getSampleDir(Context context) {
		return getAppDir(context) + "/sample";
	}
	
	public static String getExportDir() {
		return getExternalDir() + "/export";
	}
	
	public static void setActionbar(ActionBar actionbar) {
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setDisplayUseLogoEnabled(false);
		actionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#7A9800")));
	}
	
	/**
	 * Walks every attached device and keeps the last supported one; it returns null if none
	 * matches. HashMap iteration order is unspecified, so with several supported devices, which
	 * one wins is not fixed.
	 */
	public static UsbDevice getConnected(Context context) {
		UsbManager usbman=(UsbManager)context.getSystemService(Context.USB_SERVICE);
        HashMap<String,UsbDevice> deviceMap=usbman.getDeviceList();
        
        UsbDevice lmDevice = null;
        for (UsbDevice device : deviceMap.values()) {
			if (checkUsb(device.getVendorId(), device.getProductId()) == true) {
				lmDevice = device;
			}
			
		}
        return lmDevice;
	}
	
	//diagnosis 페지로 넘어가기 전 이벤트 핸들러
	public static boolean startDiagnosis(Activity activity, CustomerInfoItem item) {
		if (null != mCameraActivity) {
			String message = activity.getString(R.string.string_is_running_camera);
			Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			return false;
		}
		// Without the UV interface the camera starts at once, with no battery or USB checks.
		if(getUseUvInterface()) {
			// Below 20 percent only a toast is shown, and the method falls through to return
			// false.
			if(BatteryReceiver.getRatio() < 20) {
				Toast.makeText(activity,activity.getString(R.string.low_battery),Toast.LENGTH_LONG).show();
			} else {
				UsbDevice lmDevice = getConnected(activity);
				if (lmDevice != null) {
					UsbManager lmUsbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
					// Returns true although the camera has not started yet; mUsbReceiver starts it
					// later, and only if permission is granted.
					if (!lmUsbManager.hasPermission(lmDevice)) {
						mPermissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(Action_USB_Permission), 0);
						IntentFilter filter = new IntentFilter(Action_USB_Permission);
						activity.registerReceiver(mUsbReceiver, filter);
						mActivityForReceive = activity;
						mCustomerInfo = item;
						Log.i("Common", "2 startDiagnosis");
						lmUsbManager.requestPermission(lmDevice, mPermissionIntent);
						return true;
					} else {
						Intent intent = new Intent(activity, CameraActivity.class);
						intent.putExtra(CameraActivity.INTENT_CUSTOMER_INFO, item);
						intent.putExtra(CameraActivity.INTENT_PARENT_ACTIVITY, activity.getClass().getName());
						activity.startActivity(intent);
						return true;
					}
				} else {
					Toast.makeText(activity, activity.getResources().getString(R.string.not_connect), Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Intent intent = new Intent(activity, CameraActivity.class);
			intent.putExtra(CameraActivity.INTENT_CUSTOMER_INFO, item);
			intent.putExtra(CameraActivity.INTENT_PARENT_ACTIVITY, activity.getClass().getName());
			activity.startActivity(intent);
			return true;
		}
		return false;
	}
	
	private static final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("Common","start onReceive");
			// Broadcasts are ignored when no request is pending or the requesting activity is
			// finishing, and in those cases the receiver stays registered.
			if(mActivityForReceive == null) {
				return;
			}
			Log.i("Common", "1 onReceive");
			
			if(mActivityForReceive.isFinishing()) {
				return;
			}
			Log.i("Common", "2 onReceive");
			
			String action = intent.getAction();
			if (Action_USB_Permission.equals(action)) {
				Log.i("Common", "3 onReceive");
				UsbDevice localUsbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				Log.e("localUsbDevice","localUsbDevice : "+localUsbDevice.getVendorId());
				if(!checkUsb(localUsbDevice.getVendorId(), localUsbDevice.getProductId())){
					Toast.makeText(mActivityForReceive, R.string.str_device_not_support, Toast.LENGTH_SHORT).show();
				}else{
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						Intent newIntent = new Intent(mActivityForReceive, CameraActivity.class);
						newIntent.putExtra(CameraActivity.INTENT_CUSTOMER_INFO, mCustomerInfo);
						newIntent.putExtra(CameraActivity.INTENT_PARENT_ACTIVITY, mActivityForReceive.getClass().getName());
						mActivityForReceive.startActivity(newIntent);
					}
					else
						Toast.makeText(mActivityForReceive, R.string.str_no_access_microscope, Toast.LENGTH_SHORT).show();
				}
				// Every broadcast with the permission action unregisters the receiver and clears
				// the saved state, whether permission was granted, refused or the device was
				// unsupported, so the next request registers afresh.
				mActivityForReceive.unregisterReceiver(mUsbReceiver);
				mActivityForReceive = null;
				mCustomerInfo = null;
			}

			Log.i("Common", "end onReceive");
		}
	};

	public static class USBID {
		public int vendorID;
		public int productID;

		/**
		 * Both attributes are parsed as decimal; a missing or non-numeric value throws
		 * NumberFormatException, which initUSBID catches, stopping the parse with the entries read
		 * so far.
		 */
		public USBID(String vendorID, String productID) {
			this.vendorID = Integer.parseInt(vendorID);
			this.productID = Integer.parseInt(productID);
		}
	}

	/**
	 * Clears the list first so repeated calls do not duplicate entries, then adds one USBID for
	 * each "usb-device" start tag in the resource.
	 */
	public static void initUSBID(Resources res){
		USBIDList.clear();
		XmlPullParser parser = res.getXml(R.xml.usb_connect_devices);

		try {
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (parser.getName().equals("usb-device"))
						USBIDList.add(new USBID(parser.getAttributeValue(null, "vendor-id"), parser.getAttributeValue(null, "product-id")));
				}
				parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Linear search; a device matches only when both its vendor and product IDs equal one entry.
	 */
	public static boolean checkUsb(int VID,int PID){
		for(USBID usbid:USBIDList){
			if(usbid.productID == PID && usbid.vendorID == VID)
				return true;
		}  
		return false;
	}
	
	public static boolean getUseUvInterface() {
		
		// Once the device model contains "DroidPC", the flag stays false for the rest of the
		// process.
		if(Build.MODEL.indexOf("DroidPC")!=-1)
			Common.useUvInterface = false;
		return Common.useUvInterface;
	}

	/**
	 * 启动信息录入视图
	 *
	 * @param context     上下文
	 * @param second_flag 来源
	 * @param capture_img 拍照得到的图片
	 */
	public static void startNewRegistration(Context context, String second_flag, String capture_img) {
		// Each extra is added only when its argument is non-null, so the agreement screen must
		// cope with either being absent.
		Intent intent = new Intent(context, PersonalInformationCollectionAgreement.class);
		if (second_flag != null) {
			intent.putExtra(CameraActivity.INTENT_CALLER_ACTIVITY, second_flag);
		}
		if (capture_img != null) {
			intent.putExtra(PersonalInformationCollectionAgreement.INTENT_CAPTURE_IMAGE, capture_img);
		}
		context.startActivity(intent);
	}
}
