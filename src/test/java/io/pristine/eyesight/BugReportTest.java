/*
 * Checks that sign out saves the run's log as the bug report's description: it waits for log.txt
 * to record the socket connection to the server's port, signs out through settings, then polls the
 * .description files for that line and for the startup line.
 */
package io.pristine.eyesight;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import io.pristine.eyesight.presentation.contacts.HomeActivity;

import static org.junit.Assert.assertTrue;

/** The run's lines go to log.txt; the bug report that sign out submits saves them as its description. */
public class BugReportTest extends AppTest {

    @Test
    public void signOutSavesTheLogAsTheBugReportsDescription() throws Exception {
        Device device = signedIn("alice@example.com", HomeActivity.class);
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        device.until("log written", 10000, () -> read(new File(files, "log.txt").toPath()).contains("Connect to ws://127.0.0.1:" + server.port()));
        openSettings(device);
        clickPreference(device, "Sign out");
        device.until("description saved", 20000, () -> description(files).contains("Connect to ws://127.0.0.1:" + server.port()));
        assertTrue(description(files).contains("Application Started"));
    }

    /**
     * Walks the files directory recursively and joins every .description file; a failed walk gives
     * an empty string, so the waiting loop just polls again.
     */
    private static String description(File files) {
        try (Stream<Path> paths = Files.walk(files.toPath())) {
            return paths.filter(p -> p.toString().endsWith(".description")).map(BugReportTest::read).reduce("", String::concat);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Any read failure, such as a file not written yet, gives an empty string, so polled
     * conditions stay false instead of throwing.
     */
    private static String read(Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
