/*
 * Runs one long scenario in order. The test drives alice's app directly, while bob is steered
 * through send with the command words AppRun reads and checked with shows against screen strings
 * in AppRun's format. Each step depends on the last: the imported picture becomes Snapshot #1, the
 * Snapshot button's result is Snapshot #2, and the hang-up closes both sides.
 */
package io.pristine.eyesight;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import io.pristine.eyesight.api.model.Snapshot;
import io.pristine.eyesight.api.service.CallService;
import io.pristine.eyesight.databinding.ActivityCallBinding;
import io.pristine.eyesight.presentation.CallActivity;
import io.pristine.eyesight.presentation.EditAttachmentActivity;
import io.pristine.eyesight.presentation.SelectAndViewAttachments;
import io.pristine.eyesight.presentation.contacts.ContactsInTeamActivity;
import io.pristine.eyesight.presentation.contacts.HomeActivity;
import io.pristine.eyesight.presentation.view.DonutProgressView;
import io.pristine.eyesight.presentation.view.FloatingActionMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 15 and 16, and a hang-up on the calling side: in a call with bob, alice imports a picture
 * from the gallery; her editor opens it with the blue pen's colour and, closed, leaves no saving
 * thread behind; it travels over the data channel into bob's attachments grid; a stroke bob
 * draws on it reaches alice's copy; alice's Snapshot button has bob's camera take a picture, which
 * arrives whole in her grid; alice hangs up: every call screen of bob's closes, and alice,
 * whose call was shorter than the survey's minimum, gets no survey.
 */
public class AttachmentsTest extends AppTest {

    @Test
    public void importedPictureArrivesAndStrokesOnItComeBack() throws Exception {
        // try-with-resources closes bob at the end, whether the test passes or fails.
        try (Peer bob = new Peer(url, "bob@example.com", false, 180)) {
            Device device = signedIn("alice@example.com", HomeActivity.class);
            // The connected call screen is kept so later waits can tell when that same instance is
            // current again.
            CallActivity call = call(device, "Support", "Bob Okafor");
            device.until("bob connected", 30000, () -> bob.shows("CallActivity [Mute"));
            device.tap("Menu").tap("Attachments").until("attachments", 10000, () -> device.current() instanceof SelectAndViewAttachments);
            Activity attachments = device.current();
            // The read permission is granted before the add button is clicked, since the picked
            // file is read from storage.
            shadowOf(attachments.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            File picture = new File(attachments.getCacheDir(), "picture.jpg");
            // A blank 64 x 48 JPEG in the cache directory stands for the gallery picture; only its
            // format matters here.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);
            Device.find(attachments, FloatingActionButton.class).performClick();
            // Robolectric records the picker intent instead of opening a gallery. Answering it
            // with RESULT_OK and the file's Uri acts as the user's choice.
            ShadowActivity.IntentForResult picker = shadowOf(attachments).getNextStartedActivityForResult();
            shadowOf(attachments).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            device.until("alice's grid", 10000, () -> device.texts().contains("Snapshot #1"));
            // The number of save threads is counted before the editor opens. The later wait then
            // checks that closing the editor brings the count back, rather than to zero.
            long savers = saveThreads();
            device.tap("Snapshot #1").until("alice's editor", 10000, () -> device.current() instanceof EditAttachmentActivity);
            // The editor's floating menu starts with the blue pen colour, which is read from the
            // menu's background ColorDrawable.
            assertEquals(ContextCompat.getColor(attachments, R.color.pristine_blue),
                    ((ColorDrawable) Device.find(device.current(), FloatingActionMenu.class).getBackground()).getColor());
            device.current().onBackPressed();
            // Comparing with attachments checks that the same instance came back, not a new
            // attachments screen.
            device.until("editor closed with its save thread", 10000, () -> device.current() == attachments && saveThreads() == savers);

            // From here bob is driven: Menu, Attachments, then the picture that reached him over
            // the data channel.
            bob.send("tap Menu");
            device.until("bob's menu", 30000, () -> bob.shows("Attachments"));
            bob.send("tap Attachments");
            device.until("bob's grid", 30000, () -> bob.shows("SelectAndViewAttachments [Snapshot #1"));
            bob.send("tap Snapshot #1");
            device.until("bob's editor", 30000, () -> bob.shows("EditAttachmentActivity [Snapshot #1"));
            device.run(5000); // the editor loads the picture before it takes strokes
            bob.send("swipe 100 200 220 300");
            // Alice's first snapshot is read from her CallService's RTC client. Its observable
            // currentPreview holds the strokes received for it.
            Snapshot snapshot = device.service(CallService.class).getRtcClient().getSnapshots().get(0);
            // Exactly one line must arrive, matching the single swipe bob made.
            device.until("bob's stroke", 30000, () -> snapshot.currentPreview.get() != null && snapshot.currentPreview.get().lines.length == 1);

            attachments.onBackPressed();
            device.until("call screen", 10000, () -> device.current() == call);
            // The Snapshot button on the call screen asks bob's camera for a picture. The wait
            // needs a second grid entry and no DonutProgressView left, the ring shown while a
            // snapshot is still arriving, so the picture is complete.
            device.tap("Snapshot").tap("Menu").tap("Attachments").until("bob's snapshot in alice's grid", 30000, () -> device.current() != call
                    && device.texts().contains("Snapshot #2") && Device.find(device.current(), DonutProgressView.class) == null);
            device.current().onBackPressed();
            // Once back on the call, the hang-up button is reached through the ActivityCallBinding
            // of the content view's first child and clicked.
            device.until("call screen again", 10000, () -> device.current() == call);
            ((ActivityCallBinding) DataBindingUtil.getBinding(((ViewGroup) call.findViewById(android.R.id.content)).getChildAt(0))).hangupButton.performClick();
            // Alice's call counts as ended only when her CallService is gone and no call screen is
            // current.
            device.until("alice's call ended", 30000, () -> device.service(CallService.class) == null && !(device.current() instanceof CallActivity));
            // She lands back on the team screen she started the call from, with no survey screen
            // in between.
            assertTrue(device.current() instanceof ContactsInTeamActivity);
            device.until("bob's call screens closed", 30000, () -> bob.shows("HomeActivity"));
        }
    }

    private static long saveThreads() {
        // Counts live threads across the whole JVM whose name matches exactly, using the keys of
        // the stack-trace map.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Save Image Thread")).count();
    }
}
