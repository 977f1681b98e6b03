package com.cyvelio.microscope.view.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Keeps the battery level in percent from ACTION_BATTERY_CHANGED, for the checks before the
 * camera starts. Full until the first broadcast.
 */
public class BatteryReceiver extends BroadcastReceiver {
    private static int sRatio = 100;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                sRatio = level * 100 / scale;
            }
        }
    }

    public static int getRatio() {
        return sRatio;
    }
}
