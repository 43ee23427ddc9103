package io.pristine.eyesight.api.websocket;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import io.pristine.eyesight.api.connectivity.PingBroadcastReceiver;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.service.EyeSightApiService;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of user realtime interactivity with the app.  Pings occur more frequently while the user
 * has an active state on the screen.
 */
public class ForegroundPinger implements ActivityTracker.ForegroundListener, WebSocketListener, Runnable {
  /**
   * Both stay -1 until the first ping is sent or the first pong arrives.
   */
  private long lastPingTime = -1;
  private long lastPongTime = -1;
  private WebSocketConnection connection;
  /**
   * Pings sent since the last pong. PONG, CONNECT and stopPinging reset it to 0. Read and written
   * under this object's lock, since pings, pongs and lifecycle calls come on different threads.
   */
  private int missedPings = 0;
  private HandlerThread pingThread;
  private Handler handler;
  private PendingIntent pendingIntent;
  private EyeSightApiService service;
  private Intent pingIntent;
  private List<PingListener> pingListeners = new ArrayList<>();
  /**
   * True from onEnterForeground until onEnterBackground or stopPinging; run() reposts only while
   * it is set.
   */
  private boolean foregroundPinging = false;

  public ForegroundPinger(WebSocketConnection connection, EyeSightApiService service){
    this.service = service;
    this.connection = connection;
    connection.addListener(this);
    pingIntent = new Intent(service, PingBroadcastReceiver.class);
    pingIntent.setAction("io.pristine.eyesight.api.lib.ws.SEND_PING");
    // The 5 s ping loop runs on this background looper, not the main thread. The thread must be
    // started before getLooper(), which returns null for a thread that isn't running.
    pingThread = new HandlerThread("Foreground Ping Strategy", Process.THREAD_PRIORITY_BACKGROUND);
    pingThread.start();
    handler = new Handler(pingThread.getLooper());
  }



  /**
   * Send a ping right away, then start the recurring foreground pings.
   */
  @Override
  public synchronized void onEnterForeground(Activity activity) {
    // run() also pings on its first pass, so entering foreground sends two pings back to back and
    // missedPings rises by 2.
    foregroundPinging = true;
    sendPing();
    handler.post(this);
  }

  /**
   * Schedule alarm based pings and stop the recurring foreground pings.
   */
  @Override
  public synchronized void onEnterBackground(Activity activity) {
    foregroundPinging = false;
    schedulePings();
    // Removes the pending 5 s repost, which ends the loop.
    handler.removeCallbacks(this);
  }

  /**
   * Stop the foreground pings and cancel the ping alarm.
   */
  public synchronized void stopPinging(){
    FileLogger.info("[PING]", "Stop pinging!!");
    foregroundPinging = false;
    // No pong will come for the pings of a connection that is going.
    missedPings = 0;
    handler.removeCallbacks(this);
    cancelAlarm();
    handler.removeCallbacks(this);
  }

  /**
   * Utility function to simply send a ping command over the wss when the connection is ready.
   */
  public synchronized void sendPing() {
    // Outside READY_FOR_CALL the ping is skipped and missedPings is left unchanged.
    if (connection.connectionState.get().equals(WebSocketConnection.ConnectionState.READY_FOR_CALL)) {
      lastPingTime = System.currentTimeMillis();
      missedPings++;
      updateConnectionState();
      FileLogger.info("[PING]", "SEND PING");
      connection.sendPing();
      for (PingListener listener : pingListeners){
        listener.onPing();
      }
    }
  }

  /**
   * Update the connection state based on pongs received, missed, etc.
   */
  private void updateConnectionState() {
    EyeSightApiService.ConnectionState newState = EyeSightApiService.ConnectionState.LIVE_CONNECTION;
    // Reports POOR_NETWORK once more than 2 pings go unanswered. For example, pings at 0, 5 and 10
    // s with no pong make missedPings 3.
    int threshold = 2;
    if (missedPings > threshold){
      newState = EyeSightApiService.ConnectionState.POOR_NETWORK;
    }
    service.state.set(newState);
  }

  /**
   * Schedule alarm based pings every ten minutes while the connection is ready.
   */
  public void schedulePings() {
    // Cancelling first means repeated calls leave at most one pending alarm. It also creates
    // pendingIntent, which is null until then.
    cancelAlarm();
    if (connection.connectionState.get().equals(WebSocketConnection.ConnectionState.READY_FOR_CALL)) {
      AlarmManager alarms = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // setAndAllowWhileIdle is one-shot and can fire in Doze. This pings now, and the alarm
        // fires once 600000 ms (10 min) later.
        sendPing();
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 600000, pendingIntent);
      } else {
        // Before API 23 this repeats: first at once, then every 10 minutes.
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 600000, pendingIntent);
      }
    }else{
      FileLogger.info("[PING]", "Just cancel pings, we aren't connected as of now");
    }
  }

  /**
   * Cancel any pending ping alarm and prepare a fresh pending intent.
   */
  public void cancelAlarm(){
    if (pendingIntent != null) {
      AlarmManager am = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
      pendingIntent.cancel();
      am.cancel(pendingIntent);
    }
    // The cancel() above keeps getBroadcast from handing back the cancelled matching intent. A
    // fresh one is created instead.
    pendingIntent = PendingIntent.getBroadcast(service, 0, pingIntent, 0);
  }

  /**
   Called when an event fires.  We can choose to ignore the event or respond accordingly.
   */
  @Override
  public synchronized void onEvent(WebSocketTypes.EventType type, Object event) {
    switch (type) {
      case CONNECT:
        // The count starts again with each connection.
        missedPings = 0;
        // Registered on each connect and removed again on CLOSE.
        ActivityTracker.instance.addListener(this);
        boolean foreground = ActivityTracker.instance.isForeground();
        if (foreground) {
          // Null activity: ForegroundListener implementations must tolerate it.
          onEnterForeground(null);
        } else {
          // Schedules the alarm pings; in the foreground the 5 s loop pings instead.
          onEnterBackground(null);
        }
        break;
      case PONG:
        lastPongTime = System.currentTimeMillis();
        missedPings = 0;
        updateConnectionState();
        FileLogger.info("[PING]", "RECV PONG");
        break;
      case CLOSE:
        ActivityTracker.instance.removeListener(this);
        stopPinging();
        break;
      default:
        break;
    }
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
  }

  /**
   * When the user is in the foreground run() will fire every five seconds.  This is part of the interactivity.
   */
  @Override
  public synchronized void run() {
    FileLogger.verbose("[PING]", "Foreground pinger");
    sendPing();
    // Reposting itself keeps the 5 s loop alive until background or stop clears foregroundPinging.
    if (foregroundPinging) {
      handler.postDelayed(this, 5000);
    }
  }
}
