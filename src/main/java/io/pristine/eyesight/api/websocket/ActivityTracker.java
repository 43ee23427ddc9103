package io.pristine.eyesight.api.websocket;

import android.app.Activity;
import android.app.Application;
import android.databinding.ObservableArrayList;
import android.os.Bundle;

import com.android.debug.hv.ViewServer;

import io.pristine.eyesight.api.logging.FileLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens for application activity.  If the user is between onStart() and onStop(), it's able to interact with activities.
 * If there are not activities in between onStart() and onStop(), then there is no interaction with the application.
 * As such, this is considered an indicator that the app is in the background (or closed).
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
  /**
   * Shared instance. ForegroundPinger registers with and reads only this one, so this must be the
   * instance receiving lifecycle callbacks for isForeground() to be meaningful.
   */
  public static ActivityTracker instance = new ActivityTracker();
  private final String tag ="[ AM ]";

  public ActivityTracker(){

  }

  /**
   * Each list is added to in one callback and removed from in its pair. A start without a matching
   * stop keeps the app reported as foreground. Changes notify any callbacks registered on these
   * observable lists.
   */
  private ObservableArrayList<Activity> createdActivities = new ObservableArrayList<>(); //activities between onCreate() and onDestroy()
  private ObservableArrayList<Activity> startedActivities = new ObservableArrayList<>(); //used to determine foreground/background
  private ObservableArrayList<Activity> resumedActivities = new ObservableArrayList<>(); //activities the user is able to interact with
  private List<ForegroundListener> listeners = new CopyOnWriteArrayList<>(); //whoever wants to listen to foreground/background state changes

  /**
   * No duplicate check: a listener added twice is notified twice and needs two removals.
   */
  public void addListener(ForegroundListener listener){
    listeners.add(listener);
  }

  public boolean removeListener(ForegroundListener listener){
    return listeners.remove(listener);
  }


  /**
   The activity has been created and is tracked until it is destroyed.
   */
  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    FileLogger.info(tag, "Created "+activity.getClass().getSimpleName()+" in memory");
    createdActivities.add(activity);
    ViewServer.get(activity).addWindow(activity);
  }

  /**
   The created activity becomes visible to the user.  The first started activity moves the app to the foreground.
   */
  @Override
  public void onActivityStarted(Activity activity) {
    FileLogger.info(tag, "Started " + activity.getClass().getSimpleName()+". Activity visible to user.");
    // Emptiness is read before adding, so only the 0 to 1 transition notifies. Further activities
    // started while one is visible stay silent.
    boolean startsNew = startedActivities.size() == 0;
    startedActivities.add(activity);
    if (startsNew){
      FileLogger.info(tag, "User entered foreground");
      // Listeners run synchronously inside the lifecycle callback and receive the activity that
      // caused the change.
      for (ForegroundListener listener : listeners){
        listener.onEnterForeground(activity);
      }
    }
  }


  /**
   The started activity is now interactive and ready for user to interact with.
   */
  @Override
  public void onActivityResumed(Activity activity) {
    FileLogger.info(tag, "Resumed " + activity.getClass().getSimpleName()+". User is able to interact with activity.");
    resumedActivities.add(activity);
    ViewServer.get(activity).setFocusedWindow(activity);
  }

  /**
   The activity is paused and the user can no longer interact with it.
   */
  @Override
  public void onActivityPaused(Activity activity) {

    FileLogger.info(tag, "Paused  " + activity.getClass().getSimpleName()+". User is NOT able to interact with activity.");
    resumedActivities.remove(activity);
  }

  /**
   The activity is now stopped, and no longer visible by the user.  When no started activity is left the app is in the background.
   */
  @Override
  public void onActivityStopped(Activity activity) {
    FileLogger.info(tag, "Stopped " + activity.getClass().getSimpleName()+". Activity IS NOT visible to user.");
    startedActivities.remove(activity);
    // Read after removing, so only reaching zero notifies. A stop for an activity never added also
    // notifies when the list is already empty.
    boolean isBackground = startedActivities.size() == 0;
    if (isBackground){
      FileLogger.info(tag, "User entered background");
      for (ForegroundListener listener : listeners){
        listener.onEnterBackground(activity);
      }
    }
  }


  /**
   The activity saved its instance state; only logged.
   */
  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    FileLogger.info(tag, "Activity " + activity.getClass().getSimpleName() + " Saved Instance State");
  }

  /**
   * The activity has been destroyed and is no longer tracked.
   */
  @Override
  public void onActivityDestroyed(Activity activity) {
    FileLogger.info(tag, "Destroyed " + activity.getClass().getSimpleName()+" in memory");
    createdActivities.remove(activity);
    ViewServer.get(activity).removeWindow(activity);
  }


  /**
   * Returns the live list, not a copy. Changes made through it alter tracking and isForeground().
   */
  public ObservableArrayList<Activity> getCreatedActivities() {
    return createdActivities;
  }


  public ObservableArrayList<Activity> getStartedActivities() {
    return startedActivities;
  }

  /**
   * True from the first onActivityStarted until the matching last onActivityStopped.
   */
  public boolean isForeground() {
    return startedActivities.size() > 0;
  }

  public interface ForegroundListener{
    /**
     * The activity may be null; ForegroundPinger passes null when a connection opens.
     */
    void onEnterForeground(Activity activity);
    void onEnterBackground(Activity activity);
  }

}
