/*
 * Stores one int per serial-number key in a private preferences file; reading a key that was never
 * saved gives 0.
 */
package com.cyvelio.microscope.model.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {
    private final SharedPreferences appSharedPrefs;
    private final SharedPreferences.Editor prefsEditor;

    public SharedPrefs(Context context) {
        this.appSharedPrefs = context.getSharedPreferences("DoopiPref", Context.MODE_PRIVATE);
        this.prefsEditor = appSharedPrefs.edit();
    }

    public int getSerialNumberCheck(String serial_number) {
        return appSharedPrefs.getInt(serial_number, 0);
    }

    public void saveSerialNumberCheck(String serial_number, int check_password) {
        prefsEditor.putInt(serial_number, check_password);
        // commit writes to storage synchronously before returning.
        prefsEditor.commit();
    }
}
