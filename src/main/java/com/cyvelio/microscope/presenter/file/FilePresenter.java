package com.cyvelio.microscope.presenter.file;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names the files that the app writes.
 */
public class FilePresenter {

    /**
     * The current time down to the millisecond, e.g. "20261217_183012345", without extension.
     */
    public String getFileNameTimeFormat() {
        return new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
    }
}
