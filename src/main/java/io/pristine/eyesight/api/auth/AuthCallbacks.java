package io.pristine.eyesight.api.auth;

import android.databinding.ObservableField;

import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.model.Session;

/**
 * <p> Callbacks that allow AuthManagers to handle actions that take time, such as network access
 * it would assume the client of the AuthManager has its own way of handling information
 * regardless of success or failure </p>
 */
public interface AuthCallbacks {
    /**
     * AuthManager.login calls at most one of these per call. It calls neither when the attempt is
     * skipped or when it schedules a retry instead.
     */
    interface LoginCallback {
        /**
         * callback for when a session is logged in to eyesight
         *
         * @param client observable field of the client object. The client may be
         *               retrieved from here.
         * @param session observable field of the client's session that is logged in at this
         *                stage
         */
        void onLoginSucceeded(ObservableField<Client> client, ObservableField<Session> session);

        /**
         * there was an error logging in that is not retried; the user should be logged out
         */
        void onLoginFailed();
    }

}
