/*
 * Makes eleven calls, each passing a lowercase key and a Lato .ttf file name to the object that
 * com.b.a.a_2.a(context) returns. The call is repeated for every pair rather than kept in a local.
 */
package io.pristine.eyesight.api.device;

import android.content.Context;

public class FontLoader {

    /**
     * The key spelling can differ from the file name, as with "lato-semi-bold" and
     * "Lato-Semibold.ttf", so lookups must use the key as written here.
     */
    public static final void loadFonts(Context context)
    {
        // Registers the bundled Lato typefaces under their lookup names.
        com.b.a.a_2.a(context).a("lato-black", "Lato-Black.ttf");
        com.b.a.a_2.a(context).a("lato-black-italic", "Lato-BlackItalic.ttf");
        com.b.a.a_2.a(context).a("lato-bold", "Lato-Bold.ttf");
        com.b.a.a_2.a(context).a("lato-bold-italic", "Lato-BoldItalic.ttf");
        com.b.a.a_2.a(context).a("lato-hairline", "Lato-Hairline.ttf");
        com.b.a.a_2.a(context).a("lato-hairline-italic", "Lato-HairlineItalic.ttf");
        com.b.a.a_2.a(context).a("lato-italic", "Lato-Italic.ttf");
        com.b.a.a_2.a(context).a("lato-light", "Lato-Light.ttf");
        com.b.a.a_2.a(context).a("lato-light-italic", "Lato-LightItalic.ttf");
        com.b.a.a_2.a(context).a("lato-regular", "Lato-Regular.ttf");
        com.b.a.a_2.a(context).a("lato-semi-bold", "Lato-Semibold.ttf");
    }

}
