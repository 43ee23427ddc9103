// Stand-in for the view-server hooks (obfuscated com.android.b.a.a_2) ActivityTracker calls on create, resume
// and destroy: keeps the windows of the activities it is told of, and the focused one. The getter and the
// create hook share the one name a(..), so a(activity) returns the hooks and keeps the activity's window.
package com.android.b.a;

import android.app.Activity;
import android.content.Context;
import android.view.Window;

import java.util.LinkedHashSet;
import java.util.Set;

public class a_2 {
    private static final a_2 instance = new a_2();
    private final Set<Window> windows = new LinkedHashSet<>();
    private Window focused;

    public static a_2 a(Context context) {
        if (context instanceof Activity) instance.add(((Activity) context).getWindow());
        return instance;
    }

    private synchronized void add(Window window) { windows.add(window); }

    /** Forgets the activity's window. */
    public synchronized void b(Activity activity) {
        windows.remove(activity.getWindow());
        if (focused == activity.getWindow()) focused = null;
    }

    /** The activity's window has the focus. */
    public synchronized void c(Activity activity) { focused = activity.getWindow(); }
}
