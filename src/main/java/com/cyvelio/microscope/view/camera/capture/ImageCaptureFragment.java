/*
 * Shows a captured bitmap full size and, while building the view, opens a popup asking whether to
 * save it. Saving with a customer calls CustomerPresenter.saveCapture and toasts the result.
 * Saving without a customer starts the registration with the capture's path instead. Cancel, and
 * either save branch, send MESSAGE_CLOSE through the Handler that the owner supplied. setFilePath
 * must be called before the user can press Save, and dismissSavePopup is also run from
 * onDestroyView so that the popup never outlives the fragment's view.
 */
package com.cyvelio.microscope.view.camera.capture;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvelio.microscope.R;
import com.cyvelio.microscope.model.database.CustomerInfoItem;
import com.cyvelio.microscope.model.util.Common;
import com.cyvelio.microscope.presenter.customerinformation.CustomerPresenter;

/**
 * Shows a capture over the preview with a save popup. Saving records it for the customer of the
 * diagnosis, or, without one, opens the registration with it; either way, and on cancel, the
 * fragment asks CameraActivity to close it (message 8).
 */
public class ImageCaptureFragment extends Fragment {
    /**
     * The message the owner's Handler receives when this fragment should be removed.
     */
    static final int MESSAGE_CLOSE = 8;
    private final Bitmap mImage;
    /**
     * Null when the capture was taken outside a customer's diagnosis. That case sends the user to
     * the registration instead of saving.
     */
    private final CustomerInfoItem mCustomerInfo;
    private final Handler mHandler;
    /**
     * Passed unchanged to saveCapture or to the registration, so it has to be set before save
     * runs.
     */
    private String mFilePath;
    private AlertDialog mSavePopup;

    public ImageCaptureFragment(Bitmap image, Bitmap preview, CustomerInfoItem customerInfo, Handler handler) {
        mImage = image;
        mCustomerInfo = customerInfo;
        mHandler = handler;
    }

    public void setFilePath(String path) {
        mFilePath = path;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView view = new ImageView(getActivity());
        view.setImageBitmap(mImage);
        // The popup is built and shown at once, together with the view. The reference is kept so
        // that the popup can be dismissed later.
        mSavePopup = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.str_save_capture)
                .setPositiveButton(R.string.str_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save();
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mHandler.sendEmptyMessage(MESSAGE_CLOSE);
                    }
                })
                .show();
        return view;
    }

    private void save() {
        Activity activity = getActivity();
        if (mCustomerInfo != null) {
            boolean saved = CustomerPresenter.getInstance(activity).saveCapture(mCustomerInfo, mFilePath);
            Toast.makeText(activity, saved ? R.string.str_saved : R.string.str_save_fail, Toast.LENGTH_SHORT).show();
        } else {
            Common.startNewRegistration(activity, "CameraActivity", mFilePath);
        }
        // Sent after both branches, so the fragment is closed whether the capture was saved,
        // failed or handed to the registration.
        mHandler.sendEmptyMessage(MESSAGE_CLOSE);
    }

    /**
     * Safe to call more than once: the reference is cleared after the first call, so later calls
     * do nothing.
     */
    public void dismissSavePopup() {
        if (mSavePopup != null && mSavePopup.isShowing()) {
            mSavePopup.dismiss();
        }
        mSavePopup = null;
    }

    @Override
    public void onDestroyView() {
        // Closing the popup here keeps it from staying on screen after the view it belongs to is
        // gone.
        dismissSavePopup();
        super.onDestroyView();
    }
}
