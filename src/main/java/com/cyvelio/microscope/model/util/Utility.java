/*
 * Static helpers for an Android app that convert bitmaps to and from PNG bytes, recycle bitmaps,
 * find a USB device by vendor id and record which of this process's file descriptors points at it,
 * save images under names that don't collide, prune the diagnosis temp directory by day and by
 * count, decode images at a reduced sample size, and copy files into the export directory. The
 * diagnosis methods all work on the directory returned by Common.getDiagnosisDir. Save and export
 * methods log an IOException and return null, while setUSBPath, copyFile and copyDirectory throw
 * it.
 */
package com.cyvelio.microscope.model.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class Utility {

	private static final String TAG = Utility.class.getCanonicalName();

	/**
	 * bitmap 을 byte[] 으로 바꾸어 return
	 * 
	 * @param bitmap
	 * @return
	 */
	public static byte[] getBytes(Bitmap bitmap) {
		// A null bitmap is not an error: nothing is written and the result is an empty array. PNG
		// is lossless, so the quality argument of 0 has no effect on the output.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		if (bitmap != null) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
		}
		byte[] bt = stream.toByteArray().clone();
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bt;
	}

	/**
	 * byte[] 을 bitmap 으로 바꾸어 return
	 * 
	 * @param data
	 * @return
	 */
	public static Bitmap getPhoto(byte[] data) {
		if (data == null) {
			return null;
		}
		// Returns null when the bytes cannot be decoded as an image, as well as for null input.
		return BitmapFactory.decodeByteArray(data, 0, data.length);

	}

	// recycle the previous bitmap
	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	// recycle the previous bitmap
	public static void recycleBitmap(ImageView imageView) {
		if (imageView == null) {
			return;
		}
		// The view keeps this drawable, so it must get a new image before it is drawn again,
		// because drawing a recycled bitmap throws.
		Drawable d = imageView.getDrawable();
		if (d != null) {
			if (d instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			// Clearing the callback drops the drawable's reference back to the view.
			d.setCallback(null);
		}
	}

	public static UsbDevice getUsbConnected(Context context) {
		UsbManager musbManager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
		// HashMap iteration order is unspecified, so when several devices match either vendor id,
		// which one is returned is not defined. If none match, the result is null.
		HashMap<String, UsbDevice> deviceList = musbManager.getDeviceList();
		Iterator<UsbDevice> deviceIter = deviceList.values().iterator();
		UsbDevice microscopeDevice = null;
		UsbDevice tempDevice = null;
		while (deviceIter.hasNext()) {
			// the last device with a known vendor id wins
			tempDevice = deviceIter.next();
			if (tempDevice.getVendorId() == 1423) {
				microscopeDevice = tempDevice;
			} else if (tempDevice.getVendorId() == 6257) {
				microscopeDevice = tempDevice;
			}
		}
		return microscopeDevice;
	}

	/**
	 * /proc/self/fd 에서 device name 과 같은 경로를 가리키는 descriptor 를 찾아 그 이름을
	 * files dir 의 package 이름 파일에 기록한다.
	 * 
	 * @param context
	 * @param microscopeDevice
	 * @throws java.io.IOException
	 */
	public static void setUSBPath(Context context, UsbDevice microscopeDevice)
			throws IOException {
		// directory of the open file descriptors of this process
		File fd_dir = new File("/proc/self/fd");

		// the location of notice for storing dup
		String runtimePath = context.getFilesDir() + "/"
				+ context.getPackageName();
		// Creating the FileWriter truncates or creates the file before the scan, so the file is
		// left empty when no descriptor matches or /proc/self/fd is not a directory.
		FileWriter file = new FileWriter(runtimePath);
		BufferedWriter out = new BufferedWriter(file);

		// files of /proc/self/fd/ directory
		File[] files;
		if (fd_dir.isDirectory()) {
			files = fd_dir.listFiles();
			if (files == null) {
				out.close();
				return;
			}
			// compare with device name and file name
			// and then only write file's name
			for (int i = 0; i < files.length; i++) {
				// getCanonicalPath follows the fd symlink to its target, which is compared with
				// the device name (a path such as /dev/bus/usb/001/002). A match exists only if
				// this process has already opened the device, and the fd's own name, a number, is
				// what gets written.
				if (files[i].getCanonicalPath().compareTo(
						microscopeDevice.getDeviceName()) == 0) {
					out.write(files[i].getName());
					break;
				}
			}
		}
		out.flush();
		out.close();
	}

	private static String twoDigits(int n) {
		// Pads to two digits, so 7 gives "07" and 12 stays "12".
		return (n < 10) ? "0" + String.valueOf(n) : String.valueOf(n);
	}

	public static String saveBitmap(Context context, String resultPath,
			Bitmap bitmap) {
		File file = new File(resultPath);
		String file_path = file.getParent();
		File dir = new File(file_path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// On a collision the original base name gets a counter and a .png extension. For example,
		// /x/img.png existing gives /x/img0.png, then /x/img1.png. The file name must contain a
		// dot, or substring throws.
		int i = 0;
		while (new File(resultPath).exists()) {
			String file_name = file.getName();
			String fname = file_name.substring(0, file_name.lastIndexOf("."));
			resultPath = file_path + File.separator + fname + i++ + ".png";
		}

		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(resultPath);
			// Quality 100 with PNG writes a lossless file. The return value is the path actually
			// written, which can differ from the one passed in.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "saveBitmap::bitmap compress fail:" + e.toString());
			resultPath = null;
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(TAG, "saveBitmap::close outStream close:" + e.toString());
				}
			}
		}
		return resultPath;
	}

	public static void clearDiagnosisTemp(Context context) {
		String dirPath = Common.getDiagnosisDir(context);

		File dir = new File(dirPath);
		Date now = new Date(System.currentTimeMillis());
		// Both dates are formatted as year, month and day only, so files compare by calendar day
		// and time of day is ignored. A file modified yesterday at 23:59 is deleted, one from
		// today at 00:01 is kept.
		SimpleDateFormat fm = new SimpleDateFormat("yyyy년 MM월 dd일");
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					String date = fm.format(new Date(file.lastModified()));
					String curDate = fm.format(now);
					if (!date.equals(curDate))
						file.delete();
				}
			}
		}
	}

	public static void deleteMaxOverDiagnosisTemp(Context context) {

		String dirPath = Common.getDiagnosisDir(context);
		File dir = new File(dirPath);

		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null) {
				// Only the single oldest entry is removed per call, so with a limit of 10 and 12
				// files one call leaves 11.
				if (files.length > Const.TEMP_IMAGE_MAX_COUNT) {
					// find the oldest file
					int curIndex = -1;
					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						Date date = new Date(file.lastModified());
						if (curIndex == -1) {
							curIndex = i;
						} else {
							File curFile = files[curIndex];
							Date curDate = new Date(curFile.lastModified());
							// Because the test uses "not after", an entry with an equal timestamp
							// replaces the current pick, so among ties the last one in listing
							// order is deleted.
							if (!date.after(curDate))
								curIndex = i;
						}
					}
					if (curIndex != -1) {
						files[curIndex].delete();
					}
				}
			}
		}
	}

	public static String getDiagnosisCapturePath(Context context) {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so January gives 0 and needs the +1.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);

		String current_directory = Common.getDiagnosisDir(context);
		File file = new File(current_directory);
		if (!file.exists()) {
			// mkdir creates only the last path level, so the parent of the diagnosis directory
			// must already exist.
			file.mkdir();
		}
		// The name is capture_ followed by a four-digit year and two-digit month, day, hour,
		// minute and second. Captures within the same second get a counter 0, 1, … before .png.
		String resultPath = current_directory + "/capture_" + year
				+ twoDigits(month) + twoDigits(day) + twoDigits(hour)
				+ twoDigits(min) + twoDigits(sec) + ".png";

		int i = 0;
		while (new File(resultPath).exists()) {
			resultPath = current_directory + "/capture_" + year
					+ twoDigits(month) + twoDigits(day) + twoDigits(hour)
					+ twoDigits(min) + twoDigits(sec) + i++ + ".png";
		}
		Log.d(TAG, "Utility::getDiagnosisCapturePath::path=" + resultPath);

		return resultPath;
	}

	public static Bitmap getBitmapDecode(String path, int width, int height) {
		File file = new File(path);
		if (file.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds only outWidth and outHeight are filled, so the sample size
			// can be chosen without allocating pixels.
			BitmapFactory.decodeFile(path, options);
			int widthScale = 0;
			int heightScale = 0;
			// The target box is turned to match the image orientation, and width and height must
			// be non-zero or the division throws. For example, 4000x3000 against 800x600 gives
			// min(5, 5) = 5.
			if (options.outWidth > options.outHeight) {
				widthScale = options.outWidth / width;
				heightScale = options.outHeight / height;
			} else {
				widthScale = options.outWidth / height;
				heightScale = options.outHeight / width;
			}
			// Taking the minimum keeps both sides at least the target size where possible. A
			// result of 0 means the image is already smaller, so it is decoded at full size.
			int scaleF = Math.min(widthScale, heightScale);
			if (scaleF == 0) {
				scaleF = 1;
			}

			Log.i("decodeSize", "w : " + options.outWidth + " h :"
					+ options.outHeight + " scaleF :" + scaleF);
			options.inJustDecodeBounds = false;
			// The decoder rounds inSampleSize down to a power of two, so the 5 from the example
			// decodes at 4, giving 1000x750.
			options.inSampleSize = scaleF;
			options.inPurgeable = true;

			return BitmapFactory.decodeFile(path, options);
		}
		return null;
	}

	public static Bitmap getBitmapThumbnailDecode(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		int width = 150;
		int height = 150;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// A 1200x900 image gives min(8, 6) = 6, which the decoder rounds to 4, producing a 300x225
		// thumbnail. There is no orientation swap here, unlike getBitmapDecode.
		int scaleF = Math.min(options.outWidth / width, options.outHeight
				/ height);
		if (scaleF == 0) {
			scaleF = 1;
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = scaleF;
		options.inPurgeable = true;
		return BitmapFactory.decodeFile(path, options);

	}

	public static String makeExportFile(String orgPath) {
		String dirPath = Common.getExportDir();

		File newfile = new File(dirPath);
		newfile.mkdirs();

		String copyPath = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel in = null;
		FileChannel out = null;
		try {

			File file = new File(orgPath);

			// The copy keeps the source file name, and any earlier export of the same name is
			// deleted and replaced.
			copyPath = dirPath + File.separator + file.getName();

			newfile = new File(copyPath);
			if (newfile.exists()) {
				newfile.delete();
			}

			fis = new FileInputStream(file);
			in = fis.getChannel();
			fos = new FileOutputStream(new File(copyPath));
			out = fos.getChannel();

			in.transferTo(0, in.size(), out);

			out.close();
			in.close();
			fis.close();
			fos.close();

		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
			copyPath = null;
		}

		return copyPath;

	}

	/**
	 * Each path is copied on its own: a failed copy is logged and left out, so the result holds
	 * only the successful copy paths in input order. Two sources with the same file name map to
	 * the same copy path, so the later one overwrites the earlier.
	 */
	public static ArrayList<String> makeExportFile(ArrayList<String> orgPathList) {
		ArrayList<String> copyPathList = new ArrayList<String>();
		String dirPath = Common.getExportDir();

		File newfile = new File(dirPath);
		newfile.mkdirs();

		String copyPath = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel in = null;
		FileChannel out = null;
		for (String orgPath : orgPathList) {

			try {

				File file = new File(orgPath);

				copyPath = dirPath + File.separator + file.getName();

				newfile = new File(copyPath);
				if (newfile.exists()) {
					newfile.delete();
				}

				fis = new FileInputStream(file);
				in = fis.getChannel();
				fos = new FileOutputStream(new File(copyPath));
				out = fos.getChannel();

				in.transferTo(0, in.size(), out);

				out.close();
				in.close();
				fis.close();
				fos.close();

				copyPathList.add(copyPath);

			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, e.toString());
			}
		}

		return copyPathList;

	}

	public static void copyFile(File srcPath, File dstPath) throws IOException {
		if (srcPath == null || dstPath == null) {
			Log.e(TAG, "copyFile fail::File is null");
			return;
		}

		// A missing source is only logged, and the FileInputStream below then throws
		// FileNotFoundException.
		if (!srcPath.exists()) {
			Log.e(TAG,
					"copyFile fail::File is not exist:"
							+ srcPath.getAbsolutePath());
		}
		if (!dstPath.getParentFile().exists()) {
			dstPath.getParentFile().mkdirs();
		}

		FileInputStream fis;
		FileOutputStream fos;
		FileChannel in;
		FileChannel out;

		fis = new FileInputStream(srcPath);
		in = fis.getChannel();
		fos = new FileOutputStream(dstPath);
		out = fos.getChannel();

		in.transferTo(0, in.size(), out);

		out.close();
		in.close();
		fis.close();
		fos.close();
	}

	public static void copyDirectory(File srcPath, File dstPath)
			throws IOException {
		if (!srcPath.exists()) {
			Log.e(TAG,
					"copyDirectory fail::File is not exist:"
							+ srcPath.getAbsolutePath());
			return;
		}
		// Each directory is created before its children are copied, so the single-level mkdir is
		// enough at every depth. Existing destination files are overwritten.
		if (srcPath.isDirectory()) {
			if (!dstPath.exists()) {
				dstPath.mkdir();
			}
			String[] files = srcPath.list();
			for (int i = 0; i < files.length; i++) {
				copyDirectory(new File(srcPath, files[i]), new File(dstPath,
						files[i]));
			}
		} else {
			FileInputStream fis;
			FileOutputStream fos;
			FileChannel in;
			FileChannel out;

			fis = new FileInputStream(srcPath);
			in = fis.getChannel();
			fos = new FileOutputStream(dstPath);
			out = fos.getChannel();

			in.transferTo(0, in.size(), out);

			out.close();
			in.close();
			fis.close();
			fos.close();
		}

	}

	/**
	 * Contents are deleted depth-first before the directory itself, because File.delete fails on a
	 * non-empty directory. This is an instance method, unlike the others here.
	 */
	public void deleteDir(String path) {
		File dir = new File(path);

		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				deleteDir(file.getAbsolutePath());
			} else {
				file.delete();
			}
		}
		dir.delete();
	}

	/**
	 * Only the parent directories are created, not the file. A taken name gets a counter and a
	 * .jpg extension, so /x/a.png existing yields /x/a0.jpg.
	 */
	public static String getValidFileName(Context context, String filePath) {
		File file = new File(filePath);
		String file_path = file.getParent();
		String file_name = file.getName();
		String fname = file_name.substring(0, file_name.lastIndexOf("."));
		File dir = new File(file_path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		int i = 0;
		while (new File(filePath).exists()) {
			filePath = file_path + File.separator + fname + i + ".jpg";
			i++;
		}
		return filePath;
	}

	public static String saveData(Context context, String filePath,
			byte[] buffer, int contentLength) {
		File file = new File(filePath);
		String file_path = file.getParent();
		String file_name = file.getName();
		String fname = file_name.substring(0, file_name.lastIndexOf("."));
		File dir = new File(file_path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		int i = 0;
		while (new File(filePath).exists()) {
			filePath = file_path + File.separator + fname + i + ".jpg";
			i++;
		}

		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(filePath);
			// The whole buffer is written.
			outStream.write(buffer);
			outStream.flush();
			// sync blocks until the bytes reach the storage device, so the file is complete on
			// disk once this method returns a path.
			outStream.getFD().sync();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "saveBitmap::bitmap compress fail:" + e.toString());
			filePath = null;
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(TAG, "saveBitmap::close outStream close:" + e.toString());
				}
			}
		}
		return filePath;
	}

}
