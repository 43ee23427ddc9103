/*
 * The AppCompat counterpart of BaseActivity. It casts the Application to
 * AbstractEyeSightApplication, not to ApiServiceHolder, so the app must extend that class. It
 * stores the service before calling super.onCreate, so subclasses and fragments restored during
 * creation can use apiService. Both onCreate overloads repeat the same steps.
 */
package io.pristine.eyesight.api.presentation;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;

import io.pristine.eyesight.api.app.AbstractEyeSightApplication;
import io.pristine.eyesight.api.service.EyeSightApiService;

public class BaseAppCompatActivity extends AppCompatActivity implements ApiServiceHolder {

    protected EyeSightApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AbstractEyeSightApplication holder = (AbstractEyeSightApplication) getApplication();
        this.apiService = holder.getApiService();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        AbstractEyeSightApplication holder = (AbstractEyeSightApplication) getApplication();
        this.apiService = holder.getApiService();
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    public EyeSightApiService getApiService() {
        return this.apiService;
    }
}
