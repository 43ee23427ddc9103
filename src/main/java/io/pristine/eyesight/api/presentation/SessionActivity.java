/*
 * An activity that closes itself when the user's session ends. After the base class sets up the
 * API service, it watches the live client's self-session observable, and whenever that observable
 * changes to null the activity finishes. The callback is registered in both onCreate overloads and
 * removed in onDestroy, so the observable does not keep a finished activity alive.
 */
package io.pristine.eyesight.api.presentation;

import android.databinding.Observable;
import android.os.Bundle;
import android.os.PersistableBundle;

import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.service.EyeSightApiService;

public class SessionActivity extends BaseActivity {

	/**
	 * Holds the same service reference the base class stores in apiService.
	 */
	protected EyeSightApiService apiService2;

	private Observable.OnPropertyChangedCallback userCallback = new Observable.OnPropertyChangedCallback() {
		@Override
		public void onPropertyChanged(Observable sender, int propertyId) {
			// Any property change triggers a check, but only a null session leads to finish; other
			// changes are ignored.
			if (getApiService().getLiveClient().getSelfSession().get() == null) {
				FileLogger.info("[AUAC]", "User object null, logout.");
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super must run first, because it assigns the service that the next lines read.
		super.onCreate(savedInstanceState);
		apiService2 = getApiService();
		getApiService().getLiveClient().getSelfSession().addOnPropertyChangedCallback(userCallback);
	}

	@Override
	public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onCreate(savedInstanceState, persistentState);
		apiService2 = getApiService();
		getApiService().getLiveClient().getSelfSession().addOnPropertyChangedCallback(userCallback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getApiService().getLiveClient().getSelfSession().removeOnPropertyChangedCallback(userCallback);
	}
}
