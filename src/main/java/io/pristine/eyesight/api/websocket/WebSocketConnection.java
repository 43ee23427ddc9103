/*
 * Runs a client WebSocket connection over a plain or TLS socket. open() performs the HTTP upgrade
 * handshake on its own thread, checks the server's accept key, then hands the input stream to the
 * FrameCodec to read frames. Outgoing text, ping and close frames are encoded by the codec and
 * written on one handler thread, which also delivers listener events in the order they are posted.
 * The ReadyState field stops overlapping opens, while the observable connectionState and connected
 * fields mirror progress for bindings. setUri and putHeader need to run before open, since the
 * connect thread reads the uri and headers once it starts.
 */
package io.pristine.eyesight.api.websocket;

import android.databinding.Observable;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import io.pristine.eyesight.api.logging.FileLogger;

/**
 * WebSocket client implementation.
 */
public class WebSocketConnection implements WebSocketTypes {

    /**
     * Coarse state for observers, set alongside ReadyState: CONNECTING from open, READY_FOR_CALL
     * after a validated handshake, DISCONNECTED from closeSocket.
     */
    public enum ConnectionState {
        CONNECTING,
        READY_FOR_CALL,
        DISCONNECTED
    }

    /**
     * Volatile because the connect thread reads it after open has returned on the caller's thread.
     */
    private volatile URI uri;
    private Thread thread;
    /**
     * This one thread serialises every frame write, every listener event and the deferred
     * closeSocket from close, so they run in the order they were posted.
     */
    private HandlerThread handlerThread;
    private Handler handler;

    private Socket socket;

    /**
     * Protocol state: open refuses to start while it is OPEN or CONNECTING, close sets CLOSING,
     * and closeSocket returns it to CLOSED.
     */
    volatile ReadyState state = ReadyState.CLOSED;

    /**
     * Extra request headers, written verbatim after the standard upgrade headers.
     */
    private Map<String, String> headers = new HashMap<String, String>();

    private Object sendLock = new Object();

    private DataInputStream inputStream;

    /**
     * Shared with the codec; each acquire and release here happens under the lock object's own
     * monitor, and some paths switch reference counting off briefly so one release drops every
     * held reference.
     */
    private PowerManager.WakeLock wakeLock;
    private FrameCodec codec;
    private List<WebSocketListener> listeners;

    public final ObservableField<ConnectionState> connectionState = new ObservableField(ConnectionState.DISCONNECTED);
    public final ObservableBoolean connected = new ObservableBoolean(false);

    public WebSocketConnection(PowerManager.WakeLock wakeLock) {
        this.wakeLock = wakeLock;
        // Synchronized so addListener can run while postEvent walks the list by index.
        listeners = Collections.synchronizedList(new ArrayList<WebSocketListener>());
        codec = new FrameCodec(this, wakeLock);
        // The handler thread starts here, so it runs for the whole life of the instance.
        handlerThread = new HandlerThread("[ WS ]-Thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        connected.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable observable, int i) {
                FileLogger.info("[ WS ]", "Is Connected To WebSockets = " + connected.get());
            }
        });

        connectionState.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable observable, int i) {
                FileLogger.info("[ WS ]", "WS Connection State = " + connectionState.get().name());
            }
        });
    }

    /**
     * Synchronized so the error paths of the connect thread and the deferred close cannot
     * interleave their teardown.
     */
    private synchronized void closeSocket() {
        FileLogger.debug("[ WS ]", "Terminating TCP socket");
        try {
            // When connected is already false, notifyChange still fires the property callbacks, so
            // observers hear of the disconnect again.
            if (connected.get()) connected.set(false);
            else connected.notifyChange();
            if (socket != null) {
                socket.close();

            }
            connectionState.set(ConnectionState.DISCONNECTED);
            state = ReadyState.CLOSED;
        } catch (IOException ex) {
            FileLogger.debug("[ WS ]", "WebSocketError while closing", ex);
            // The state assignments come after socket.close, so if close throws, connectionState
            // and state keep their old values.
            fireEvent(EventType.ERROR);
        }
    }

    public void addListener(final WebSocketListener listener) {
        listeners.add(listener);
    }

    public void fireEvent(final EventType eventType) {
        postEvent(eventType, null);
    }

    /**
     * Posts one runnable per listener to the handler thread, so listeners are called there and not
     * on the caller's thread; fireEvent passes a null payload.
     */
    public void postEvent(final EventType eventType, final Object payload) {
        // Size is re-read each pass, so a listener added during the loop is posted too.
        for (int cnt = 0; cnt < listeners.size(); cnt++) {
            final WebSocketListener listener = listeners.get(cnt);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onEvent(eventType, payload);
                }
            });
        }
    }


    public synchronized void setUri(URI uri) {
        this.uri = uri;
    }

    public synchronized void putHeader(String key, String value) {
        headers.put(key, value);
    }


    /**
     * Send text frame to remote peer.
     *
     * @param text
     */
    public void sendText(final String text) {
        try {
            FileLogger.debug("[ WS ]", "SEND ->", new HashMap<String, Object>() {{
                put("messageContains", text);
            }});
            // Opcode 1 marks a text frame; the string is sent as its UTF-8 bytes.
            sendFrame(codec.encodeFrame(text.getBytes("UTF-8"), 1, -1));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public void sendPing() {
        FileLogger.debug("[ WS ]", "SEND -> PING");
        // Opcode 9 is a ping with no payload.
        sendFrame(codec.encodeFrame(null, 9, -1));
    }

    public void close() {
        FileLogger.info("[ WS ]", "CLOSING WEBSOCKET!!");
        // CLOSING is not one of the states open refuses, so a new open may start before the
        // deferred closeSocket runs.
        state = ReadyState.CLOSING;
        try {
            // Opcode 8 is a close frame, carrying the bytes of "NORMAL".
            sendFrame(codec.encodeFrame("NORMAL".getBytes("UTF-8"), 8, -1));
            // Posted behind the frame's write on the same thread, so the frame goes out first.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    closeSocket();
                }
            });
        } catch (UnsupportedEncodingException e) {
            FileLogger.error("[ WS ]", "Failed to send frame", e);
        }
    }

    public synchronized void open() {
        if (!state.equals(ReadyState.OPEN) && !state.equals(ReadyState.CONNECTING)) {
            // The caller's acquire below keeps the device awake until the thread has started; the
            // thread takes its own reference, released after the handshake, and its finally drops
            // whatever is still held.
            connectionState.set(ConnectionState.CONNECTING);
            // Set here, not on the connect thread, so a second call before that thread runs is
            // ignored.
            state = ReadyState.CONNECTING;

            //We will open a thread to connect. So, lock the WakeLock to keep the app alive and function!
            synchronized (wakeLock) {
                FileLogger.info("[ WS ]", "OPENING WEBSOCKET: Acquire wake lock");
                wakeLock.acquire();
            }

            thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        synchronized (wakeLock) {
                            FileLogger.debug("[WAKE]", "WebSocket onOpen: Acquiring wake lock");
                            wakeLock.acquire();
                        }

                        // Sixteen random bytes, base64-encoded, form the Sec-WebSocket-Key; trim
                        // strips the newline Base64.DEFAULT appends.
                        SecureRandom sr = new SecureRandom();
                        byte[] nonce = new byte[16];
                        sr.nextBytes(nonce);
                        String key = Base64.encodeToString(nonce, Base64.DEFAULT).trim();
                        int port = (uri.getPort() != -1) ? uri.getPort() : (uri.getScheme().equals("wss") ? 443 : 80);

                        String path = TextUtils.isEmpty(uri.getPath()) ? "/" : uri.getPath();
                        if (!TextUtils.isEmpty(uri.getQuery())) {
                            path += "?" + uri.getQuery();
                        }

                        String originScheme = uri.getScheme().equals("wss") ? "https" : "http";
                        URI origin = new URI(originScheme, "//" + uri.getHost(), null);
                        SocketFactory factory = uri.getScheme().equals("wss") ? createSslSocketFactory() : SocketFactory.getDefault();

                        FileLogger.debug("[ WS ]", uri.toString());

                        socket = factory.createSocket(uri.getHost(), port);
                        // The original timeout is kept and a 3000 ms limit set, so a silent server
                        // fails the handshake instead of blocking; a timeout there lands in the
                        // generic catch, which posts ERROR with 600.
                        int timeout = socket.getSoTimeout();
                        socket.setSoTimeout(3000);

                        if (socket instanceof SSLSocket) {
                            SSLSocket sslSocket = (SSLSocket) socket;
                            // startHandshake alone does not match the certificate against the
                            // host, so the default hostname verifier checks it against the
                            // session.
                            sslSocket.startHandshake();
                            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(uri.getHost(), sslSocket.getSession())) {
                                throw new SSLPeerUnverifiedException("Hostname " + uri.getHost() + " not verified");
                            }
                        }

                        PrintWriter out = new PrintWriter(socket.getOutputStream());
                        out.print("GET " + path + " HTTP/1.1\r\n");
                        out.print("Upgrade: WebSocket\r\n");
                        out.print("Connection: Upgrade\r\n");
                        out.print("Host: " + uri.getHost() + "\r\n");
                        out.print("Origin: " + origin.toString() + "\r\n");
                        out.print("Sec-WebSocket-Key: " + key + "\r\n");
                        out.print("Sec-WebSocket-Version: 13\r\n");
                        if (headers != null) {
                            for (Map.Entry<String, String> entry : headers.entrySet()) {
                                out.print(String.format("%s: %s\r\n", entry.getKey(), entry.getValue()));
                            }
                        }
                        out.print("\r\n");
                        out.flush();

                        // The same stream serves the header loop and later readFrames.
                        inputStream = new DataInputStream(socket.getInputStream());

                        boolean validated = false;

                        // read the handshake response headers up to the blank line, a byte at a
                        // time, so a frame sent right after them stays in the stream for readFrames
                        int cnt = 0;
                        while (true) {
                            String line = inputStream.readLine();
                            // A blank line or end of stream ends the headers; if the stream ends
                            // before a valid accept header, validated stays false and the connect
                            // fails.
                            if (TextUtils.isEmpty(line))
                                break;
                            String originalLine = line;
                            line = line.toLowerCase();
                            FileLogger.debug("[ WS ]", "`" + originalLine + "`");
                            cnt++;
                            // The status line is matched lowercased, so "HTTP/1.1 101 Switching
                            // Protocols" passes in any case; any other status throws with that
                            // line.
                            if (cnt == 1 && !line.contains("101 switching protocols")) {
                                throw new ConnectException(originalLine);
                            }
                            if (line.contains("sec-websocket-accept:")) {
                                // Split on the unlowered line to keep the base64 value's case; a
                                // value that itself contains ": " gives more than two parts and is
                                // rejected.
                                String[] parts = originalLine.split(": ");
                                if (parts.length != 2) {
                                    throw new ConnectException(line);
                                }
                                String accept = parts[1];
                                if (!computeAccept(key).equals(accept))
                                    throw new ConnectException();
                                else
                                    validated = true;
                            }
                        }

                        if (!validated) {
                            throw new ConnectException();
                        }

                        // The handshake timeout is lifted before frame reading, which goes back to
                        // the socket's original timeout.
                        socket.setSoTimeout(timeout);
                        connected.set(true);
                        connectionState.set(ConnectionState.READY_FOR_CALL);

                        synchronized (wakeLock) {
                            if (wakeLock.isHeld()) {
                                FileLogger.debug("[WAKE]", "WebSocket onOpen: Releasing wake lock.");
                                wakeLock.release();
                            }
                        }
                        // OPEN is set and CONNECT fired only after the observable fields are
                        // updated.
                        state = ReadyState.OPEN;
                        fireEvent(EventType.CONNECT);
                        // Frame reading continues on this thread; whatever it throws is sorted by
                        // the catch blocks below.
                        codec.readFrames(inputStream);

                    } catch (ConnectException ex) {
                        // A refused or invalid handshake posts ERROR with payload 401; end of
                        // stream, socket and TLS failures fire CLOSE; anything else posts ERROR
                        // with 600. Each path then tears the socket down.
                        FileLogger.error("[ WS ]", "Connect exception", ex);
                        postEvent(EventType.ERROR, 401);
                        closeSocket();
                    } catch (EOFException ex) {
                        FileLogger.warning("[ WS ]", "EOF/SSL exception", ex);
                        fireEvent(EventType.CLOSE);
                        closeSocket();
                    } catch (SocketException e) {
                        FileLogger.warning("[ WS ]", "Closed Socket exception", e);
                        fireEvent(EventType.CLOSE);
                        closeSocket();
                    } catch (SSLException ex) {
                        FileLogger.warning("[ WS ]", "EOF/SSL exception", ex);
                        fireEvent(EventType.CLOSE);
                        closeSocket();
                    } catch (Exception ex) {
                        FileLogger.error("[ WS ]", "Generic Exception", ex);
                        postEvent(EventType.ERROR, 600);
                        closeSocket();
                    } finally {
                        // Under the lock's monitor like every other release, so a frame's write
                        // cannot release between the check and the release here.
                        synchronized (wakeLock) {
                            if (wakeLock.isHeld()) {
                                FileLogger.debug("[WAKE]", "WebSocket Finally: (Error) clear all wake locks");
                                // With reference counting off, this one release drops every
                                // reference, including ones taken by frame writes still queued;
                                // their own finally then finds the lock not held and skips.
                                wakeLock.setReferenceCounted(false);
                                wakeLock.release();
                                wakeLock.setReferenceCounted(true);
                            }
                        }
                    }
                }
            }, "[ WS ]-Thread");

            thread.start();
            // Drops the reference taken on the caller's thread; the connect thread holds its own.
            synchronized (wakeLock) {
                if (wakeLock.isHeld()) {
                    FileLogger.debug("[WAKE]", "WebSocket onOpen2: Releasing wake lock.");
                    wakeLock.release();
                }
            }
        } else {
            // Repeated calls while connecting or open only log and return.
            FileLogger.info("[ WS ]", "Aborting open because we are " + state.name());
        }
    }

    /**
     * Takes a wake-lock reference on the caller's thread and queues the write; the handler
     * runnable gives the reference back when the write ends.
     */
    synchronized void sendFrame(final byte[] frame) {
        //Multiple threads can send the frame. So, lock it.
        synchronized (sendLock) {
            synchronized (wakeLock) {
                FileLogger.debug("[WAKE]", "WebSocket sending frame: Acquiring wake lock");
                wakeLock.acquire();
            }
        }

        //The frame is written on the handler thread, which releases the wake lock afterwards
        boolean posted = handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Without a socket the frame is dropped and connected cleared; the finally
                    // still releases the reference taken for it.
                    if (socket != null && socket.isConnected()) {
                        OutputStream outputStream = socket.getOutputStream();
                        outputStream.write(frame);
                        outputStream.flush();
                    } else {
                        FileLogger.info("[ WS ]", "Socket is null or closed, can't send anything");
                        connected.set(false);
                    }

                } catch (Exception ex) {
                    connected.set(false);
                    FileLogger.error("[ WS ]", "Exception while sending frame", ex);
                    // Listeners hear of the failure after this write, in post order on the same
                    // thread.
                    fireEvent(EventType.ERROR);
                    synchronized (wakeLock) {
                        //Let the release below drop every held reference at once.
                        wakeLock.setReferenceCounted(false);
                    }

                } finally {
                    synchronized (wakeLock) {
                        if (wakeLock.isHeld()) {
                            FileLogger.debug("[WAKE]", "WebSocket sending frame: Releasing wake lock");
                            wakeLock.release();
                            // Reference counting is restored here, undoing the switch made in the
                            // catch above.
                            wakeLock.setReferenceCounted(true);
                        }
                    }
                }
            }
        });
        // post returns false when the handler thread's looper has quit.
        if (!posted) {
            // Nothing will run to release it, so it is released here.
            synchronized (wakeLock) {
                if (wakeLock.isHeld()) {
                    FileLogger.debug("[WAKE]", "WebSocket sending frame: Releasing wake lock");
                    wakeLock.release();
                    wakeLock.setReferenceCounted(true);
                }
            }
        }
    }


    /**
     * Appends the fixed GUID the WebSocket protocol defines to the key, takes SHA-1 and
     * base64-encodes it; the server's Sec-WebSocket-Accept must equal this exactly.
     */
    private String computeAccept(String key) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes());
            return Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
        } catch (NoSuchAlgorithmException ex) {
            // SHA-1 is a required MessageDigest algorithm, so this wrap only satisfies the checked
            // exception.
            throw new RuntimeException(ex);
        }
    }


    /**
     * Used only for wss; null key managers and random source leave those to the platform defaults,
     * while the trust managers come from the static field.
     */
    private SSLSocketFactory createSslSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, sslTrustManagers, null);
        return context.getSocketFactory();
    }

    private static TrustManager[] sslTrustManagers;
}
