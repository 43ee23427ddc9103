// Stand-in for the WebRTC library (org.webrtc): a peer connection without media. After the local
// description is set it listens on a loopback TCP port and gives that address as its ICE candidate;
// a remote candidate is connected to. The offering (controlling) side nominates the first working
// link, both sides then go CONNECTED, and the data channel's messages travel on that link as
// frames [type byte][length int][payload]. Observers are called on the connection's own thread.
package org.webrtc;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public enum TcpCandidatePolicy { DISABLED }

    public enum BundlePolicy { MAXBUNDLE }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum KeyType { ECDSA }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public KeyType keyType;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    private static final byte HELLO = 0, NOMINATE = 1, OPEN = 2, TEXT = 3, BINARY = 4;
    private static final ThreadFactory DAEMON = r -> {
        Thread t = new Thread(r, "webrtc");
        t.setDaemon(true);
        return t;
    };
    private static final Pattern CANDIDATE = Pattern.compile("candidate:\\S+ \\d+ tcp \\d+ (\\S+) (\\d{1,5}) typ");

    private final Observer observer;
    private final ExecutorService events = Executors.newSingleThreadExecutor(DAEMON);
    private final ExecutorService writer = Executors.newSingleThreadExecutor(DAEMON);
    private final Random random = new Random();
    private final String ufrag = Integer.toHexString(random.nextInt());
    private final int ssrc = random.nextInt() >>> 1;
    /** Bytes sent, packets sent, bytes received, packets received on the link. */
    private final AtomicLongArray counts = new AtomicLongArray(4);
    private final List<MediaStream> localStreams = new ArrayList<>();
    private List<MediaStream> remoteStreams = new ArrayList<>();
    private final List<Socket> sockets = new ArrayList<>();
    private final List<Socket> checked = new ArrayList<>();
    private final Set<String> tried = new HashSet<>();
    private SessionDescription local;
    private SessionDescription remote;
    private SignalingState signaling = SignalingState.STABLE;
    private IceConnectionState ice = IceConnectionState.NEW;
    private IceGatheringState gathering = IceGatheringState.NEW;
    private ServerSocket server;
    private volatile Socket link;
    private volatile DataChannel channel;
    private boolean controlling;
    private boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, constraints, SessionDescription.Type.OFFER);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, constraints, SessionDescription.Type.ANSWER);
    }

    /** The SDP names the local streams' tracks and the data channel; an answer mirrors the offer's sections. */
    private synchronized void create(SdpObserver o, MediaConstraints constraints, SessionDescription.Type type) {
        boolean offer = type == SessionDescription.Type.OFFER;
        if (closed || !offer && signaling != SignalingState.HAVE_REMOTE_OFFER) {
            String error = "Cannot create " + type.canonicalForm() + " in state " + signaling;
            post(() -> o.onCreateFailure(error));
            return;
        }
        // The description has no ice-pwd, fingerprint or candidate lines, which the library's
        // descriptions carry for ICE and DTLS.
        StringBuilder b = new StringBuilder("v=0\r\no=- " + (random.nextLong() >>> 1)
                + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=ice-ufrag:" + ufrag + "\r\n");
        for (String kind : new String[]{"audio", "video"}) {
            StringBuilder ids = new StringBuilder();
            for (MediaStream s : localStreams) {
                for (MediaStreamTrack t : kind.equals("audio") ? s.audioTracks : s.videoTracks) {
                    ids.append("a=msid:").append(s.label()).append(' ').append(t.id).append("\r\n");
                }
            }
            boolean receive = offer ? wants(constraints, kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo")
                    : remote.description.contains("m=" + kind);
            if (ids.length() == 0 && !receive) {
                continue;
            }
            String codec = kind.equals("audio") ? "111 opus/48000/2" : "100 VP8/90000";
            b.append("m=").append(kind).append(" 9 TCP/RTP/AVPF ").append(codec, 0, 3)
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(kind)
                    .append("\r\na=").append(ids.length() == 0 ? "recvonly" : receive ? "sendrecv" : "sendonly")
                    .append("\r\na=rtpmap:").append(codec).append("\r\n").append(ids);
        }
        if (offer ? channel != null : remote.description.contains("m=application")) {
            b.append("m=application 9 TCP/DTLS/SCTP 5000\r\nc=IN IP4 0.0.0.0\r\na=mid:data\r\n");
        }
        SessionDescription sdp = new SessionDescription(type, b.toString());
        post(() -> o.onCreateSuccess(sdp));
    }

    private static boolean wants(MediaConstraints constraints, String key) {
        // Only mandatory pairs are read; the library also finds an OfferToReceive key listed under
        // optional.
        if (constraints != null) {
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                if (pair.key.equals(key)) {
                    return Boolean.parseBoolean(pair.value);
                }
            }
        }
        return false;
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        set(sdpObserver, sdp, true);
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        set(sdpObserver, sdp, false);
    }

    /** An offer is taken in STABLE, an answer only after an offer from the other side. */
    private synchronized void set(SdpObserver o, SessionDescription sdp, boolean isLocal) {
        // Nothing checks that the SDP text is well formed; the library fails to set a description
        // it cannot parse and reports this through onSetFailure.
        boolean offer = sdp.type == SessionDescription.Type.OFFER;
        SignalingState expected = offer ? SignalingState.STABLE
                : isLocal ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        if (signaling != expected) {
            String error = "Cannot set " + (isLocal ? "local " : "remote ") + sdp.type.canonicalForm() + " in state " + signaling;
            post(() -> o.onSetFailure(error));
            return;
        }
        SignalingState state = signaling = !offer ? SignalingState.STABLE
                : isLocal ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        controlling = isLocal == offer;
        if (isLocal) {
            local = sdp;
        } else {
            remote = sdp;
            remoteStreams = streams(sdp.description);
        }
        post(() -> observer.onSignalingChange(state));
        post(o::onSetSuccess);
        if (isLocal && server == null) {
            gather();
        } else if (!isLocal) {
            nominate();
        }
    }

    /** The remote streams with the tracks named by the SDP's a=msid lines. */
    private static List<MediaStream> streams(String sdp) {
        List<MediaStream> streams = new ArrayList<>();
        String kind = "";
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2).split(" ")[0];
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).trim().split(" ");
                MediaStream stream = null;
                for (MediaStream s : streams) {
                    stream = s.label().equals(ids[0]) ? s : stream;
                }
                if (stream == null) {
                    streams.add(stream = new MediaStream(ids[0]));
                }
                String id = ids.length > 1 ? ids[1] : ids[0];
                if (kind.equals("video")) {
                    stream.addTrack(new VideoTrack(id));
                } else if (kind.equals("audio")) {
                    stream.addTrack(new AudioTrack(id));
                }
            }
        }
        return streams;
    }

    /** Listens on a loopback port and hands out its address as the one candidate. */
    private void gather() {
        try {
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return;
        }
        gathering(IceGatheringState.GATHERING);
        Matcher mid = Pattern.compile("a=mid:(\\S+)").matcher(local.description);
        IceCandidate candidate = new IceCandidate(mid.find() ? mid.group(1) : "data", 0,
                "candidate:1 1 tcp 2105524479 127.0.0.1 " + server.getLocalPort() + " typ host tcptype passive");
        ServerSocket listening = server;
        DAEMON.newThread(() -> {
            try {
                while (true) {
                    Socket s = listening.accept();
                    DAEMON.newThread(() -> serve(s, null)).start();
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
        post(() -> observer.onIceCandidate(candidate));
        gathering(IceGatheringState.COMPLETE);
    }

    private void gathering(IceGatheringState state) {
        gathering = state;
        post(() -> observer.onIceGatheringChange(state));
    }

    /** Needs the remote description; connects to each new TCP address once. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        // Only TCP candidates matching CANDIDATE are taken; a UDP candidate, which the library
        // would add, returns false here.
        Matcher m = CANDIDATE.matcher(candidate.sdp);
        if (closed || remote == null || !m.find()) {
            return false;
        }
        Matcher u = Pattern.compile("a=ice-ufrag:(\\S+)").matcher(remote.description);
        String remoteUfrag = u.find() ? u.group(1) : "";
        String host = m.group(1);
        int port = Integer.parseInt(m.group(2));
        if (tried.add(host + ":" + port)) {
            checking();
            DAEMON.newThread(() -> {
                try {
                    serve(new Socket(host, port), remoteUfrag);
                } catch (IOException e) {
                    // not reachable
                }
            }).start();
        }
        return true;
    }

    /**
     * COMPLETED and FAILED are never set: an unreachable candidate leaves ICE in CHECKING, where
     * the library reports FAILED once its checks run out.
     */
    private void checking() {
        if (ice == IceConnectionState.NEW) {
            ice(IceConnectionState.CHECKING);
        }
    }

    private void ice(IceConnectionState state) {
        ice = state;
        post(() -> observer.onIceConnectionChange(state));
    }

    /** Reads one link. hello is the other side's ufrag on links this side opened, null on accepted ones. */
    private void serve(Socket s, String hello) {
        try {
            synchronized (this) {
                if (closed) {
                    throw new IOException("closed");
                }
                sockets.add(s);
                checking();
            }
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            if (hello != null) {
                write(s, HELLO, hello.getBytes(StandardCharsets.UTF_8));
                checked(s);
            }
            while (true) {
                byte type = in.readByte();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                counts.addAndGet(2, data.length + 5);
                counts.incrementAndGet(3);
                if (type == HELLO && !new String(data, StandardCharsets.UTF_8).equals(ufrag)) {
                    break;
                } else if (type == HELLO) {
                    checked(s);
                } else if (type == NOMINATE) {
                    nominated(s);
                } else if (s == link) {
                    received(type, data);
                }
            }
        } catch (IOException e) {
            // dropped
        }
        dropped(s);
    }

    private synchronized void checked(Socket s) {
        checked.add(s);
        nominate();
    }

    /** The controlling side picks the first checked link once it knows the remote description. */
    private synchronized void nominate() {
        if (controlling && link == null && remote != null && !checked.isEmpty() && !closed) {
            Socket s = checked.get(0);
            try {
                write(s, NOMINATE, new byte[0]);
                connected(s);
            } catch (IOException e) {
                close(s);
            }
        }
    }

    private synchronized void nominated(Socket s) throws IOException {
        if (!controlling && link == null && !closed) {
            connected(s);
        }
    }

    private void connected(Socket s) throws IOException {
        link = s;
        for (Socket other : sockets) {
            if (other != s) {
                close(other);
            }
        }
        checking();
        ice(IceConnectionState.CONNECTED);
        // onAddStream fires only once the link connects; the library calls it while the remote
        // description is applied.
        for (MediaStream stream : remoteStreams) {
            post(() -> observer.onAddStream(stream));
        }
        DataChannel c = channel;
        if (c != null) {
            write(s, OPEN, c.label.getBytes(StandardCharsets.UTF_8));
            c.set(DataChannel.State.OPEN);
        }
    }

    private void received(byte type, byte[] data) {
        if (type == OPEN) {
            DataChannel c = channel = new DataChannel(this, new String(data, StandardCharsets.UTF_8));
            post(() -> observer.onDataChannel(c));
            c.set(DataChannel.State.OPEN);
        } else if (channel != null) {
            DataChannel c = channel;
            post(() -> {
                DataChannel.Observer o = c.observer;
                if (o != null) {
                    o.onMessage(new DataChannel.Buffer(ByteBuffer.wrap(data), type == BINARY));
                }
            });
        }
    }

    private synchronized void dropped(Socket s) {
        close(s);
        sockets.remove(s);
        checked.remove(s);
        // A dropped link is never replaced because link stays set, so ICE stays DISCONNECTED and
        // the channel stays CLOSED; the library can go back to CONNECTED and keeps its data
        // channel open in the meantime.
        if (s == link && !closed) {
            ice(IceConnectionState.DISCONNECTED);
            if (channel != null) {
                channel.set(DataChannel.State.CLOSED);
            }
        } else if (link == null) {
            nominate();
        }
    }

    private void write(Socket s, byte type, byte[] data) throws IOException {
        byte[] frame = ByteBuffer.allocate(data.length + 5).put(type).putInt(data.length).put(data).array();
        synchronized (s) {
            s.getOutputStream().write(frame);
        }
        counts.addAndGet(0, frame.length);
        counts.incrementAndGet(1);
    }

    /** Queues the buffer's remaining bytes for the link; the channel counts them until written. */
    boolean send(DataChannel c, DataChannel.Buffer buffer) {
        Socket s = link;
        if (s == null || c.state() != DataChannel.State.OPEN) {
            return false;
        }
        ByteBuffer view = buffer.data.duplicate();
        byte[] data = new byte[view.remaining()];
        view.get(data);
        c.buffered.addAndGet(data.length);
        try {
            writer.execute(() -> {
                try {
                    write(s, buffer.binary ? BINARY : TEXT, data);
                } catch (IOException e) {
                    close(s);
                }
                long left = c.buffered.addAndGet(-data.length);
                post(() -> {
                    DataChannel.Observer o = c.observer;
                    if (o != null) {
                        o.onBufferedAmountChange(left);
                    }
                });
            });
            return true;
        } catch (RejectedExecutionException e) {
            c.buffered.addAndGet(-data.length);
            return false;
        }
    }

    void post(Runnable r) {
        try {
            events.execute(r);
        } catch (RejectedExecutionException e) {
            // disposed
        }
    }

    private static void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    public synchronized SessionDescription getLocalDescription() {
        return local;
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remote;
    }

    public synchronized boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        post(observer::onRenegotiationNeeded);
        return true;
    }

    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        // init is ignored, and a second call replaces the one channel; the library applies init's
        // options and keeps every channel it creates.
        channel = new DataChannel(this, label);
        post(observer::onRenegotiationNeeded);
        return channel;
    }

    /** Reports what went over the link: what this side sent and what it received. */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        // track is ignored, and both reports always cover the whole link; the library limits its
        // reports to the given track.
        double now = System.currentTimeMillis();
        StatsReport[] reports = {
                new StatsReport("ssrc_" + ssrc + "_send", "ssrc", now, values("mediaType", "data",
                        "bytesSent", counts.get(0), "packetsSent", counts.get(1))),
                new StatsReport("ssrc_" + ssrc + "_recv", "ssrc", now, values("mediaType", "data",
                        "bytesReceived", counts.get(2), "packetsReceived", counts.get(3), "packetsLost", 0))};
        post(() -> statsObserver.onComplete(reports));
        return !events.isShutdown();
    }

    private static StatsReport.Value[] values(Object... pairs) {
        StatsReport.Value[] values = new StatsReport.Value[pairs.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = new StatsReport.Value((String) pairs[2 * i], String.valueOf(pairs[2 * i + 1]));
        }
        return values;
    }

    public synchronized SignalingState signalingState() {
        return signaling;
    }

    public synchronized IceGatheringState iceGatheringState() {
        return gathering;
    }

    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        close(server);
        for (Socket s : sockets) {
            close(s);
        }
        if (channel != null) {
            channel.set(DataChannel.State.CLOSED);
        }
        ice(IceConnectionState.CLOSED);
        signaling = SignalingState.CLOSED;
        post(() -> observer.onSignalingChange(SignalingState.CLOSED));
    }

    public void dispose() {
        close();
        events.shutdown();
        writer.shutdown();
    }
}
