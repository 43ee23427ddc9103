package io.pristine.eyesight.api.websocket;

/**
 * Interface for events returned from the WebSocket
 */
public interface WebSocketListener {
    /**
     * Method called when WebSocket events occur
     *
     * @param event Type of event reported from the WebSocket
     */
    public void onEvent(WebSocketTypes.EventType event, Object arg);
}
