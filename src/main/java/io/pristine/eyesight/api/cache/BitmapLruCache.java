package io.pristine.eyesight.api.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import io.pristine.eyesight.api.logging.FileLogger;

import java.util.HashMap;

public class BitmapLruCache extends LruCache implements ImageLoader.ImageCache {

    public BitmapLruCache() {
        super(defaultCacheSize());
    }

    /**
     * Heap size divided by 1024, then by 16; for example, a 256 MiB heap gives 262144 and a
     * maximum size of 16384.
     */
    public static int defaultCacheSize() {
        //Get the maximum available heap size
        int max = (int) (Runtime.getRuntime().maxMemory() / 1024);

        //Use 1/16th of the available memory for this memory cache.
        int size = max / 16;

        FileLogger.info("[LRUC]", "LRUBitmap Cache Allocated", new HashMap() {{ put("maxSize",Integer.toString(size)); }});
        return size;
    }

    @Override
	protected int sizeOf(Object key, Object value) {
        return sizeOfBitmap((String) key, (Bitmap) value);
    }

    protected int sizeOfBitmap(String k, Bitmap bitmap) {
        // Row bytes times height in kilobytes, the unit of the maximum size; a 100x100 ARGB_8888
        // bitmap has 400 row bytes, so it counts as 39.
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }

    @Override
    public Bitmap getBitmap(String s) {
        return (Bitmap) get(s);
    }

    @Override
    public void putBitmap(String s, Bitmap bitmap) {
        put(s, bitmap);
    }
}
