/*
 * Setup and teardown pair: implementations here use detach to undo what attach registered.
 */
package io.pristine.eyesight.controller;

import android.app.Activity;

import io.pristine.eyesight.api.service.EyeSightApiService;

public interface LifecycleListener {
    void attach(Activity activity, EyeSightApiService service);
    void detach(Activity activity, EyeSightApiService service);
}
