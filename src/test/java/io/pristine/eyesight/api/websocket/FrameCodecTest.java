/*
 * Exercises FrameCodec and WebSocketConnection against hand-built RFC 6455 frames and a loopback
 * server socket. Every test shares one connection, and its listener copies each (event, argument)
 * pair into the events queue; next() takes pairs from that queue with a timeout. The helpers play
 * the server side: upgrade() answers the client's handshake, frame() builds short unmasked server
 * frames, and unmask() undoes the 4-byte mask on client frames. Socket tests point the connection
 * at the server with setUri before open(), then accept, answer the upgrade, and only then expect
 * CONNECT.
 */
package io.pristine.eyesight.api.websocket;

import android.content.Context;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import io.pristine.eyesight.api.ApiTestApplication;
import io.pristine.eyesight.api.websocket.WebSocketTypes.EventType;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = ApiTestApplication.class)
public class FrameCodecTest {
    /**
     * Filled by the listener below and drained by next() with a timeout, so a test can wait for
     * events the connection raises after a call has returned.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    /**
     * Robolectric's PowerManager gives a wake lock without a device. The codec and the connection
     * both get it, and the fourth test also locks on this object.
     */
    private final PowerManager.WakeLock wakeLock = ((PowerManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "test");
    private final WebSocketConnection connection = new WebSocketConnection(wakeLock);

    {
        // Runs for every test instance, and JUnit makes a new instance per test, so each test's
        // connection reports into its own queue.
        connection.addListener((event, arg) -> events.add(new Object[]{event, arg}));
    }

    @Test
    public void clientFramesAreMaskedWithTheirLengthAndCloseCode() {
        FrameCodec codec = new FrameCodec(connection, wakeLock);
        byte[] text = new byte[300];
        java.util.Arrays.fill(text, (byte) 'a');
        // Opcode 1, with -1 for no close code. 300 bytes exceed 125, so the length goes into the
        // 16-bit extended field: byte 1 is the mask bit 0x80 plus 126, bytes 2 and 3 hold 300
        // (0x01, 0x2C), and the mask key starts at byte 4.
        byte[] frame = codec.encodeFrame(text, 1, -1);
        assertEquals(0x81, frame[0] & 0xFF);
        assertEquals(0x80 | 126, frame[1] & 0xFF);
        assertEquals(300, (frame[2] & 0xFF) << 8 | frame[3] & 0xFF);
        assertArrayEquals(text, unmask(frame, 4, 300));

        // Opcode 8 with close code 1000 puts 0x03E8 big-endian ahead of "bye", for a 5-byte
        // payload; 5 fits in the 7-bit length, so the mask key starts at byte 2.
        byte[] close = codec.encodeFrame("bye".getBytes(), 8, 1000);
        assertEquals(0x88, close[0] & 0xFF);
        assertEquals(0x80 | 5, close[1] & 0xFF);
        assertArrayEquals(new byte[]{3, (byte) 0xE8, 'b', 'y', 'e'}, unmask(close, 2, 5));
        // A null payload still gives a full frame: 2 header bytes plus the 4-byte mask key, 6
        // bytes for this opcode 9 frame.
        assertEquals(6, codec.encodeFrame(null, 9, -1).length);
    }

    @Test
    public void serverFramesBecomeEventsUntilCloseOrEndOfStream() throws Exception {
        FrameCodec codec = new FrameCodec(connection, wakeLock);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // 0x01 is a text frame without FIN and 0x80 a continuation with FIN, so the two parts must
        // be joined into one MESSAGE "hello".
        stream.write(frame(0x01, "hel".getBytes()));
        stream.write(frame(0x80, "lo".getBytes()));
        stream.write(frame(0x82, new byte[]{1, 2, 3}));
        stream.write(frame(0x8A, "p".getBytes()));
        // A close with code 1000, with a text frame after it that must not be delivered.
        stream.write(frame(0x88, new byte[]{3, (byte) 0xE8}));
        stream.write(frame(0x81, "never read".getBytes()));
        // Reading this stream ends in EOFException even though a close frame comes before the end.
        assertThrows(EOFException.class, () -> codec.readFrames(new DataInputStream(new ByteArrayInputStream(stream.toByteArray()))));
        assertArrayEquals(new Object[]{EventType.MESSAGE, "hello"}, next());
        Object[] data = next();
        assertEquals(EventType.DATA, data[0]);
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) data[1]);
        assertArrayEquals(new Object[]{EventType.PONG, "p"}, next());

        // Only 3 of this frame's 5 bytes are present, so readFrames reaches the end inside the
        // payload and must throw.
        assertThrows(EOFException.class, () -> codec.readFrames(new DataInputStream(new ByteArrayInputStream(frame(0x81, "cut".getBytes()), 0, 3))));
        // An empty queue here covers both calls: neither the close frame, the text after it, nor
        // the truncated frame added an event.
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void connectionHandshakesAnswersPingsAndClosesOverASocket() throws Exception {
        // Port 0 picks a free port, with backlog 1 and loopback only; the 5 s timeout keeps accept
        // from hanging if open() never connects.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            connection.setUri(URI.create("ws://127.0.0.1:" + server.getLocalPort() + "/?sessionId=s1"));
            connection.open();
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                // The whole request is read before the 101 reply is sent, and CONNECT is expected
                // only after that reply.
                out.write(upgrade(in));
                assertEquals(EventType.CONNECT, next()[0]);
                assertTrue(connection.connected.get());

                // A ping with payload "hi". The client's pong is read back as 8 bytes: 2 header
                // bytes, 4 mask key bytes and the 2 payload bytes.
                out.write(frame(0x89, "hi".getBytes()));
                byte[] pong = new byte[8];
                in.readFully(pong);
                assertEquals(0x8A, pong[0] & 0xFF);
                // 0x82 is the mask bit plus length 2.
                assertEquals(0x82, pong[1] & 0xFF);
                assertArrayEquals("hi".getBytes(), unmask(pong, 2, 2));

                out.write(frame(0x88, new byte[]{3, (byte) 0xE8}));
                Object[] event;
                // Events before CLOSE are skipped; each next() waits up to 5 s, so a missing CLOSE
                // fails the test.
                do event = next(); while (event[0] != EventType.CLOSE);
            }
        }
    }

    @Test
    public void openTwiceConnectsOnceAFrameWithTheUpgradeIsReadAndCloseSendsItsFrame() throws Exception {
        // Starts with no permits, so the listener below blocks on the "first" message until
        // release().
        Semaphore working = new Semaphore(0);
        // Added after the queueing listener from the initializer; the test relies on MESSAGE being
        // queued before this one blocks.
        connection.addListener((event, arg) -> {
            if ("first".equals(arg)) working.acquireUninterruptibly();
        });
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            connection.setUri(URI.create("ws://127.0.0.1:" + server.getLocalPort() + "/?sessionId=s1"));
            synchronized (wakeLock) {
                // the first connect thread waits here, before it can tell open() that it is connecting
                connection.open();
                // Called while the first attempt is held back; the test expects this second call
                // to make no second socket.
                connection.open();
            }
            try (Socket socket = server.accept()) {
                // Shortened to 500 ms because no second connection is expected, so this accept
                // should time out.
                server.setSoTimeout(500);
                assertThrows("a second connection", SocketTimeoutException.class, server::accept);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // The 101 answer and the first text frame go out in one write, so the client gets
                // frame bytes in the same read as the handshake and must not lose them.
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                packet.write(upgrade(in));
                packet.write(frame(0x81, "first".getBytes()));
                socket.getOutputStream().write(packet.toByteArray());
                assertEquals(EventType.CONNECT, next()[0]);
                assertArrayEquals(new Object[]{EventType.MESSAGE, "first"}, next());

                // closed while a listener is still at work on the first message
                connection.close();
                // Released only after close(), so close() runs while a listener still holds up the
                // first message; the close frame 0x88 must still reach the server.
                working.release();
                assertEquals("close frame", 0x88, in.readUnsignedByte());
            }
        }
    }

    /** Reads the client's upgrade request and gives the server's answer to it. */
    private static byte[] upgrade(DataInputStream in) throws Exception {
        String key = null;
        // DataInputStream.readLine strips the line terminator, and the header block ends at the
        // first empty line.
        for (String line; !(line = in.readLine()).isEmpty(); ) {
            // 19 is the length of "Sec-WebSocket-Key: ".
            if (line.startsWith("Sec-WebSocket-Key: ")) key = line.substring(19);
        }
        // RFC 6455 accept value: base64 of the SHA-1 of the client key followed by the fixed GUID.
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes()));
        return ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes();
    }

    private Object[] next() throws InterruptedException {
        // Waits up to 5 s and fails the test with "no event" instead of returning null.
        Object[] event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no event", event);
        return event;
    }

    /** A server frame: unmasked, payload under 126 bytes. */
    private static byte[] frame(int first, byte[] payload) {
        byte[] frame = new byte[payload.length + 2];
        frame[0] = (byte) first;
        // The length goes in byte 1 without the mask bit, because server frames are unmasked.
        frame[1] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        return frame;
    }

    private static byte[] unmask(byte[] frame, int maskAt, int length) {
        byte[] payload = new byte[length];
        // The key is the 4 bytes at maskAt, and the payload follows it; byte i is XORed with key
        // byte i % 4. For the 300-byte frame, maskAt 4 means key bytes 4 to 7 and payload from
        // byte 8.
        for (int i = 0; i < length; i++) payload[i] = (byte) (frame[maskAt + 4 + i] ^ frame[maskAt + i % 4]);
        return payload;
    }
}
