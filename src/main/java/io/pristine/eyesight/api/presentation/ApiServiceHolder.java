/*
 * Lets screens obtain the app's shared EyeSightApiService from whatever object holds it.
 */
package io.pristine.eyesight.api.presentation;

import io.pristine.eyesight.api.service.EyeSightApiService;

public interface ApiServiceHolder {

    EyeSightApiService getApiService();

}
