/*
 * Shares images through the system chooser. sendShareVia passes the paths to
 * Utility.makeExportFile and turns each returned path into a file Uri. It then sends one Uri with
 * ACTION_SEND, or a list with ACTION_SEND_MULTIPLE after trimming the list to
 * SHAREVIA_MAXIMUM_IMAGES_COUNT. A null path list opens no chooser.
 */
package com.cyvelio.microscope.model.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.cyvelio.microscope.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 分享工具
 *
 */
public class ShareVia {
	
	private final Context mContext;
	
	public ShareVia(Context context) {
		mContext = context;
	}
	
	public void sendShareVia(ArrayList<String> imagePaths) {
		Intent shareIntent = null;
		
		ArrayList<Uri> uris = getOutputUriResult(imagePaths);
		if(uris != null) {
			// The action is chosen by the number of input paths, not by the number of Uris
			// returned.
			if(imagePaths.size() > 1) {
				shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				sendShareViaConvert2UrisMultiple(imagePaths, uris);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uris);
			}else {
				shareIntent = new Intent(Intent.ACTION_SEND);
				Uri uri = uris.get(0);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			}
		}
		if(shareIntent != null) {
			shareIntent.setType("image/*");
			shareIntent.putExtra("theme", 2);
			shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
			String str = mContext.getResources().getString(R.string.str_share_via);
			mContext.startActivity(Intent.createChooser(shareIntent, str));
		}
	}
	
	private ArrayList<Uri> getOutputUriResult(ArrayList<String> inputPaths) {
		ArrayList<Uri> uris = null;
		if(inputPaths == null) {
			return null;
		}
		ArrayList<String> outputPaths = Utility.makeExportFile(inputPaths);
		uris = new ArrayList<Uri>();
		for(String path : outputPaths) {
			File f = new File(path);
			Uri uri = Uri.fromFile(f);
			uris.add(uri);
		}
		return uris;
	}
	
	private void sendShareViaConvert2UrisMultiple(ArrayList<String> inputPaths , ArrayList<Uri> uris) {
		
		if(inputPaths.size() > Const.SHAREVIA_MAXIMUM_IMAGES_COUNT) {
			// With 120 input paths the excess is 20, so the first 20 Uris are dropped and 100 are
			// sent.
			int mExceedCount = inputPaths.size() - Const.SHAREVIA_MAXIMUM_IMAGES_COUNT;
			
			// drop the exceeding images from the front of the list
			for(int i = 0 ; i < mExceedCount ; i++){
				uris.remove(0);
			}
			Toast.makeText(mContext, mContext.getString(R.string.str_the_maximum_number_of_images_exceeded, Const.SHAREVIA_MAXIMUM_IMAGES_COUNT), Toast.LENGTH_LONG).show();
		}
	}
}
