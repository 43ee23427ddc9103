/*
 * Builds and starts a Volley request queue that uses a disk cache in the app's cache directory.
 */
package io.pristine.eyesight.api.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.ExecutorDelivery;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * RequestQueueFactory handles allocating and setting up our NetWork request queue.
 *
 */
public class RequestQueueFactory {
    public static RequestQueue create(Context context, Looper looper) {
        // Instantiate the cache
        File cacheDir = new File(context.getCacheDir(), "volley");
        BasicNetwork network = new BasicNetwork(new HurlStack());
        // The queue uses four network dispatcher threads, and responses are posted through a
        // Handler on the given looper, so listeners run on that looper's thread.
        RequestQueue result = new RequestQueue(new DiskBasedCache(cacheDir), network, 4,
                new ExecutorDelivery(new Handler(looper)));
        // Without start the queue accepts requests but never dispatches them.
        result.start();
        return result;
    }
}
