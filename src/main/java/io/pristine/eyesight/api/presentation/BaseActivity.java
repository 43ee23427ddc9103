/*
 * A base Activity that fetches the shared EyeSightApiService from the Application, which must
 * implement ApiServiceHolder or the cast throws. The service is assigned before super.onCreate, so
 * it is already available to code that runs during creation; both onCreate overloads do the same
 * thing.
 */
package io.pristine.eyesight.api.presentation;

import android.app.Activity;
import android.os.Bundle;
import android.os.PersistableBundle;

import io.pristine.eyesight.api.service.EyeSightApiService;

public class BaseActivity extends Activity implements ApiServiceHolder {

    protected EyeSightApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ApiServiceHolder holder = (ApiServiceHolder) getApplication();
        this.apiService = holder.getApiService();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        ApiServiceHolder holder = (ApiServiceHolder) getApplication();
        this.apiService = holder.getApiService();
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    public EyeSightApiService getApiService() {
        return this.apiService;
    }
}
