package io.pristine.eyesight.api.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

/**
 * Abstract class that creates a thread and a handler
 * in which tasks can be queued up via intents by subclasses.
 */
public abstract class WorkerService extends Service {

    /**
     * volatile because onCreate sets them on the main thread and other threads read them.
     */
    protected volatile Looper looper;
    protected volatile ServiceHandler serviceHandler;
    private String threadName;

    public WorkerService(String threadName){
        this.threadName = threadName;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // One background-priority thread, so intents are handled one at a time in arrival order,
        // and a slow onHandleIntent delays the next.
        HandlerThread thread = new HandlerThread(threadName + " Handler Thread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        // Nothing stops the service after handling; subclasses must call stopSelf themselves.
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        serviceHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        onStart(intent, startId);
        // Return START_STICKY causes the OS to recreate the service after it has
        // been terminated due to resource constraints.  The Intent will be null.
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        //recreate the service in 10 seconds incase the OS doesnt create it with a null intent
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so the restart can be late while it sleeps.
        // FLAG_ONE_SHOT lets the PendingIntent be used once.
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 10000,
                restartServicePendingIntent);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy(){
        // Quitting discards intents still queued on the worker thread.
        looper.quit();
    }


    protected abstract void onHandleIntent(Intent intent);

    // Handler that processes the queued intents on the worker thread
    public final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent)msg.obj);
        }
    }
}
