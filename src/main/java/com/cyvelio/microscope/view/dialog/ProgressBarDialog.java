package com.cyvelio.microscope.view.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A horizontal progress bar dialog that the user cannot cancel, for long database work.
 */
public class ProgressBarDialog extends ProgressDialog {

    public ProgressBarDialog(Context context) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setCancelable(false);
    }
}
