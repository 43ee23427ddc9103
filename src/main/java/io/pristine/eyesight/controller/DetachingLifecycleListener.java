/*
 * Does nothing on attach, and its detach only clears the binding field. onResume is an extra no-op
 * outside the LifecycleListener interface.
 */
package io.pristine.eyesight.controller;

import android.app.Activity;

import io.pristine.eyesight.api.service.EyeSightApiService;
import io.pristine.eyesight.databinding.ActivityHomeGuestBinding;

public class DetachingLifecycleListener implements LifecycleListener {

    private ActivityHomeGuestBinding binding;

    @Override
    public void attach(Activity activity, EyeSightApiService service) { }

    public void onResume(Activity activity, EyeSightApiService service) { }

    @Override
    public void detach(Activity activity, EyeSightApiService service) {
        binding = null;
    }
}
