/*
 * Identifies the hardware by case-insensitive substring tests on Build.MODEL. isKnownDevice is
 * true when any of the eight tests matches.
 */
package io.pristine.eyesight.api.device;

import android.os.Build;

public class DeviceModels {
    public static boolean isEmbt2() {
        return Build.MODEL.toLowerCase().contains("embt2");
    }

    public static boolean isM100() {
        return Build.MODEL.toLowerCase().contains("m100");
    }

    public static boolean isM300() {
        return Build.MODEL.toLowerCase().contains("m300");
    }

    /**
     * Needs "glass" and a "1" anywhere in the model. A model holding both digits, such as "glass
     * 12", therefore makes isGlass1 and isGlass2 both true.
     */
    public static boolean isGlass1() {
        return Build.MODEL.toLowerCase().contains("glass") &&
            Build.MODEL.toLowerCase().contains("1");
    }

    public static boolean isGlass2() {
        return Build.MODEL.toLowerCase().contains("glass") &&
                Build.MODEL.toLowerCase().contains("2");
    }

    public static boolean isX6() {
        return Build.MODEL.toLowerCase().contains("x6");
    }

    public static boolean isR7() { return Build.MODEL.toLowerCase().contains("r7"); }

    public static boolean isT1100OrHdk() { return Build.MODEL.toLowerCase().contains("t1100") || Build.MODEL.toLowerCase().contains("hdk"); }

    public static boolean isKnownDevice() {
        return isGlass1() || isGlass2() || isM100() || isM300() || isX6() || isR7() || isEmbt2() || isT1100OrHdk();
    }
}
