/*
 * Manages files on local storage: existence checks that treat empty files as absent, single-file
 * and recursive deletion, parent-folder creation, stream copying, renaming to .png names, and
 * saving Bitmaps as JPEG or PNG. copyAndRenameFile chains existFile, checkFolderExistAndMake and
 * makeFileByFilestream in that order, and returns the destination path or null at the first step
 * that fails. renameFile and saveImageFile also create the target's parent folder before writing.
 * Instances hold no state beyond a log tag.
 */
package com.cyvelio.microscope.model.file;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.cyvelio.microscope.model.util.Const;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 资源文件管理类
 */
public class FileControl {

	private final String	TAG			= FileControl.class.getSimpleName();

	public FileControl() {

	}

	/**
	 * Returns the File only when the path exists and its length is above zero, so a null path, a
	 * missing file and a zero-byte file all give null.
	 */
	public File existFile(String filePath) {
		if(filePath == null) {
			return null;
		}
		File fileExist = new File(filePath);
		if(fileExist.exists() && fileExist.length() > 0) {
			return fileExist;
		}
		return null;
	}

	/**
	 * An absent file counts as already deleted and gives true; false comes only when File.delete
	 * refuses.
	 */
	public boolean deleteFile(String filePath) {
		File file = new File(filePath);
		boolean result = true;
		if(!file.exists()) {
			return true;
		}
		if(!file.delete()) {
			result = false;
			Log.e(TAG, "Cannot delete file : " + filePath);
		}
		return result;
	}

	/**
	 * Depth-first: children go before their directory, because File.delete fails on a non-empty
	 * directory. A plain file path, or a folder that cannot be listed, is deleted directly.
	 */
	public void deleteFolder(String dir) {
		File file = new File(dir);
		if(file.isDirectory()) {
			File[] files = file.listFiles();
			for(File f : files != null ? files : new File[0]) {
				String path = f.getAbsolutePath();
				deleteFolder(path);
			}
		}
		file.delete();
	}

	public boolean checkFolderExistAndMake(String dstFile) {
		File f = new File(dstFile);
		// The parent path is found by cutting the file name off the end, which keeps the trailing
		// separator: "/a/b/c.png" minus "c.png" gives "/a/b/".
		String dstPath = dstFile.substring(0, dstFile.length() - f.getName().length());
		Log.i(TAG, "checkFolderExistAndMake::folderPath=" + dstPath);
		File folder = new File(dstPath);
		boolean result = true;
		// mkdirs creates every missing ancestor; an existing folder counts as success without
		// further checks.
		if(!folder.exists()) {
			boolean mkdir = folder.mkdirs();
			if(!mkdir) {
				result = false;
				Log.e(TAG, "checkFolderExistAndMake::Could not create directories! : " + dstPath);
			}
		}
		return result;
	}

	public String copyAndRenameFile(String srcFile, String dstFile) {
		Log.i(TAG, "copyAndRenameFile::srcFile=" + srcFile + ",dstFile=" + dstFile);
		// 1. check null
		if(srcFile == null || dstFile == null) {
			Log.e(TAG, "Copy fail. File name is null.");
			return null;
		}
		// 2. check target file exist
		File targetFile = existFile(srcFile);
		if(targetFile == null) {
			Log.e(TAG, "Copy fail. File not found:" + srcFile);
			return null;
		}
		// 3. check target folder exist
		if(!checkFolderExistAndMake(dstFile)) {
			Log.e(TAG, "Copy fail. Folder not found:" + dstFile);
			return null;
		}
		// 4. make file use filestream
		if(makeFileByFilestream(srcFile, dstFile)) {
			return dstFile;
		}
		return null;
	}

	/**
	 * Returns true only when the read loop finishes without an IOException. Each stream is closed
	 * in its own try, so a failed close on the input still lets the output be closed.
	 * FileOutputStream creates or truncates the destination.
	 */
	private boolean makeFileByFilestream(String srcFile, String dstFile) {
		Log.i(TAG, "makeFileByFilestream::srcFile=" + srcFile + ",dstFile=" + dstFile);
		FileInputStream fis = null;
		FileOutputStream fos = null;
		boolean isCopy = false;
		try {
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			fis = new FileInputStream(srcFile);
			fos = new FileOutputStream(dstFile);
			// Only bytesRead bytes are written because the last read can be partial; a 2500-byte
			// file is copied as 1024, 1024 and then 452 bytes.
			while((bytesRead = fis.read(buffer, 0, 1024)) != -1) {
				fos.write(buffer, 0, bytesRead);
			}
			isCopy = true;
		} catch (IOException e) {
			Log.e(TAG, "makeFileByFilestream::" + e.toString());
			e.printStackTrace();
		} finally {
			try {
				if(fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if(fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return isCopy;
	}

	public String renameFile(String oldfilename, String newpath, String newfilename) {
		File fileExist = new File(oldfilename);
		// The .png extension is always appended, whatever the old file's type: newpath "/x" and
		// name "n" give "/x/n.png".
		String newUrl = newpath + File.separator + newfilename + Const.EXTENSION_PNG;
		if(fileExist.exists() && fileExist.length() > 0) {
			checkFolderExistAndMake(newUrl);
			File newFile = new File(newUrl);
			// If the folder could not be made, renameTo fails here and the method returns null.
			if(fileExist.renameTo(newFile)) {
				return newUrl;
			}
		}
		return null;
	}

	/**
	 * Success is judged afterwards by existFile, so exceptions are only logged and the result
	 * depends on whether a non-empty file is left at the path. Extensions matching ".jpg" in any
	 * case give JPEG; every other value gives PNG, both at quality 100.
	 */
	public String saveImageFile(String strFilePath, Bitmap bitmap, String extension) {
		if(!checkFolderExistAndMake(strFilePath)) {
			return null;
		}
		try {
			FileOutputStream fos = new FileOutputStream(strFilePath);
			if(extension.equalsIgnoreCase(Const.EXTENSION_JPG)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} else {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}
			fos.flush();
			fos.close();
			// The bitmap is recycled only after a write that threw nothing, so after a successful
			// save the caller must not draw or reuse it.
			if(bitmap != null) {
				bitmap.recycle();
			}
			System.gc();
		} catch (final FileNotFoundException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		} catch (final IOException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		} catch (final Exception e) {
			Log.e(TAG, e.toString());
		}
		File fileExist = existFile(strFilePath);
		if(fileExist != null) {
			return strFilePath;
		} else {
			Log.e(TAG, "Save fail.");
			return null;
		}
	}

	/**
	 * Recycles the bitmap behind the view's BitmapDrawable and detaches the drawable's callback;
	 * the view must not draw that drawable afterwards.
	 */
	public void recycleImageViewBitmap(ImageView iv) {
		if(iv == null) {
			return;
		}
		Drawable d = iv.getDrawable();
		if(d != null) {
			if(d instanceof BitmapDrawable) {
				((BitmapDrawable)d).getBitmap().recycle();
			}
			d.setCallback(null);
		}
	}
}
