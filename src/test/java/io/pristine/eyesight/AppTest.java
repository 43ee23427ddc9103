package io.pristine.eyesight;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.pristine.eyesight.presentation.EyeSightMainActivity;
import server.StandInServer;

/** The app against the stand-in server, started on a free port for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandInServer server;
    protected String url;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0).start();
        url = "http://127.0.0.1:" + server.port();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Launches the app with a stored token for the user (none: the sign-in screen). */
    protected Device launch(String user) throws Exception {
        AppRun.signIn(url, user, true);
        return new Device().launch(EyeSightMainActivity.class);
    }

    /** Launches the app signed in as the user and waits for the given screen. */
    protected Device signedIn(String user, Class<?> screen) throws Exception {
        Device device = launch(user);
        return device.until(screen.getSimpleName(), 30000, () -> screen.isInstance(device.current()));
    }
}
