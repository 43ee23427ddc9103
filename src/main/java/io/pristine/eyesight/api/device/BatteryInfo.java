/*
 * Reads battery facts from the current sticky battery-changed broadcast, which each getter fetches
 * afresh through the private helper. The integer getters return the raw extra, or a fallback when
 * it is absent. Status and health turn the integer code into a label. No state is kept between
 * calls, so each call reflects the broadcast at that moment.
 */
package io.pristine.eyesight.api.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryInfo {

    /**
     * Raw level, meaningful only against getBatteryScale: a percentage is level * 100 / scale, so
     * 45 with a scale of 100 gives 45. Returns -1 when the extra is absent.
     */
    public static int getBatteryLevel(Context context) {
        Intent batteryIntent = getBatteryIntent(context);
        return batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    }

    public static String getBatteryTechnology(Context context) {
        Intent batteryIntent = getBatteryIntent(context);
        return batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
    }

    /**
     * Falls back to Integer.MIN_VALUE when the extra is absent, as voltage does. Unlike the -1
     * used for level and scale, that value cannot be mistaken for a negative reading.
     */
    public static int getBatteryTemperature(Context context) {
        Intent batteryIntent = getBatteryIntent(context);
        return batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
    }

    public static int getBatteryVoltage(Context context) {
        Intent batteryIntent = getBatteryIntent(context);
        return batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, Integer.MIN_VALUE);
    }

    public static int getBatteryScale(Context context) {
        Intent batteryIntent = getBatteryIntent(context);
        return batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    }

    public static String getBatteryStatus(Context context) {
        Intent batteryIntent = getBatteryIntent(context);

        // Stays null when the status extra is missing (the -1 default matches no case) or holds a
        // code outside the five listed.
        String status = null;
        switch (batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                status = "Charging";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                status = "Discharging";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                status = "Full";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                status = "Not Charging";
                break;
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                status = "Unknown";
                break;
        }

        return status;
    }

    public static String getBatteryHealth(Context context) {
        Intent batteryIntent = getBatteryIntent(context);

        // Stays null when the health extra is missing (-1) or holds a code not listed below.
        String health = null;
        switch (batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)) {
            case BatteryManager.BATTERY_HEALTH_GOOD:
                health = "GOOD";
                break;
            case BatteryManager.BATTERY_HEALTH_COLD:
                health = "COLD";
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                health = "DEAD";
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                health = "OVERHEAT";
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                health = "OVER_VOLTAGE";
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                health = "UNSPECIFIED_FAILURE";
                break;
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                health = "UNKNOWN";
                break;
        }

        return health;
    }

    /**
     * A null receiver registers nothing and only returns the last sticky ACTION_BATTERY_CHANGED
     * intent, so there is nothing to unregister. Every public getter uses the result directly.
     */
    private static Intent getBatteryIntent(Context context) {
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
