/*
 * Shows a titled message popup that the user cannot dismiss with Back, with one button whose label
 * is set beforehand through setFirstBtn. Pressing the button passes the dialog and the button id
 * to the listener, if one was given.
 */
package com.cyvelio.microscope.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message popup with one button, which hands the dialog to the listener.
 */
public class PopupDialog {

    public interface OnDialogListener {
        /**
         * Receives the dialog and the pressed button's id, so the caller can react to the closing.
         */
        void OnFinishDialog(DialogInterface d, int which);
    }

    private final Context mContext;
    private final OnDialogListener mListener;
    /**
     * Read when showDialog builds the popup, so it has to be set before that call.
     */
    private String mFirstBtn;

    public PopupDialog(Context context, OnDialogListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void setFirstBtn(String label) {
        mFirstBtn = label;
    }

    public void showDialog(String title, String message) {
        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(mFirstBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a listener, the button only closes the popup.
                        if (mListener != null) {
                            mListener.OnFinishDialog(dialog, which);
                        }
                    }
                })
                .show();
    }
}
