package io.pristine.eyesight.api.websocket;

/**
 * Fired from ForegroundPinger.sendPing() after the ping is handed to the connection, only while
 * READY_FOR_CALL.
 */
public interface PingListener {
  /**
   * Called each time a ping is sent over the connection.
   */
  void onPing();
}
