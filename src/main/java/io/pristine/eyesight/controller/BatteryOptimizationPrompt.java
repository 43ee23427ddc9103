/*
 * Asks the user to exempt the app from battery optimizations when it is not already exempt. attach
 * runs the check once. On Android M and above, a non-exempt app gets an indefinite snackbar whose
 * action opens the system request for this package. Below M nothing is shown.
 */
package io.pristine.eyesight.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.view.View;

import io.pristine.eyesight.R;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.service.EyeSightApiService;

public class BatteryOptimizationPrompt implements Attachable {

    /**
     * rootView anchors the snackbar; snackbar keeps the most recent one shown.
     */
    private final View rootView;private Snackbar snackbar;

    public BatteryOptimizationPrompt(View rootView) {
        this.rootView = rootView;
    }

    @Override public void attach(Activity activity, EyeSightApiService service) {
        requestIgnoreBatteryOptimizations(activity);
    }

    /**
     * Returns true when no prompt is needed (below M, or already exempt) and false when the
     * snackbar was shown; attach ignores the result.
     */
    private boolean requestIgnoreBatteryOptimizations(final Activity activity) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            PowerManager powerManager =
                    (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
            if ( powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                return true;
            } else {
                snackbar = Snackbar.make(rootView,
                        R.string.doze_title, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.enable,
                        new View.OnClickListener() {
                            @SuppressLint("BatteryLife") @Override public void onClick(View v) {
                                FileLogger.info("[DOZE]", "Clicked battery permission button for doze");
                                // Repeats the version guard inside the listener because the
                                // settings action it uses exists only from M.
                                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                                    Intent intent = new Intent();
                                    String packageName = activity.getPackageName();
                                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                    // The data URI is "package:" plus this app's package name,
                                    // which names the app the system request is about.
                                    intent.setData(Uri.parse("package:" + packageName));
                                    activity.startActivity(intent);
                                }
                            }
                        });
                snackbar.show();
                return false;
            }
        } else {
            FileLogger.info("[DOZE]", "SDK below M, no doze");
            return true;
        }
    }
}
