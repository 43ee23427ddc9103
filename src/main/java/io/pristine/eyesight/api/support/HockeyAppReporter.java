/*
 * Connects HockeyApp crash reporting, metrics and in-app updates to the app's lifecycle. The
 * constructor registers crashListener, which uploads reports without asking and adds the stored
 * user id, the user's role and the tail of the local log file to them. It also subscribes to
 * ActivityTracker foreground events. Update checks are registered while a session activity is in
 * the foreground and unregistered when one goes to the background. If an activity whose name
 * contains "Main" comes up first, a one-time list callback waits for a session activity to start.
 * submitBugReport sends a user-triggered report through the same crash path.
 */
package io.pristine.eyesight.api.support;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.databinding.ObservableList;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import io.pristine.resources.AppResources;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.presentation.SessionActivity;
import io.pristine.eyesight.api.presentation.SessionAppCompatActivity;
import io.pristine.eyesight.api.websocket.ActivityTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;
import net.hockeyapp.android.UpdateManager;
import net.hockeyapp.android.UpdateManagerListener;

import org.json.JSONObject;

public class HockeyAppReporter implements ActivityTracker.ForegroundListener {

    private final String tag = "[HOCK]";

    private Application application;
    private final String appIdentifier;
    private final boolean isDebug;
    private boolean initialized = false;

    public HockeyAppReporter(Application application, String appIdentifier, boolean isDebug) {
        FileLogger.info(tag, "Allocating HockeyApp.");
        this.isDebug = isDebug;
        this.application = application;
        this.appIdentifier = appIdentifier;
        // Registering the crash manager here looks for crash reports already saved on disk and,
        // because shouldAutoUploadCrashes returns true, sends them without prompting.
        CrashManager.register(getApplication(), getAppIdentifier(), crashListener);
        net.hockeyapp.android.metrics.MetricsManager.register(getApplication(), getAppIdentifier());
        // Foreground and background events from here on drive onEnterForeground and
        // onEnterBackground below.
        ActivityTracker.instance.addListener(this);
    }

    public Application getApplication() {
        return application;
    }

    private String getAppIdentifier() {
        return appIdentifier;
    }

    private CrashManagerListener crashListener = new CrashManagerListener() {
        @Override
        public boolean shouldAutoUploadCrashes() {
            return true;
        }

        // Rebuilds the signed-in client from JSON in shared preferences, on every call. It returns
        // null if nothing is stored or if parsing throws.
        private Client loadSelfClient() {
            String sharedPreferencesKey = application.getString(AppResources.PrefKeys.SHARED_PREFERENCES);
            SharedPreferences preferences = application.getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
            String clientJson = preferences.getString(application.getString(AppResources.PrefKeys.SELF_CLIENT), null);
            Client client = null;
            if (clientJson != null) {
                try {
                    client = new Client(new JSONObject(clientJson), application);
                } catch (Exception ignored) {
                }
            }

            return client;
        }

        @Override
        public String getUserID() {
            Client client = loadSelfClient();
            // Falls back to the library default when no stored client is available.
            return client == null ? super.getUserID() : client.userId;
        }

        @Override
        public String getContact() {
            // Only the role is reported as the contact, giving an empty string when the role is
            // null.
            Client client = loadSelfClient();
            if (client == null) {
                return super.getContact();
            }
            StringBuilder info = new StringBuilder();
            String role = client.role.get();
            if (role != null) {
                info.append(role);
            }

            return info.toString();
        }

        @Override
        public void onCrashesSent() {
            super.onCrashesSent();
            // The toast is posted to the main looper, so it is shown on the main thread whichever
            // thread calls onCrashesSent.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(application, "Bug Report Successfully Submitted. Please contact Acme Support for additional information.", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public String getDescription() {
            try {
                File logFile = application.getFileStreamPath("log.txt");
                FileInputStream fis = application.openFileInput("log.txt");
                // Only the last 5 MB of the log are sent.
                long skipLength = (logFile.length() - 5242880);
                BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                if (skipLength > 0) {
                    br.skip(skipLength);
                }

                StringBuilder sb = new StringBuilder();
                String line = br.readLine();
                while (line != null) {
                    // Lines are joined with "\n" whatever line endings the file had.
                    sb.append(line + "\n");
                    line = br.readLine();
                }
                br.close();

                // The log is deleted only after a full read. On any failure the file is kept and
                // super.getDescription() is returned.
                logFile.delete();
                return sb.toString();
            } catch (Exception ex) {
                Log.wtf("[HOCK]", "failed to find log.txt", ex);
                return super.getDescription();
            }
        }
    };

    /**
     * Saves a synthetic exception with crashListener attached, so it gets the same user id,
     * contact and log description. Registering again then makes the crash manager find that saved
     * report and upload it.
     */
    public void submitBugReport() {
        ExceptionHandler.saveException(new RuntimeException("User Submitted Bug Report"), Thread.currentThread(), crashListener);
        CrashManager.register(getApplication(), getAppIdentifier(), crashListener);
    }

    @Override
    public void onEnterForeground(Activity activity) {
        // Only session activities register for update checks. The final flag passed is false in
        // debug builds.
        if (activity != null && (activity instanceof SessionActivity || activity instanceof SessionAppCompatActivity)) {
            UpdateManager.register(activity, getAppIdentifier(), new UpdateManagerListener() {
                @Override
                public void onUpdateAvailable() {
                    FileLogger.info(tag, "Update Available");
                }
            }, !isDebug);
        } else if (activity != null && activity.getLocalClassName().contains("Main")) {
            ActivityTracker.instance.getStartedActivities().addOnListChangedCallback(new ObservableList.OnListChangedCallback<ObservableList<Activity>>() {
                @Override
                public void onChanged(ObservableList<Activity> sender) {
                }

                @Override
                public void onItemRangeChanged(ObservableList<Activity> sender, int positionStart, int itemCount) {
                }

                @Override
                public void onItemRangeInserted(ObservableList<Activity> sender, int positionStart, int itemCount) {
                    // Only the first inserted item, at positionStart, is checked.
                    if (sender.get(positionStart) instanceof SessionActivity || sender.get(positionStart) instanceof SessionAppCompatActivity) {
                        UpdateManager.register(sender.get(positionStart), getAppIdentifier(), new UpdateManagerListener() {
                            @Override
                            public void onUpdateAvailable() {
                                FileLogger.info(tag, "Update Available");
                            }
                        }, !isDebug);
                        // The callback removes itself in a later posted task instead of inline, so
                        // the list is not changed while it is still notifying its callbacks. new
                        // Handler() uses the current thread's looper.
                        final ObservableList.OnListChangedCallback callback = this;
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                ActivityTracker.instance.getStartedActivities().removeOnListChangedCallback(callback);
                            }
                        });
                    }
                }

                @Override
                public void onItemRangeMoved(ObservableList<Activity> sender, int fromPosition, int toPosition, int itemCount) {
                }

                @Override
                public void onItemRangeRemoved(ObservableList<Activity> sender, int positionStart, int itemCount) {
                }
            });
        }
    }

    @Override
    public void onEnterBackground(Activity activity) {

        if (activity == null) {
            return;
        }
        // Update checks are dropped only when a session activity goes to the background, which
        // matches where they are registered.
        if (activity instanceof SessionActivity || activity instanceof SessionAppCompatActivity) {
            UpdateManager.unregister();
        }

    }
}
