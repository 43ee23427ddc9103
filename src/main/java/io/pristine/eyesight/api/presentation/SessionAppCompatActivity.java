/*
 * The AppCompat version of SessionActivity: it finishes the activity when the live client's self
 * session becomes null. It reads the inherited apiService field directly, so super.onCreate must
 * run first to fill it in. The callback is attached in both onCreate overloads and detached in
 * onDestroy.
 */
package io.pristine.eyesight.api.presentation;

import android.databinding.Observable;
import android.os.Bundle;
import android.os.PersistableBundle;

import io.pristine.eyesight.api.logging.FileLogger;

public class SessionAppCompatActivity extends BaseAppCompatActivity {

	private Observable.OnPropertyChangedCallback userCallback = new Observable.OnPropertyChangedCallback() {
		@Override
		public void onPropertyChanged(Observable sender, int propertyId) {
			if (apiService.getLiveClient().getSelfSession().get() == null) {
				FileLogger.info("[AUAC]", "User object null, logout.");
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		apiService.getLiveClient().getSelfSession().addOnPropertyChangedCallback(userCallback);
	}

	@Override
	public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onCreate(savedInstanceState, persistentState);
		apiService.getLiveClient().getSelfSession().addOnPropertyChangedCallback(userCallback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering here stops session changes from calling finish on a destroyed activity and
		// lets the observable release this instance.
		apiService.getLiveClient().getSelfSession().removeOnPropertyChangedCallback(userCallback);
	}
}
