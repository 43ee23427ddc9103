/*
 * Interface for objects that keep an EyeSightApiService, set and read back.
 */
package io.pristine.eyesight.api.model;

import io.pristine.eyesight.api.service.EyeSightApiService;

public interface ApiServiceHolder {
    void setApiService(EyeSightApiService service);
    EyeSightApiService getApiService();
}
