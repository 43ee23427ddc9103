/*
 * Gives the api tests an application whose storage hooks do nothing: saves drop their values,
 * isLoggedIn is false, the identifier and token are null, and logout has no effect. Each test
 * therefore starts signed out, with nothing persisted between tests.
 */
package io.pristine.eyesight.api;

import io.pristine.eyesight.api.app.AbstractEyeSightApplication;
import io.pristine.eyesight.api.model.Client;

/**
 * The Application for the api tests: AbstractEyeSightApplication's own start (logging, tracker,
 * fonts) with no HockeyApp id and nothing stored.
 */
public class ApiTestApplication extends AbstractEyeSightApplication {
    @Override public String getAppId() { return null; }
    @Override public void saveExpiry(Client client, long expires) { }
    @Override public void saveToken(Client client, String token) { }
    @Override public boolean isLoggedIn() { return false; }
    @Override public String getUserIdentifier() { return null; }
    @Override public String getSessionToken() { return null; }
    @Override public void logout() { }
}
