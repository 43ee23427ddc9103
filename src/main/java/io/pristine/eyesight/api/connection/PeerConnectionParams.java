/*
 * Immutable holder for the video and audio settings of a peer connection. The values are set once
 * in the constructor and exposed as public final fields. toJson renders them with human-readable
 * keys such as "Video Start Bitrate".
 */
package io.pristine.eyesight.api.connection;

import org.json.JSONObject;

import io.pristine.eyesight.api.logging.FileLogger;

/**
 * The Holder class for Peer Connection Parameters
 */
public final class PeerConnectionParams {

    /**
     * Every setting is public and final, so changing any value means building a new instance.
     */
    public final boolean videoCallEnabled;
    public final int width;
    public final int height;
    public final int fps;
    public final int videoStartBitrate;
    public final String videoCodec;
    public final boolean videoHwAcceleration;
    public final int audioStartBitrate;
    public final String audioCodec;
    public final boolean noAudioProcessing;
    public final boolean useOpenSlEs;

    public PeerConnectionParams(
            boolean videoCallEnabled,
            int width,
            int height,
            int fps,
            int videoStartBitrate,
            String videoCodec,
            boolean videoHwAcceleration,
            int audioStartBitrate,
            String audioCodec,
            boolean noAudioProcessing,
            boolean useOpenSlEs
    ) {
        this.videoCallEnabled = videoCallEnabled;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.videoStartBitrate = videoStartBitrate;
        this.videoCodec = videoCodec;
        this.videoHwAcceleration = videoHwAcceleration;
        this.audioStartBitrate = audioStartBitrate;
        this.audioCodec = audioCodec;
        this.noAudioProcessing = noAudioProcessing;
        this.useOpenSlEs = useOpenSlEs;
    }

    /**
     * Builds a new JSONObject on each call, keyed by readable labels with spaces rather than by
     * the field names. If a put throws, the error is logged and the partly filled object is
     * returned rather than null.
     */
    public JSONObject toJson() {
        final JSONObject body = new JSONObject();
        try {
            body.put("Video Call Enabled", this.videoCallEnabled);
            body.put("Width", this.width);
            body.put("Height", this.height);
            body.put("FPS", this.fps);
            body.put("Video Start Bitrate", this.videoStartBitrate);
            // A null codec makes put drop the key, so the object then has no "Video Codec" entry
            // instead of a null value; the same holds for "Audio Codec".
            body.put("Video Codec", this.videoCodec);
            body.put("Video HW Acceleration", this.videoHwAcceleration);
            body.put("Audio Start Bitrate", this.audioStartBitrate);
            body.put("Audio Codec", this.audioCodec);
            body.put("No Audio Processing", this.noAudioProcessing);
            body.put("Use OpenSL ES", this.useOpenSlEs);

        } catch (Exception e) {
            // Only a fixed message is logged under the "[PC P]" tag; the exception itself is not
            // passed on.
            FileLogger.error("[PC P]", "Failed to convert Peer Connection Parameters to JSON");
        }

        return body;
    }
}
