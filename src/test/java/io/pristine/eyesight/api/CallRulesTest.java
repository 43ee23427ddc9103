/*
 * Robolectric tests that drive CallService's call states on the service's own handler thread. A
 * fake signed-in api service stands behind them, and its websocket records each outgoing signal as
 * a string in the shared list sent instead of sending it. Timing checks move the main looper's
 * clock with idle and then flush the service's handler, and a call counts as timed out once
 * getRtcClient returns null. Other tests check how FileMessage and SnapshotTransfer frame a
 * snapshot as a header and chunks, how taking a snapshot depends on the camera, a disconnect check
 * that fires after its call has closed, and how CpuInfo reads /proc/stat.
 */
package io.pristine.eyesight.api;

import android.app.Activity;
import android.app.Application;
import android.databinding.ObservableField;
import android.hardware.Camera;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import io.pristine.eyesight.api.app.AbstractEyeSightApplication;
import io.pristine.eyesight.api.connection.WebRtcCall;
import io.pristine.eyesight.api.device.CpuInfo;
import io.pristine.eyesight.api.device.SnapshotTransfer;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.model.FileMessage;
import io.pristine.eyesight.api.model.LineSet;
import io.pristine.eyesight.api.model.Message2;
import io.pristine.eyesight.api.model.Snapshot;
import io.pristine.eyesight.api.network.ApiClient;
import io.pristine.eyesight.api.service.CallService;
import io.pristine.eyesight.api.service.EyeSightApiService;
import io.pristine.eyesight.api.service.call.state.AvailableState;
import io.pristine.eyesight.api.service.call.state.CallState;
import io.pristine.eyesight.api.service.call.state.CallingState;
import io.pristine.eyesight.api.service.call.state.ConnectedState;
import io.pristine.eyesight.api.service.call.state.ConnectingState;
import io.pristine.eyesight.api.service.call.state.ContactingState;
import io.pristine.eyesight.api.service.call.state.RingingState;
import io.pristine.eyesight.api.websocket.EyeSightWebSocketApi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules calls rest on: the call states' transitions and timeouts; a snapshot's header and chunks;
 * the CPU load sent with the call's stats.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApiTestApplication.class)
public class CallRulesTest {
    /**
     * Static because the anonymous socket inside the static class Api writes to it. Each entry is
     * a signal kind plus its recipient map's text, so tests compare who was addressed and in what
     * order.
     */
    private static final List<String> sent = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The signed-in api service as far as calls use it: its socket tells what it was asked to send. */
    public static class Api extends EyeSightApiService {
        /**
         * Created on first use and then reused, so every caller of getWebSocketClient records into
         * the same list.
         */
        private EyeSightWebSocketApi socket;

        @Override
        public EyeSightWebSocketApi getWebSocketClient() {
            if (socket == null) {
                socket = new EyeSightWebSocketApi(this) {
                    // Only the recipients are recorded, never the SDP, candidate or call id, e.g.
                    // "OFFER {sessionIds=[s-bob]}".
                    @Override public void sendCallSetup(Map<String, List<String>> to, String callId) { sent.add("CALL_SETUP " + to); }
                    @Override public void sendCallOffer(Map<String, List<String>> to, SessionDescription sdp) { sent.add("OFFER " + to); }
                    @Override public void sendIce(Map<String, List<String>> to, IceCandidate candidate) { sent.add("ICE " + to); }
                    @Override public void sendAbort(Map<String, List<String>> to, String type) { sent.add("ABORT " + type + " " + to); }
                };
            }
            return socket;
        }

        @Override
        public ApiClient getApiClient() {
            // A dynamic proxy whose every method returns null, so a REST call does nothing and
            // calls back no listener.
            return (ApiClient) Proxy.newProxyInstance(getClassLoader(), new Class[]{ApiClient.class}, (proxy, method, args) -> null);
        }
    }

    @Before
    public void signedIn() {
        // sent outlives each test because it is static, so it is cleared before a fresh Api
        // service is installed.
        sent.clear();
        ((AbstractEyeSightApplication) app).setApiService(Robolectric.buildService(Api.class).create().get());
    }

    @Test
    public void statesTimeOutUnlessActivityRestartsTheirTimer() throws Exception {
        // Contacting state: sends CALL_SETUP to the user's ids and, with no ack, ends the call
        // after 10 s.
        CallService contacting = service();
        on(contacting, () -> contacting.setCallState(new ContactingState(contacting, bob())));
        assertEquals(Arrays.asList("CALL_SETUP {userIds=[u-bob]}"), sent);
        timesOutAfter(contacting, 10_000);
        // a ZOOM and an annotation that arrive after the call ended
        contacting.onZoom(message("ZOOM", "s-bob"));
        contacting.onAnnotation(new Message2(new JSONObject().put("type", "ANNOTATION")
                .put("payload", new LineSet(new JSONObject().put("image_id", "a.jpg").put("lines", new JSONArray())))));

        CallService calling = service();
        on(calling, () -> calling.setCallState(new ContactingState(calling, bob())));
        on(calling, () -> calling.getCallState().onCallSetupAck(message("CALL_SETUP_ACK", "s-bob")));
        // Each 10 s idle stays under the calling state's 15 s limit only because the ICE candidate
        // and the second ack restart its timer. Without them, 20 s would pass and timesOutAfter's
        // first check would fail.
        idle(calling, 10_000);
        on(calling, () -> calling.getCallState().onIceCandidate(new IceCandidate("data", 0, "candidate:1")));
        idle(calling, 10_000);
        on(calling, () -> calling.getCallState().onCallSetupAck(message("CALL_SETUP_ACK", "s-carol")));
        timesOutAfter(calling, 15_000);
    }

    @Test
    public void callerOffersToEachAckerAndCalleeMovesFromRingingToConnected() throws Exception {
        CallService caller = service();
        on(caller, () -> {
            caller.setCallState(new ContactingState(caller, bob()));
            caller.getCallState().onLocalDescription(new SessionDescription(SessionDescription.Type.OFFER, "offer"));
            caller.getCallState().onCallSetupAck(message("CALL_SETUP_ACK", "s-bob"));
            assertTrue(caller.getCallState() instanceof CallingState);
            caller.getCallState().onCallSetupAck(message("CALL_SETUP_ACK", "s-bob2"));
            caller.getCallState().onIceCandidate(new IceCandidate("data", 0, "candidate:1"));
            caller.getCallState().onCallSetupAck(message("CALL_SETUP_ACK", "s-bob3"));
            caller.onAnswer(message("ANSWER", "s-bob"));
        });
        assertEquals(Arrays.asList("CALL_SETUP {userIds=[u-bob]}", "OFFER {sessionIds=[s-bob]}", "OFFER {sessionIds=[s-bob2]}",
                "ICE {sessionIds=[s-bob, s-bob2]}", "OFFER {sessionIds=[s-bob3]}", "ICE {sessionIds=[s-bob3]}",
                "ABORT OFFER {sessionIds=[s-bob2, s-bob3]}"), sent);

        CallService callee = service();
        on(callee, () -> callee.setCallState(new RingingState(callee, 0, "s-alice")));
        // Delivered straight to onStartCommand with start id 1, as the system would deliver the
        // accept intent, not through the handler.
        callee.onStartCommand(CallService.createAcceptIntent(app), 0, 1);
        on(callee, () -> assertTrue(callee.getCallState() instanceof ConnectingState));
        on(callee, callee::onCallConnected);
        CallState connected = callee.getCallState();
        assertTrue(connected instanceof ConnectedState);
        // A full minute passes, so a connected call is only ended by hangup, never by a timer.
        idle(callee, 60_000);
        assertNotNull("no timeout once connected", callee.getRtcClient());
        // A HANGUP from a session other than the remote one (s-alice) leaves the same state object
        // in place.
        on(callee, () -> connected.onHangup(message("HANGUP", "s-carol")));
        assertSame(connected, callee.getCallState());
        on(callee, () -> connected.onHangup(message("HANGUP", "s-alice")));
        assertTrue(callee.getCallState() instanceof AvailableState);
    }

    @Test
    public void servicesThatNeverSetUpAreDestroyed() {
        ((AbstractEyeSightApplication) app).clearApiService();
        ServiceController<CallService> call = Robolectric.buildService(CallService.class).create();
        // With no api service installed, creating CallService makes it stop itself.
        assertTrue(shadowOf(call.get()).isStoppedBySelf());
        call.destroy();
        // restarted by the system with no intent
        Robolectric.buildService(EyeSightApiService.class, null).create().startCommand(0, 1).destroy();
    }

    /**
     * 150,000 bytes, zeros for the first 100,000 and then 7s, so the three chunks differ in
     * content.
     */
    @Test
    public void snapshotTravelsAsHeaderThenChunks() throws Exception {
        File picture = new File(app.getCacheDir(), "picture.jpg");
        byte[] bytes = new byte[150_000];
        Arrays.fill(bytes, 100_000, bytes.length, (byte) 7);
        Files.write(picture.toPath(), bytes);
        DataChannel.Buffer header = new FileMessage(picture).toDataChannelBuffer();
        // duplicate() keeps the header buffer's position unmoved by decode, because the same
        // buffer is later fed to the receiver.
        JSONObject json = new JSONObject(StandardCharsets.UTF_8.decode(header.data.duplicate()).toString());
        assertEquals("data_engine", json.getString("type"));
        assertEquals("application/json", json.getString("mimeType"));
        StringBuilder sha1 = new StringBuilder();
        // %02x gives two lowercase hex digits per byte, the form the header's mimeType field is
        // expected to carry.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) sha1.append(String.format("%02x", b));
        // Compared as text, so key order is checked too. chunkTotal is 150,000 / 64,000 rounded
        // up: 64,000 + 64,000 + 22,000 gives 3.
        assertEquals("{\"maxChunkSize\":64000,\"totalSize\":150000,\"chunkTotal\":3,\"mimeType\":\"" + sha1 + "\",\"oid\":\"picture.jpg\"}",
                json.getJSONObject("data").toString());

        CallService service = service();
        List<Integer> added = new ArrayList<>();
        service.addCallListener((event, index) -> added.add(index));
        // Receives over a real data channel from channel(), with the new service's rtc client.
        SnapshotTransfer receiver = new SnapshotTransfer(service, (WebRtcCall) service.getRtcClient(), channel(), new ObservableField<>());
        // A 10-byte binary message that arrives before any header.
        receiver.onMessage(new DataChannel.Buffer(ByteBuffer.wrap(new byte[10]), true));
        receiver.onMessage(header);
        // Built from the full bytes to act as the sender and cut the chunks.
        FileMessage captured = new FileMessage(ByteBuffer.wrap(bytes), true, picture);
        for (int i = 0; i < 3; i++) {
            ByteBuffer chunk = captured.getChunk(i).data;
            assertEquals(i < 2 ? 64000 : 22000, chunk.remaining());
            // the channel delivers each chunk's bytes in a buffer of their own
            receiver.onMessage(new DataChannel.Buffer(ByteBuffer.wrap(Arrays.copyOfRange(chunk.array(), chunk.position(), chunk.limit())), true));
            // getIncoming stays set while chunks remain and is null after the third one.
            assertEquals("more to come", i < 2, receiver.getIncoming() != null);
        }
        // Runs whatever is queued on the main looper before the snapshot list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, receiver.getSnapshots().size());
        Snapshot snapshot = receiver.getSnapshots().get(0);
        // Stored under the files dir in photosInCall, named by the header's oid.
        assertEquals(new File(new File(service.getFilesDir(), "photosInCall"), "picture.jpg"), snapshot.getFile());
        assertArrayEquals("the chunk without a header is dropped", bytes, Files.readAllBytes(snapshot.getFile().toPath()));
        assertFalse(snapshot.complete.get() || snapshot.failed.get());
        assertEquals(150_000, snapshot.bytesReceived.get());
        // The listener's list is read on the service thread; it holds one event with index 1.
        on(service, () -> assertEquals(Arrays.asList(1), added));

        assertNull("an ack is no header", FileMessage.parse("{\"type\":\"ack\"}", false, app.getFilesDir()));
        json.getJSONObject("data").put("oid", "../picture.jpg");
        // An oid with ../ is rejected while parsing, so a header cannot name a file outside the
        // given directory.
        assertThrows("a name outside the downloads", JSONException.class, () -> FileMessage.parse(json.toString(), false, app.getFilesDir()));
    }

    @Test
    public void snapshotRefusedForWantOfACameraLeavesTheNextOneFree() throws Exception {
        // Gives Robolectric's camera shadow camera 0, so the call has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CallService service = service();
        WebRtcCall rtc = (WebRtcCall) service.getRtcClient();
        rtc.createPeerConnectionFactory();
        rtc.prepareConstraints();
        rtc.initializeCall(Robolectric.buildActivity(Activity.class).get(), null, null, null, null, new ArrayList<>(), null, true);
        rtc.pauseVideo(); // the call lets its camera go
        // Flushes the service's handler queue before polling.
        on(service, () -> { });
        // Polls up to 100 × 50 ms, 5 s of real time, because the camera's state is checked by
        // sleeping rather than idling a looper.
        for (int i = 0; i < 100 && rtc.getCamera() != null; i++) {
            Thread.sleep(50);
        }
        SnapshotTransfer transfer = new SnapshotTransfer(service, rtc, channel(), new ObservableField<>());
        // Refused while the camera is released.
        assertFalse(transfer.takeSnapshot(true));
        rtc.resumeVideo();
        on(service, () -> { });
        for (int i = 0; i < 100 && rtc.getCamera() == null; i++) {
            Thread.sleep(50);
        }
        // The earlier refusal must not leave the transfer blocked.
        assertTrue("taken once the camera is back", transfer.takeSnapshot(true));
    }

    @Test
    public void disconnectCheckOfAClosedCallSparesTheNextCall() throws Exception {
        CallService service = service();
        WebRtcCall rtc = (WebRtcCall) service.getRtcClient();
        // DISCONNECTED starts the disconnect check, and the call is closed right after.
        rtc.onIceConnectionChange(PeerConnection.IceConnectionState.DISCONNECTED);
        rtc.close();
        on(service, () -> { });
        on(service, () -> service.setCallState(new RingingState(service, 0, "s-alice"))); // the next OFFER
        // A real-time sleep, not the main looper clock that idle moves.
        Thread.sleep(16_000); // past the closed call's 15 s disconnect check
        on(service, () -> { });
        // The stale check must not end the ringing call that replaced the closed one.
        assertNotNull(service.getRtcClient());
    }

    @Test
    public void cpuLoadIsTheBusyShareOfTheTicks() throws Exception {
        for (String sample : new String[]{"lastTotal", "lastIdle"}) {
            // getDeclaredField with setAccessible reaches the fields however they are declared,
            // and setLong on null works because they are static.
            Field field = CpuInfo.class.getDeclaredField(sample);
            field.setAccessible(true);
            field.setLong(null, 0); // no sample yet: the load since boot
        }
        // The first line reads "cpu" followed by tick counts. Splitting on runs of spaces makes
        // index 0 the label, so the counts start at index 1.
        String[] ticks = Files.readAllLines(Paths.get("/proc/stat")).get(0).split(" +");
        long busy = 0; // user, nice, system, irq, softirq, steal
        for (int i : new int[]{1, 2, 3, 6, 7, 8}) {
            busy += Long.parseLong(ticks[i]);
        }
        // Index 4 is idle. Index 5, iowait, is left out of both busy and total. Example: busy 300
        // and idle 700 give 300 × 100 / 1000 = 30. The tolerance of 1 allows for ticks that pass
        // between the two reads.
        assertEquals(busy * 100 / (busy + Long.parseLong(ticks[4])), CpuInfo.getCpuUsage(), 1);
    }

    private DataChannel channel() {
        // The observer ignores every callback; the factory and peer connection exist only to
        // create a real DataChannel.
        PeerConnection.Observer none = (PeerConnection.Observer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{PeerConnection.Observer.class}, (proxy, method, args) -> null);
        return new PeerConnectionFactory(null).createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()),
                new MediaConstraints(), none).createDataChannel("snapshots", new DataChannel.Init());
    }

    private CallService service() {
        // A new, created CallService each call; tests rely on it already having an rtc client,
        // which they cast to WebRtcCall.
        return Robolectric.buildService(CallService.class).create().get();
    }

    private Client bob() throws Exception {
        // Bob has no sessions, so CALL_SETUP addresses him by userIds=[u-bob].
        return new Client(new JSONObject("{\"userId\":\"u-bob\",\"email\":\"bob@example.com\",\"name\":\"Bob\",\"role\":\"user\",\"picture\":\"\","
                + "\"domain\":{\"domainId\":\"d1\",\"name\":\"Acme\"},\"teams\":[],\"sessions\":[]}"), app);
    }

    private static Message2 message(String type, String from) throws Exception {
        // The payload is an empty string, so only the type and sender matter to the states under
        // test.
        return new Message2(new JSONObject().put("type", type).put("from", from).put("payload", ""));
    }

    private interface Work {
        /**
         * Unlike Runnable it may throw checked exceptions, which the FutureTask's callable passes
         * on.
         */
        void run() throws Exception;
    }

    /** Runs the work on the service's thread, where the app runs the call states and their timers. */
    private static void on(CallService service, Work work) throws Exception {
        FutureTask<Void> task = new FutureTask<>(() -> { work.run(); return null; });
        service.getHandler().post(task);
        // Waits up to 5 s and rethrows the work's failure on the test thread, wrapped in an
        // ExecutionException, so assertions made on the service thread still fail the test.
        task.get(5, TimeUnit.SECONDS);
    }

    /** Moves the clock on and lets the service's thread run what fell due. */
    private static void idle(CallService service, long ms) throws Exception {
        // Moves the main looper's clock; the empty post then makes sure the service thread has run
        // what fell due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        on(service, () -> { });
    }

    /**
     * The state's timer ends the call (shutdown drops the connection) after ms and not before. The
     * timer ticks each second from when its tick ran, so its end may come up to a tick's length later.
     */
    private static void timesOutAfter(CallService service, long ms) throws Exception {
        // Example for 10,000 ms: the call must still be alive at 9,900 ms and gone after at most
        // ten more 100 ms steps, by 10,900 ms.
        idle(service, ms - 100);
        assertNotNull(service.getRtcClient());
        for (int i = 0; i < 10 && service.getRtcClient() != null; i++) {
            idle(service, 100);
        }
        assertNull(service.getRtcClient());
    }
}
