/*
 * Callback that receives one String, named from, through onMessage.
 */
package io.pristine.eyesight.api.service;

public interface MessageListener {
    void onMessage(String from);
}
