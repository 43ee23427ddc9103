/*
 * Encodes outgoing payloads as single masked frames and decodes incoming frames for
 * WebSocketConnection. readFrames loops on the given stream: it answers close and ping frames
 * through connection.sendFrame, and posts pongs and completed messages through postEvent. Each
 * frame is handled while holding the shared wake lock.
 */
package io.pristine.eyesight.api.websocket;

import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import io.pristine.eyesight.api.websocket.WebSocketTypes.EventType;

/**
 * Writes the client's frames (always masked) and reads the server's for WebSocketConnection.
 * Opcodes: 0 continuation, 1 text, 2 binary, 8 close, 9 ping, 10 pong.
 */
class FrameCodec {
    private final WebSocketConnection connection;
    private final PowerManager.WakeLock wakeLock;
    private final SecureRandom random = new SecureRandom();

    FrameCodec(WebSocketConnection connection, PowerManager.WakeLock wakeLock) {
        this.connection = connection;
        this.wakeLock = wakeLock;
    }

    /**
     * One final frame; data may be null. An errorCode >= 0 goes before the data as the 2-byte
     * close status.
     */
    byte[] encodeFrame(byte[] data, int opcode, int errorCode) {
        if (data == null) {
            data = new byte[0];
        }
        // A close status takes two bytes ahead of the data, so those bytes count towards the
        // payload length.
        int extra = errorCode >= 0 ? 2 : 0;
        int length = data.length + extra;
        // The header is 2 bytes for payloads up to 125, 4 bytes with a 16-bit length up to 65535,
        // and 10 bytes with a 64-bit length beyond that. Four mask bytes follow the header, then
        // the payload.
        int head = length <= 125 ? 2 : length <= 0xFFFF ? 4 : 10;
        byte[] frame = new byte[head + 4 + length];
        frame[0] = (byte) (0x80 | opcode);
        // The top bit of the second byte marks the frame as masked. The low seven bits hold the
        // length, or 126 or 127 as the marker for the wider forms.
        frame[1] = (byte) (0x80 | (head == 2 ? length : head == 4 ? 126 : 127));
        // Writes the extended length big-endian, with the lowest byte last: a 300-byte payload
        // gives frame[2] = 0x01 and frame[3] = 0x2C.
        for (int i = head - 1, n = length; i >= 2; i--, n >>>= 8) {
            frame[i] = (byte) n;
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        System.arraycopy(mask, 0, frame, head, 4);
        if (extra > 0) {
            // The status goes in big-endian order, so 1000 becomes 0x03 then 0xE8, and the masking
            // below covers it too.
            frame[head + 4] = (byte) (errorCode >> 8);
            frame[head + 5] = (byte) errorCode;
        }
        System.arraycopy(data, 0, frame, head + 4 + extra, data.length);
        for (int i = 0; i < length; i++) {
            frame[head + 4 + i] ^= mask[i % 4];
        }
        return frame;
    }

    /**
     * Reads frames until the stream fails. Text and binary messages (joined from their
     * continuation frames) and pongs are posted as events; pings are answered. A close frame is
     * answered and ends reading with an EOFException, as does the end of the stream.
     */
    void readFrames(DataInputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // message collects fragments until the final one. messageOpcode keeps the first frame's
        // opcode, because continuation frames carry 0.
        int messageOpcode = 1;
        while (true) {
            int first = in.readUnsignedByte();
            int second = in.readUnsignedByte();
            long length = second & 0x7F;
            if (length == 126) {
                length = in.readUnsignedShort();
            } else if (length == 127) {
                length = in.readLong();
            }
            // A frame from the server normally has no mask, but a mask is read and applied when
            // the mask bit is set.
            byte[] mask = (second & 0x80) != 0 ? new byte[4] : null;
            if (mask != null) {
                in.readFully(mask);
            }
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            // The lock is taken only after the blocking reads return, so it is held while a frame
            // is handled but not while waiting for the next one.
            synchronized (wakeLock) {
                wakeLock.acquire();
            }
            try {
                for (int i = 0; mask != null && i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                int opcode = first & 0x0F;
                if (opcode == 8) {
                    // The close payload, status included, is echoed back unchanged before reading
                    // stops.
                    connection.sendFrame(encodeFrame(payload, 8, -1));
                    throw new EOFException("Close frame received");
                } else if (opcode == 9) {
                    connection.sendFrame(encodeFrame(payload, 10, -1));
                } else if (opcode == 10) {
                    connection.postEvent(EventType.PONG, new String(payload, StandardCharsets.UTF_8));
                } else {
                    if (opcode != 0) {
                        messageOpcode = opcode;
                    }
                    message.write(payload);
                    // Only a frame with the final bit set posts an event, so a text message split
                    // over three frames produces one MESSAGE event with the joined string.
                    if ((first & 0x80) != 0) {
                        byte[] data = message.toByteArray();
                        message.reset();
                        connection.postEvent(messageOpcode == 1 ? EventType.MESSAGE : EventType.DATA,
                                messageOpcode == 1 ? new String(data, StandardCharsets.UTF_8) : data);
                    }
                }
            } finally {
                synchronized (wakeLock) {
                    // WakeLock.release throws on a lock that is not held, hence the check.
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            }
        }
    }
}
