/*
 * Runs AppRun in a child JVM, passing the server, user, prompt flag and run time as system
 * properties. A daemon thread collects the child's merged output into a shared list. send writes
 * commands to the child's stdin, one per line, and shows reads back the newest line starting with
 * "[screen]". The list is guarded by its own monitor because the reader thread appends while test
 * threads scan it. close destroys the process, so a peer belongs in try-with-resources.
 */
package io.pristine.eyesight;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A second instance of the app on this machine: AppRun in a JVM of its own, signed in as another
 * user. What it shows is read from the screens it prints.
 */
public class Peer implements AutoCloseable {
    private final Process process;
    private final List<String> lines = new ArrayList<>();

    public Peer(String server, String user, boolean promptToAnswer, int seconds) throws Exception {
        // surefire.test.class.path is used when set; otherwise the child reuses this JVM's own
        // class path.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The child runs this JVM's own java binary, with the same Robolectric setting and java.io
        // open flag on its command line.
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Drobolectric.usePreinstrumentedJars=false", "--add-opens=java.base/java.io=ALL-UNNAMED", "-Dapp.server=" + server, "-Dapp.user=" + user,
                "-Dapp.promptToAnswer=" + promptToAnswer, "-Dapp.seconds=" + seconds,
                "-cp", classPath, AppRun.class.getName()).redirectErrorStream(true).start();
        // Reading ends at end of stream, which comes when the process exits; a read error also
        // just ends the thread.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so a reader blocked on a hung child does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Acts on the peer's screen: "tap TEXT" or "swipe X1 Y1 X2 Y2". */
    public void send(String command) throws Exception {
        // Each command is encoded in the platform default charset and ends with a newline,
        // followed by a flush so the child sees it at once.
        process.getOutputStream().write((command + "\n").getBytes());
        process.getOutputStream().flush();
    }

    /** Whether the latest screen the peer printed holds all the texts. */
    public boolean shows(String... texts) {
        synchronized (lines) {
            // Walks from the newest line, so only the latest screen counts even if an older one
            // held the texts. With no texts given, any screen returns true; before the first
            // screen, false.
            for (int i = lines.size() - 1; i >= 0; i--) {
                if (lines.get(i).startsWith("[screen]")) {
                    String screen = lines.get(i);
                    boolean all = true;
                    for (String text : texts) {
                        all &= screen.contains(text);
                    }
                    return all;
                }
            }
        }
        return false;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
