/*
 * Base class for end-to-end tests. Before each test a fresh StandInServer starts and url points at
 * it; after each test the server stops. Subclasses chain the helpers: launch or signedIn start the
 * app through AppRun.signIn, call walks from the home screen into a connected call, and
 * openSettings and clickPreference drive the settings screen.
 */
package io.pristine.eyesight;

import android.app.Activity;
import android.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.pristine.eyesight.presentation.CallActivity;
import io.pristine.eyesight.presentation.EyeSightMainActivity;
import server.StandInServer;

/** The app against the stand-in server, started on a free port for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandInServer server;
    protected String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, and url is built from the port it reports, so
        // repeated runs do not collide.
        server = new StandInServer(0).start();
        url = "http://127.0.0.1:" + server.port();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Launches the app with a stored token for the user (none: the sign-in screen). */
    protected Device launch(String user) throws Exception {
        // The answer prompt is always kept on here, unlike AppRun, which reads it from a property.
        AppRun.signIn(url, user, true);
        return new Device().launch(EyeSightMainActivity.class);
    }

    /** Launches the app signed in as the user and waits for the given screen. */
    protected Device signedIn(String user, Class<?> screen) throws Exception {
        Device device = launch(user);
        // The check uses isInstance, so a subclass of the expected screen also satisfies it.
        return device.until(screen.getSimpleName(), 30000, () -> screen.isInstance(device.current()));
    }

    /** On the home screen, opens the team and taps the member once online: the call screen, once connected. */
    protected CallActivity call(Device device, String team, String member) {
        device.until(team, 10000, () -> device.texts().contains(team)).tap(team);
        // A member row's text is the name and status on two lines. Waiting for "Bob
        // Okafor\nOnline" therefore both finds the row and requires the member to be online before
        // the tap.
        device.until(member + " online", 60000, () -> device.texts().contains(member + "\nOnline")).tap(member + "\nOnline");
        // Reaching the call screen is not enough: the wait continues until its callStatus reads
        // Connected.
        return (CallActivity) device.until("connected", 60000, () -> device.current() instanceof CallActivity
                && "Connected".equals(((CallActivity) device.current()).callStatus.get())).current();
    }

    /** Opens the settings from the avatar menu of the home screen shown. */
    protected static void openSettings(Device device) {
        Activity home = device.current();
        // Calls onOptionsItemSelected directly with the action_user item from the app_bar toolbar
        // instead of opening the menu. It then waits for the Sign out entry as the sign that
        // settings are shown.
        home.onOptionsItemSelected(((Toolbar) home.findViewById(R.id.app_bar)).getMenu().findItem(R.id.action_user));
        device.until("settings", 10000, () -> device.texts().contains("Sign out"));
    }

    /** Clicks the row of the preference with the given title on the settings screen shown. */
    protected static void clickPreference(Device device, String title) {
        ListView list = (ListView) Device.find(device.current(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            // ListView keeps views only for visible rows, so the child index is the adapter
            // position minus getFirstVisiblePosition. Every row whose title matches is clicked.
            if (title.contentEquals(((Preference) list.getItemAtPosition(i)).getTitle())) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
            }
        }
        // One step lets the app handle the click before the caller checks the result.
        device.step();
    }
}
