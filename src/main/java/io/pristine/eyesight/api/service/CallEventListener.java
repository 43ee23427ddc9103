/*
 * Callback receiving a CallService.CallEvent together with an int reason.
 */
package io.pristine.eyesight.api.service;

public interface CallEventListener {
    void onCallEvent(CallService.CallEvent event, int reason);
}
