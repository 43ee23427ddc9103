/*
 * Lets a component set itself up against an activity and the API service.
 */
package io.pristine.eyesight.controller;

import android.app.Activity;

import io.pristine.eyesight.api.service.EyeSightApiService;

public interface Attachable {
    void attach(Activity activity, EyeSightApiService service);
}
