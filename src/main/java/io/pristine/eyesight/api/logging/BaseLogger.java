package io.pristine.eyesight.api.logging;

import android.content.Context;

/**
 * The structured sink FileLogger hands every entry to. This build has no sink beyond logcat and
 * log.txt, so entries stop here.
 */
public class BaseLogger {
    protected final Context context;
    private boolean active = true;

    public BaseLogger(Context context) {
        this.context = context;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void writeEntry(String fileName, int lineNumber, String methodName, String tag, int levelCode, String message) {
    }
}
