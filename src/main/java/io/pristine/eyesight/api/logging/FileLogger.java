/*
 * Moves log calls from any thread onto one background HandlerThread, where each entry goes to
 * logcat, is appended to log.txt in app storage and is handed to writeEntry. Every static level
 * method funnels into log, which captures the caller's stack frame on the calling thread and then
 * posts a Runnable. With a single looper, entries are handled in posting order and the file is
 * written only on that thread. Map and JSON payloads are copied and any "password" value is
 * replaced. getInstance must run before any log call.
 */
package io.pristine.eyesight.api.logging;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.pristine.eyesight.api.app.AbstractEyeSightApplication;

public class FileLogger extends BaseLogger {

    private static FileLogger instance;
    /**
     * Created when the class loads but started only by the first getInstance; its looper backs
     * logHandler.
     */
    private static HandlerThread logThread = new HandlerThread("Log Thread", Process.THREAD_PRIORITY_BACKGROUND);
    /**
     * Null until the first getInstance, so a log call made before then fails at post.
     */
    private static Handler logHandler;
    /**
     * Opened read-write; appendToFile seeks to the end before each write, so earlier entries are
     * kept across runs.
     */
    private static RandomAccessFile logFile;

    /**
     * Gets the instance for this Class
     *
     * @param application the application
     *
     * @return the instance for this Class
     */
    public static final FileLogger getInstance(final AbstractEyeSightApplication application) {

        // The first call creates the logger, starts the thread, builds the handler and opens the
        // file. Later calls only re-activate the existing instance through setActive(true) and
        // ignore the application passed in.
        if (FileLogger.instance == null) {
            FileLogger.instance = new FileLogger(application);
            logThread.start();
            logHandler = new Handler(logThread.getLooper());

            try {
                logFile = new RandomAccessFile(application.getFileStreamPath("log.txt"), "rw");
            } catch (FileNotFoundException e) {
                // On failure the problem goes to logcat only and logFile stays null.
                Log.wtf("[PLOG]", "Failed to write to Log.txt", e);
            }
        }
        else {
            FileLogger.instance.setActive(true);
        }

        return FileLogger.instance;
    }

    /**
     * Private Constructor for this Class
     *
     * @param context Android Context
     */
    private FileLogger(final Context context) {
        super(context);
    }

    /**
     * Each public overload fills exactly one payload slot (Map, JSONObject, JSONArray or
     * Throwable), or none, and passes null for the rest.
     */
    public static void debug(final String tag, final String message) {
        FileLogger.log(LogLevel.DEBUG, tag, message, null, null, null, null);
    }

    public static void debug(final String tag, final String message, final Map data) {
        FileLogger.log(LogLevel.DEBUG, tag, message, data, null, null, null);
    }

    public static void debug(final String tag, final String message, final Throwable t) {
        FileLogger.log(LogLevel.DEBUG, tag, message, null, null, null, t);
    }

    public static void debug(final String tag, final String message, final JSONObject json) {
        FileLogger.log(LogLevel.DEBUG, tag, message, null, json, null, null);
    }

    public static void debug(final String tag, final String message, final JSONArray json) {
        FileLogger.log(LogLevel.DEBUG, tag, message, null, null, json, null);
    }

    public static void error(final String tag, final String message) {
        FileLogger.log(LogLevel.ERROR, tag, message, null, null, null, null);
    }

    public static void error(final String tag, final String message, final Map data) {
        FileLogger.log(LogLevel.ERROR, tag, message, data, null, null, null);
    }

    public static void error(final String tag, final String message, final Throwable t) {
        FileLogger.log(LogLevel.ERROR, tag, message, null, null, null, t);
    }

    public static void info(final String tag, final String message) {
        FileLogger.log(LogLevel.INFO, tag, message, null, null, null, null);
    }

    public static void info(final String tag, final String message, final Map data) {
        FileLogger.log(LogLevel.INFO, tag, message, data, null, null, null);
    }

    public static void info(final String tag, final String message, final Throwable t) {
        FileLogger.log(LogLevel.INFO, tag, message, null, null, null, t);
    }

    public static void info(final String tag, final String message, final JSONObject json) {
        FileLogger.log(LogLevel.INFO, tag, message, null, json, null, null);
    }

    public static void verbose(final String tag, final String message) {
        FileLogger.log(LogLevel.VERBOSE, tag, message, null, null, null, null);
    }

    public static void verbose(final String tag, final String message, final Map data) {
        FileLogger.log(LogLevel.VERBOSE, tag, message, data, null, null, null);
    }

    public static void warning(final String tag, final String message) {
        FileLogger.log(LogLevel.WARNING, tag, message, null, null, null, null);
    }

    public static void warning(final String tag, final String message, final Throwable t) {
        FileLogger.log(LogLevel.WARNING, tag, message, null, null, null, t);
    }

    public static void wtf(final String tag, final String message) {
        FileLogger.log(LogLevel.WTF, tag, message, null, null, null, null);
    }

    public static void wtf(final String tag, final String message, final Throwable t) {
        FileLogger.log(LogLevel.WTF, tag, message, null, null, null, t);
    }

    private static void log(final LogLevel level, final String tag, final String message, final Map data, final JSONObject json, final JSONArray array, final Throwable t) {

        // The stack is read here, on the calling thread, because inside the posted Runnable the
        // stack belongs to the log thread. Frame 0 is this method and frame 1 the public method
        // that called it, so frame 2 is the caller.
        final StackTraceElement caller = new Throwable().getStackTrace()[2];


        logHandler.post(new Runnable() {
            @Override
            public void run() {
                // The final text is the message, optionally followed on a new line by the redacted
                // payload as JSON.
                String log = message;

                // A null or empty Map leaves the message as is. If conversion fails, the error
                // goes to logcat and the plain message is logged.
                if (data != null && data.size() > 0) {
                    try {
                        final JSONObject body = new JSONObject(data);
                        redactObject(body);
                        log = message + "\n" + body.toString();

                    } catch (Exception e) {
                        Log.e("[PLOG]", "Failed to convert Map into JSONObject to String", e);
                    }
                }

                // Each payload branch rebuilds log from message, so a later branch would replace
                // an earlier one; the public overloads never set more than one.
                if (json != null) {
                    try {
                        // Redaction edits a copy, so the caller's JSONObject keeps its values.
                        final JSONObject body = new JSONObject(json.toString());
                        redactObject(body);
                        log = message + "\n" + body.toString();
                    } catch (Exception e) {
                        Log.e("[PLOG]", "Failed to convert JSONObject to String", e);
                    }
                }

                if (array != null) {
                    try {
                        // Arrays use the same copy-then-redact step, so the caller's array is left
                        // unchanged.
                        final JSONArray body = new JSONArray(array.toString());
                        redactArray(body);
                        log = message + "\n" + body.toString();
                    } catch (Exception e) {
                        Log.e("[PLOG]", "Failed to convert JSONArray into String", e);
                    }
                }

                // Logcat gets the throwable itself through the level-matched call, so its stack
                // trace shows there, while the file gets only t.toString().
                switch (level) {
                    case WTF:
                        Log.wtf(tag, log, t);
                        break;
                    case ERROR:
                        Log.e(tag, log, t);
                        break;
                    case WARNING:
                        Log.w(tag, log, t);
                        break;
                    case INFO:
                        Log.i(tag, log, t);
                        break;
                    case DEBUG:
                        Log.d(tag, log, t);
                        break;
                    case VERBOSE:
                        Log.v(tag, log, t);
                        break;
                    default:
                        break;
                }

                // Only entries with a throwable get the tag prefixed in the file text. For
                // example, tag "[AUTH]", message "x" and t give "[AUTH]: x", a newline, then
                // t.toString().
                if (t != null) {
                    log = tag + ": " + log + "\n" + t.toString();
                }

                // The file append runs before writeEntry, and both receive the same text.
                appendToFile(log);

                // File, line and method come from the frame captured before posting, and
                // level.getCode() passes the numeric severity.
                FileLogger.instance.writeEntry(caller.getFileName(),
                                               caller.getLineNumber(),
                                               caller.getMethodName(),
                                               tag,
                                               level.getCode(),
                                               log);
            }
        });
    }

    /**
     * Each entry is appended as one or more writeUTF records, each with its own two-byte length
     * prefix. The file therefore holds length-prefixed modified UTF-8 records rather than plain
     * text.
     */
    private static void appendToFile(final String data) {

        final String log = data + "\n";

        try {
            logFile.seek(logFile.length());

            // writeUTF takes at most 65535 bytes and encodes a char in up to 3, so the entry is
            // written in chunks of 21845 chars
            int amount = (int) ((float) data.length() / 21845) + 1;

            // Example: 30000 chars of data give 2 chunks, chars 0 to 21844 and then the rest with
            // the trailing newline. The count uses data, not log, so data of exactly 21845 chars
            // gives a final chunk holding only the newline.
            for (int i = 0; i < amount; i++) {
                int low = i * (21845);
                int high = low + 21845;
                // The last chunk runs to the end of log, so it carries the trailing newline. A
                // full chunk of 21845 chars stays within the 65535-byte limit even when each char
                // needs 3 bytes.
                if (high > log.length()) {
                    logFile.writeUTF(log.substring(low));
                }
                else {
                    logFile.writeUTF(log.substring(low, high));
                }
            }

        } catch (IOException e) {
            // A failed write is reported to logcat and the rest of the entry is dropped; chunks
            // already written stay in the file.
            Log.wtf("[PLOG]", "Failed to append to file", e);
        }

    }

    /**
     * Recurses into nested arrays and objects so that a "password" key is redacted at any depth;
     * other element types are left as they are.
     */
    private static void redactArray(final JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            try {
                final Object object = array.get(i);
                if (object instanceof JSONArray) {
                    redactArray((JSONArray) object);
                }
                else if (object instanceof JSONObject) {
                    redactObject((JSONObject) object);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the value of a "password" key with a fixed string, or removes the key if that put
     * fails, then recurses into each nested object and array value. The key match is exact and
     * case-sensitive, and null input is ignored.
     */
    private static void redactObject(final JSONObject object) {
        if (object != null) {
            if (object.has("password")) {
                try {
                    object.put("password", "YOLO SWAG LYFESTYLE");
                } catch (JSONException e) {
                    object.remove("password");
                }
            }

            for (Iterator<String> i = object.keys(); i.hasNext(); ) {
                final String key = i.next();
                try {
                    final Object nextObject = object.get(key);
                    if (nextObject instanceof JSONObject) {
                        redactObject((JSONObject) nextObject);
                    }
                    else if (nextObject instanceof JSONArray) {
                        redactArray((JSONArray) nextObject);
                    }
                } catch (JSONException e) { }
            }
        }
    }

    /**
     * Severity runs from most severe (WTF, code 0) to least (VERBOSE, code 5), and the code is
     * what writeEntry receives as the level.
     */
    enum LogLevel {
        WTF(0),
        ERROR(1),
        WARNING(2),
        INFO(3),
        DEBUG(4),
        VERBOSE(5);

        private final int code;

        LogLevel(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
