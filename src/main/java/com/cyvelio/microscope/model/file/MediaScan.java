package com.cyvelio.microscope.model.file;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Media Scan class play a role for system gallery is refresh.
 * Use Method : 
 * MediaScan ms = new MediaScan(this, strFileFullName);
 * MediaScan ms = new MediaScan(this, arr);
 * 
 */
public class MediaScan implements MediaScannerConnection.MediaScannerConnectionClient {

	/**
	 * Connection to the system scanner. It is opened in the constructors and closed in
	 * onScanCompleted, or on connecting when there is nothing to scan.
	 */
	private MediaScannerConnection	mMediaScan	= null;
	/**
	 * Copy of the caller's paths, so later changes to the caller's list do not affect the scan.
	 */
	private ArrayList<String>		mFileNameList	= null;
	/**
	 * Number of scans that have reported completion.
	 */
	private int						mScannedCount	= 0;

	/**
	 * Instantiates a new media scan.
	 * 
	 * @param context
	 *            the context
	 * @param strFileName
	 *            the str file name
	 */
	public MediaScan(Context context, String strFileName) {
		mMediaScan = new MediaScannerConnection(context, this);
		mFileNameList = new ArrayList<String>();
		if(strFileName != null) {
			mFileNameList.add(strFileName);
		}
		// Scanning starts only after onMediaScannerConnected fires. A null path still connects,
		// with nothing to scan, and then disconnects.
		mMediaScan.connect();
	}

	/**
	 * Instantiates a new media scan.
	 * 
	 * @param context
	 *            the context
	 * @param strFileNameList
	 *            the str file name list
	 */
	public MediaScan(Context context, ArrayList<String> strFileNameList) {
		mMediaScan = new MediaScannerConnection(context, this);
		mFileNameList = new ArrayList<String>();
		if(strFileNameList != null) {
			for(int i = 0; i < strFileNameList.size(); i++) {
				mFileNameList.add(strFileNameList.get(i));
			}
		}
		mMediaScan.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		if(mFileNameList != null) {
			for(int i = 0; i < mFileNameList.size(); i++) {
				mMediaScan.scanFile(mFileNameList.get(i), "image/*");
			}
		}
		if(mFileNameList.isEmpty()) {
			mMediaScan.disconnect();
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		// Closes the connection when the last file's scan reports completion.
		if(++mScannedCount >= mFileNameList.size()) {
			mMediaScan.disconnect();
		}
	}

}
