/*
 * Each method body is empty, so constructing, activating or writing an entry has no effect, and
 * the calls may come in any order.
 */
package io.pristine.eyesight.api.logging;

import android.content.Context;

/**
 * The structured sink FileLogger hands every entry to. This build has no sink beyond logcat and
 * log.txt, so entries stop here, active or not.
 */
public class BaseLogger {

    public BaseLogger(Context context) {
    }

    public void setActive(boolean active) {
    }

    public void writeEntry(String fileName, int lineNumber, String methodName, String tag, int levelCode, String message) {
    }
}
