/*
 * Drives the real app under Robolectric in a single long test method. signIn writes the server
 * addresses and the answer setting into the app's preferences and can store a token; run then
 * launches the main activity through Device and loops until the deadline. Each pass advances the
 * app one step, applies at most one queued stdin command, fills the sign-in screen if asked, and
 * prints the screen line when it differs from the last one printed. signIn is public and static so
 * AppTest can reuse it before its own launches.
 */
package io.pristine.eyesight;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import io.pristine.eyesight.api.model.Token;
import io.pristine.eyesight.presentation.EyeSightMainActivity;
import server.StandInServer;

/**
 * Runs the app in its host: Robolectric creates the Application from the manifest, the run points
 * "rest_url"/"ws_url" of the app's preferences at the server, launches EyeSightMainActivity and
 * prints the screen shown and its texts each time they change. Not a test: README gives its
 * command.
 * <pre>
 * -Dapp.server=http://127.0.0.1:8080  the stand-in server (stubs/server/run 8080)
 * -Dapp.user=alice@example.com        signs in with a stored token for that user
 * -Dapp.signin=alice@example.com      or signs in on the sign-in screen with that email
 *                                     (a,b: a, then b on the next sign-in screen)
 * -Dapp.seconds=60                    how long the app runs
 * -Dapp.promptToAnswer=false          answers incoming calls at once
 * </pre>
 * Line breaks in the texts are printed as \n. Lines on standard input act on the screen shown:
 * "tap TEXT" taps what shows TEXT (written the same way), "swipe X1 Y1 X2 Y2" drags a finger across it,
 * "type TEXT" puts TEXT, spaces and all, in the field that has the focus.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    public static void main(String[] args) {
        // main runs this class through JUnit so the Robolectric runner still sets up the
        // Application. Any failure trace is printed, and the process exits with 1 if there were
        // failures and 0 otherwise.
        List<Failure> failures = JUnitCore.runClasses(AppRun.class).getFailures();
        for (Failure failure : failures) {
            System.out.println(failure.getTrace());
        }
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    /** Points the app at the server and stores a token for the user, if one is given. */
    public static void signIn(String server, String user, boolean promptToAnswer) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.shared_preferences), 0).edit()
                .putString("rest_url", server)
                .putString("ws_url", server.replaceFirst("^http", "ws") + "/?sessionId=")
                .commit();
        // The prompt setting goes to the default preferences, which are a separate file from the
        // one above.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.prompt_to_answer_key), promptToAnswer).commit();
        // With no user, no token is stored and the app starts at the sign-in screen.
        if (user != null) {
            new Token(StandInServer.token(server, user, 3600)).save(app);
        }
    }

    private static String property(String name) {
        String value = System.getProperty(name, "");
        // Unset and empty properties both count as absent, so -Dapp.user= behaves like leaving the
        // property out.
        return value.isEmpty() ? null : value;
    }

    @Test
    public void run() throws Exception {
        signIn(System.getProperty("app.server", "http://127.0.0.1:8080"), property("app.user"),
                Boolean.parseBoolean(System.getProperty("app.promptToAnswer", "true")));
        String signin = property("app.signin");
        Device device = new Device().launch(EyeSightMainActivity.class);
        // Long.getLong falls back to 60 when app.seconds is missing or not a number.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("app.seconds", 60);
        String shown = "";
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        // stdin is read on its own thread so a blocking read never stalls the loop. The daemon
        // flag keeps that reader from holding the JVM open.
        Thread input = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(commands::add));
        input.setDaemon(true);
        input.start();
        while (System.currentTimeMillis() < end) {
            device.step();
            // poll does not wait, so a pass with no input just steps the app. Commands are handled
            // one per pass, in the order they arrived.
            String command = commands.poll();
            if (command != null && command.startsWith("tap ")) {
                // The two characters backslash and n in a command become a newline, matching
                // multi-line texts such as a name above a status line.
                device.tap(command.substring(4).replace("\\n", "\n"));
            } else if (command != null && command.startsWith("swipe ")) {
                String[] at = command.split(" ");
                // The command is split on single spaces, so "swipe 100 200 220 300" gives at[1] to
                // at[4] as 100, 200, 220 and 300.
                device.swipe(Float.parseFloat(at[1]), Float.parseFloat(at[2]), Float.parseFloat(at[3]), Float.parseFloat(at[4]));
            } else if (command != null && command.startsWith("type ")) {
                ((EditText) device.current().getWindow().getDecorView().findFocus()).setText(command.substring(5));
            }
            Activity activity = device.current();
            // On the sign-in screen, the email before the first comma goes into the screen's first
            // EditText, the first Button is clicked, and the rest is kept for a later pass. With
            // "a,b", a is typed and signin becomes "b"; once b is typed it becomes null, which
            // stops this step.
            if (activity instanceof com.auth0.lock.LockActivity && signin != null) {
                ((EditText) Device.find(activity, EditText.class)).setText(signin.replaceFirst(",.*", ""));
                Device.find(activity, Button.class).performClick();
                signin = signin.contains(",") ? signin.substring(signin.indexOf(',') + 1) : null;
            }
            // The line joins the activity's simple class name with Device.texts(), so a text
            // change on the same screen counts as a new line. Newlines are escaped only for
            // printing; the comparison uses the raw form.
            String now = (activity == null ? "no screen" : activity.getClass().getSimpleName()) + " " + device.texts();
            if (!now.equals(shown)) {
                System.out.println("[screen] " + now.replace("\n", "\\n"));
                shown = now;
            }
        }
    }
}
