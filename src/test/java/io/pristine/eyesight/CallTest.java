/*
 * Runs one connected call between this device and a peer that answers. The test checks the
 * sessions' statuses on the server and drives the call controls through taps and the WebRtcCall
 * they act on. It then sends and injects ZOOM messages, feeds a stats report to the quality icon,
 * reads the server's logs and has the peer end the call. The CallService, its WebRtcCall and the
 * screen's binding are taken once and shared by every later check.
 */
package io.pristine.eyesight;

import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.webrtc.StatsReport;

import java.util.Collections;
import java.util.List;

import io.pristine.eyesight.api.cache.MessageCodec;
import io.pristine.eyesight.api.connection.WebRtcCall;
import io.pristine.eyesight.api.model.Message2;
import io.pristine.eyesight.api.service.CallService;
import io.pristine.eyesight.api.service.EyeSightApiService;
import io.pristine.eyesight.api.service.call.state.ConnectedState;
import io.pristine.eyesight.databinding.ActivityCallBinding;
import io.pristine.eyesight.presentation.CallActivity;
import io.pristine.eyesight.presentation.contacts.ContactsInTeamActivity;
import io.pristine.eyesight.presentation.contacts.HomeActivity;

import static org.junit.Assert.*;

/**
 * Jobs 12-14 and 17-19: alice taps bob in Support, bob's app answers at once; both reach the
 * connected call screen and their sessions turn busy; mute, camera switch, video swap and torch
 * act; a ZOOM shows its level on bob's call screen and zooms alice's camera; the quality indicator
 * follows the stats, which reach POST /logs with the ICE states and the call id; bob hangs up past
 * the survey's minimum duration: both call screens end, the sessions are ready again, and only bob,
 * whose preference allows it, gets the survey.
 */
public class CallTest extends AppTest {

    @Test
    public void callConnectsIsControlledAndEndsOnBothSides() throws Exception {
        try (Peer bob = new Peer(url, "bob@example.com", false, 180)) {
            Device device = signedIn("alice@example.com", HomeActivity.class);
            // Turning the post-call survey off for this user is what makes the peer the only side
            // that gets it at the end.
            PreferenceManager.getDefaultSharedPreferences(device.current()).edit().putBoolean("present_post_call", false).commit();
            CallActivity call = call(device, "Support", "Bob Okafor");
            // Start of the connected call; the wait near the end measures the survey's minimum
            // duration from here.
            long connected = System.currentTimeMillis();
            CallService service = device.service(CallService.class);
            WebRtcCall rtc = (WebRtcCall) service.getRtcClient();
            ActivityCallBinding screen = DataBindingUtil.getBinding(((ViewGroup) call.findViewById(android.R.id.content)).getChildAt(0));
            assertTrue(service.getCallState() instanceof ConnectedState);
            device.until("bob connected", 30000, () -> bob.shows("CallActivity [Mute, Snapshot, Flip, Menu, End call]"));
            EyeSightApiService api = device.service(EyeSightApiService.class);
            String alice = api.getLiveClient().getSelfSession().get().sessionId;
            String bobSession = service.getSessionId();
            // Both the self session and the call service's session must read busy on the server
            // while connected.
            device.until("both busy", 10000, () -> "busy".equals(server.sessionStatus(alice)) && "busy".equals(server.sessionStatus(bobSession)));

            // Each tap ends in a step, so the label and the muted microphone are read after the
            // click is handled.
            assertTrue(device.tap("Mute").texts().contains("Unmute") && rtc.isMicrophoneMuted().get());
            assertFalse(device.tap("Unmute").texts().contains("Unmute") || rtc.isMicrophoneMuted().get());
            assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, rtc.getCameraInfo().facing);
            device.tap("Flip").until("back camera", 10000, () -> rtc.getCameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_BACK);
            assertTrue(rtc.isLocalPrimary());
            screen.remoteContainer.performClick();
            device.until("local video primary", 10000, () -> !rtc.isLocalPrimary());
            device.tap("Menu");
            assertTrue(screen.menuRecyclerView.getChildAt(0).isEnabled());
            // Torch is tapped in the opened menu and Close dismisses it, then the camera's flash
            // mode is polled until it reads torch.
            device.tap("Torch").tap("Close").until("torch", 10000, () -> Camera.Parameters.FLASH_MODE_TORCH.equals(rtc.getCamera().getParameters().getFlashMode()));

            // Sends a ZOOM of 50 addressed to the other session and waits for the peer's call
            // screen to show it as a percentage.
            api.getWebSocketClient().sendZoom(Collections.singletonMap("sessionIds", Collections.singletonList(bobSession)), 50);
            device.until("bob zoomed", 30000, () -> bob.shows("CallActivity [50%"));
            // Feeds an encoded ZOOM addressed to this device's own session straight to the socket
            // client's observers, as if it came from the server; the camera's zoom index is
            // expected to move to 1.
            api.getWebSocketClient().notifyObservers(MessageCodec.encode(Collections.singletonMap("sessionIds", Collections.singletonList(alice)), Message2.MessageType.ZOOM, 50));
            device.until("alice's camera at 2x", 10000, () -> rtc.getCamera().getParameters().getZoom() == 1);

            // A hand-made bandwidth report: with these send and receive values the icon turns red
            // at once, and the next reports from the live call must bring it back to green.
            service.onStatsReport(new StatsReport[]{new StatsReport("bweforvideo", "VideoBwe", 0, new StatsReport.Value[]{
                    new StatsReport.Value("googAvailableSendBandwidth", "250000"), new StatsReport.Value("googAvailableReceiveBandwidth", "900000")})});
            assertEquals(Color.RED, ((ColorDrawable) screen.bweIcon.getDrawable()).getColor());
            device.until("good again with the next stats", 10000, () -> ((ColorDrawable) screen.bweIcon.getDrawable()).getColor() == Color.GREEN);
            device.until("stats logged", 30000, () -> logged(alice, "\"pcStats\""));
            assertTrue(logged(alice, "\"iceConnectionState\":\"checking\"") && logged(alice, "\"iceConnectionState\":\"connected\""));
            assertTrue("battery health logged", logged(alice, "\"health\":\"GOOD\""));

            // Waits until more than 32 s have passed since connecting, which clears the survey's
            // 30 s minimum with 2 s to spare.
            device.until("past the survey's 30 s", 60000, () -> System.currentTimeMillis() - connected > 32000);
            assertFalse(logged(alice, "\"callId\":\"\"")); // keep-alive replies leave the call id alone
            int[] at = new int[2]; // bob taps the end-call button where alice's call screen, laid out alike, has it
            screen.endCallFab.getLocationInWindow(at);
            // The centre of the end-call button in window pixels; a swipe that starts and ends at
            // the same point serves as the peer's tap.
            float x = at[0] + screen.endCallFab.getWidth() / 2f, y = at[1] + screen.endCallFab.getHeight() / 2f;
            bob.send("swipe " + x + " " + y + " " + x + " " + y);
            // The call counts as over only once the device has destroyed CallService and the call
            // screen has left the top of the stack.
            device.until("alice's call ended", 30000, () -> device.service(CallService.class) == null && !(device.current() instanceof CallActivity));
            assertTrue(device.current() instanceof ContactsInTeamActivity);
            device.until("bob's survey", 30000, () -> bob.shows("PostCallSurveyActivity"));
            device.until("both ready", 10000, () -> "ready".equals(server.sessionStatus(alice)) && "ready".equals(server.sessionStatus(bobSession)));
        }
    }

    /**
     * True when any log the server holds names the session and contains the text; the logs are
     * fetched anew on each call, so it suits polling.
     */
    private boolean logged(String session, String text) {
        List<String> logs = server.logs();
        return logs.stream().anyMatch(log -> log.contains(session) && log.contains(text));
    }
}
