/*
 * Callback that delivers a single String result through onResult.
 */
package io.pristine.eyesight.api.service;

public interface ResultCallback {
    void onResult(String result);
}
