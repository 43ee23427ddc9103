/*
 * Contract for an object that launches the authentication flow.
 */
package io.pristine.eyesight.api.auth2;

public interface AuthStarter {

    void start();

}
