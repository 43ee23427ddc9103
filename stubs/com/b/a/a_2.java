// Stand-in for the font cache (obfuscated com.b.a.a_2) FontLoader fills: alias -> typeface of assets/fonts/<file>.
package com.b.a;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class a_2 {
    private static a_2 instance;
    private final Context context;
    private final Map<String, Typeface> fonts = new HashMap<>();

    private a_2(Context context) { this.context = context.getApplicationContext(); }

    public static synchronized a_2 a(Context context) {
        if (instance == null) instance = new a_2(context);
        return instance;
    }

    /** Loads assets/fonts/<file> and keeps it under the alias. */
    public synchronized void a(String alias, String file) {
        fonts.put(alias, Typeface.createFromAsset(context.getAssets(), "fonts/" + file));
    }
}
