/*
 * Decides how a parceled PushMessage is delivered, based on activity lifecycle state. The state
 * comes from a static tracker registered on the Application. With no activity resumed, a system
 * notification is shown that opens HomeActivity. With HomeActivity in front, the message is posted
 * to an Otto bus on the main thread. With another activity in front, it is saved to preferences.
 * registerLifeCycleMonitor must run before the counts mean anything.
 */
package com.lanravo.push;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.squareup.otto.Bus;
import com.lanravo.activity.HomeActivity;
import com.lanravo.util.LanravoPreferences;
import timber.log.Timber;

import java.util.concurrent.atomic.AtomicInteger;

public class PushRoutingService extends IntentService {
  /**
   * Counts resumed activities across the app; zero means no Lanravo activity is in the foreground.
   */
  private static class ResumeTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * The lock guards resumedCount only. homeResumed is read and written without it.
     */
    private static final Object     lock    = new Object();
    private static int              resumedCount = 0;
    private static boolean          homeResumed;

    int getResumedCount() {
      synchronized (lock) {
        return resumedCount;
      }
    }

    boolean isHomeResumed() {
      return homeResumed;
    }

    @Override
    public void onActivityCreated(Activity act, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity act) {
    }

    @Override
    public void onActivityPaused(Activity act) {
      Timber.d("Paused: %s", act.getClass().getSimpleName());
      synchronized (lock) {
        // The count is clamped at 0, so a pause without a matching resume, such as for an activity
        // resumed before registration, cannot drive it negative.
        resumedCount--;
        if (resumedCount < 0) {
          resumedCount = 0;
        }
      }
    }

    @Override
    public void onActivityResumed(Activity act) {
      Timber.d("Resumed: %s", act.getClass().getSimpleName());
      synchronized (lock) {
        resumedCount++;
      }
      // Reflects only the most recently resumed activity, and it is not reset on pause.
      homeResumed = act instanceof HomeActivity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity act, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity act) {
    }

    @Override
    public void onActivityStopped(Activity act) {
    }
  }

  public static final ResumeTracker     LIFECYCLE_MONITOR = new ResumeTracker();
  /**
   * Incremented for each notification, so each PendingIntent gets its own request code. With
   * FLAG_UPDATE_CURRENT, reusing a code would overwrite the extras of an earlier notification.
   */
  public static int                     UNIQUE_REQUEST_CODE = 0;
  public static final String            EXTRA_PUSH_MSG    = "pushMessage";
  /**
   * Gives each notification its own id, so new ones are added beside older ones instead of
   * replacing them.
   */
  private static final AtomicInteger    IDS               = new AtomicInteger(0);

  public static final Bus PUSH_MESSAGE_BUS  = new Bus();

  /**
   * Unregistering first means repeated calls leave a single registration. Otherwise each resume
   * would be counted more than once.
   */
  public static void registerLifeCycleMonitor(Context ctx) {
    try {
      ((Application) ctx.getApplicationContext()).unregisterActivityLifecycleCallbacks(LIFECYCLE_MONITOR);
    } catch (Exception e) {
      Timber.e(e, "Failed to unregister lifecycle callbacks!");
    }

    try {
      ((Application) ctx.getApplicationContext()).registerActivityLifecycleCallbacks(LIFECYCLE_MONITOR);
    } catch (Exception e) {
      Timber.e(e, "Failed to register lifecycle callbacks!");
    }
  }
  private LanravoPreferences mPrefs;

  public PushRoutingService() {
    super(PushRoutingService.class.getSimpleName());
  }

  private void systemNotification(PushMessage push) {
    NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(this)
        .setContentTitle(push.title)
        .setContentText(push.message)
        .setLargeIcon(BitmapFactory.decodeResource(getResources(), push.icon))
        .setSmallIcon(push.smallIcon)
        .setAutoCancel(true);

    Timber.d("Icon: %s", push.icon);
    Timber.d("Small Icon: %s", push.smallIcon);
    Timber.d("Title: %s", push.title);
    Timber.d("Text: %s", push.message);

    Intent routingIntent = new Intent(this, HomeActivity.class);
    // The message is attached only when it has a navigation target for HomeActivity to act on.
    if (push.navigation != null) {
      routingIntent.putExtra(EXTRA_PUSH_MSG, push);
    }
    routingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The intent is built from the push's own title, text and icons, and tapping it cancels the
    // notification because of setAutoCancel.
    PendingIntent contentIntent = PendingIntent.getActivity(this, UNIQUE_REQUEST_CODE, routingIntent,
        PendingIntent.FLAG_UPDATE_CURRENT);
    UNIQUE_REQUEST_CODE++;

    notBuilder.setContentIntent(contentIntent);

    NotificationManagerCompat.from(this).notify(IDS.getAndIncrement(), notBuilder.build());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    mPrefs = LanravoPreferences.instance(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final PushMessage push = (PushMessage) intent.getParcelableExtra(EXTRA_PUSH_MSG);

    // A zero count means no tracked activity is resumed, so the user can only be reached through a
    // system notification.
    if (LIFECYCLE_MONITOR.getResumedCount() == 0) {
      systemNotification(push);
    } else if (LIFECYCLE_MONITOR.isHomeResumed() && push != null) {
      // Bus() enforces main-thread posting by default, so the post is moved off the worker thread
      // to the main looper.
      Handler postHandler = new Handler(Looper.getMainLooper());
      Runnable postRunnable = new Runnable() {

        @Override
        public void run() {
          PUSH_MESSAGE_BUS.post(push);
        }
      };
      postHandler.post(postRunnable);
    } else if (push != null) {
      // Another activity is in front, so the message is stored in preferences for later retrieval.
      mPrefs.savePushMessage(push);
    }
  }

}
