/*
 * Exercises three api helpers under Robolectric with ApiTestApplication: the bitmap cache, the
 * file logger and the Wi-Fi details.
 */
package io.pristine.eyesight.api;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

import io.pristine.eyesight.api.cache.BitmapLruCache;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.WifiDetails;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The bitmap cache, the file logger and the Wi-Fi details of the call stats. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApiTestApplication.class)
public class ApiHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theBitmapCacheKeepsABitmapWellUnderItsSize() {
        BitmapLruCache cache = new BitmapLruCache();
        // 256 pixels at 4 bytes each make 1024 bytes per row. defaultCacheSize()/512 rows then
        // give 2 × defaultCacheSize() bytes, rounded down.
        Bitmap bitmap = Bitmap.createBitmap(256, BitmapLruCache.defaultCacheSize() / 512, Bitmap.Config.ARGB_8888);
        cache.putBitmap("picture", bitmap);
        assertSame(bitmap, cache.getBitmap("picture"));
    }

    @Test
    public void loggingABodyLeavesItsPasswordToTheCaller() throws Exception {
        JSONObject body = new JSONObject("{\"email\":\"alice@example.com\",\"password\":\"secret\"}");
        FileLogger.debug("[TEST]", "sign in", body);
        // The log entry may be written on another thread, so the test waits up to 5 s for it.
        for (long end = System.currentTimeMillis() + 5000; ShadowLog.getLogsForTag("[TEST]").isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // The logged text must not show the password, while the caller's body still holds it
        // unchanged.
        assertFalse(ShadowLog.getLogsForTag("[TEST]").get(0).msg.contains("secret"));
        assertEquals("secret", body.getString("password"));
    }

    @Test
    public void wifiDetailsGiveTheAddressInItsOrder() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Android packs the address with the first octet in the low byte. The check expects the
        // dotted form in its written order, not 200.1.168.192.
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.200"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals("192.168.1.200", WifiDetails.getWifiInfo(app).getString("ipAddress"));
    }
}
