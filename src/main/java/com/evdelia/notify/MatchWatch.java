package com.evdelia.notify;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * A foreground service that watches a ranked search while the game is in
 * the background, and posts a notification when a match is offered.
 *
 * <p>It polls the matchmaking state, as often as the server asks. The
 * pause between checks is counted from the end of the last one. While
 * the game is on screen the poller only waits.
 */
public final class MatchWatch extends Service {

  /** The channel of the ongoing search notification. */
  public static final String SEARCH_CHANNEL = "ranked_search";
  /** The channel an offer is posted on. */
  public static final String OFFERS_CHANNEL = "match_found";

  /**
   * How long one acquisition of the wake lock lasts. It is acquired
   * again on every poll, so a lock that is never let go ends on its own.
   */
  private static final long AWAKE_MS = 10L * 60L * 1000L;
  /** The pause before the server has said how long to wait. */
  private static final long FIRST_PAUSE_MS = 1000L;
  /** The shortest pause the server may ask for. */
  private static final long LEAST_PAUSE_MS = 250L;

  /**
   * Separate IDs, so cancelling the offer never takes down the search notification.
   */
  private static final int SEARCH_ID = 4501;
  private static final int OFFER_ID = 4502;

  /** Read for the matchmaking state. */
  private static final String STATE_PATH = "/v1/matchmaking/state";
  /** Leaving the queue: DELETE. */
  private static final String LEAVE_PATH = "/v1/matchmaking/ranked";

  private static final int TIMEOUT_MS = 10_000;
  private static final String TAG = "BadlandsNotify";

  /**
   * What the watch needs to poll and to notify, copied out at start.
   */
  private static final class Watch {
    final String baseUrl;
    final String bearer;
    final String searchingTitle;
    final String offerTitle;
    final String offerBody;

    Watch(String baseUrl,
        String bearer,
        String searchingTitle,
        String offerTitle,
        String offerBody) {
      this.baseUrl = trimmed(baseUrl);
      this.bearer = bearer;
      this.searchingTitle = searchingTitle;
      this.offerTitle = offerTitle;
      this.offerBody = offerBody;
    }

    private static String trimmed(String url) {
      String out = url == null ? "" : url;
      // Every trailing slash is removed, so that a path beginning with "/" is not doubled. For
      // example, "host/api//" becomes "host/api". A null URL becomes "".
      while (out.endsWith("/")) {
        out = out.substring(0, out.length() - 1);
      }
      return out;
    }

    @Override
    public String toString() {
      // Fixed text, so printing a Watch never shows its bearer.
      return "a ranked search's watch";
    }
  }

  private static final Object LOCK = new Object();
  private static Watch watch;
  private static boolean behind;
  private static int polling;
  /** The running service, which is what {@link #stop} reaches for. */
  private static MatchWatch running;

  private static PowerManager.WakeLock awake;
  private static Context context;

  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private final AtomicBoolean left = new AtomicBoolean(false);

  private Poller poller;
  private int lastStartId;

  /**
   * Start watching a ranked search.
   *
   * <p>Titles, bodies and channel names are supplied by the caller, not
   * chosen here.
   */
  public static void start(
      Activity activity,
      String baseUrl,
      String bearer,
      String searchingTitle,
      String offerTitle,
      String offerBody,
      String offerChannelName,
      String searchChannelName) {
    try {
      Context app = activity.getApplicationContext();
      synchronized (LOCK) {
        context = app;
        watch = new Watch(
            baseUrl, bearer, searchingTitle, offerTitle, offerBody);
        // On screen until told otherwise.
        behind = false;
        settleAwakeLocked();
      }
      // The channels are made before the service starts, so the search notification has a channel
      // to be posted on.
      channels(app, offerChannelName, searchChannelName);
      app.startForegroundService(
          new Intent(app, MatchWatch.class));
    } catch (Exception error) {
      // Only the exception's class name is logged.
      Log.w(TAG, "the ranked search's watch was not started: "
          + error.getClass().getSimpleName());
    }
  }

  /**
   * Tells whether the game is in the background. The poller only asks
   * while it is.
   */
  public static void background(boolean value) {
    Context app;
    synchronized (LOCK) {
      behind = value;
      app = context;
      settleAwakeLocked();
      // Wakes a poller waiting for the change.
      LOCK.notifyAll();
    }
    if (!value && app != null) {
      // The player is back, so the offer's notification is not needed.
      cancelOffer(app);
    }
  }

  /**
   * The offer is over, and whatever was posted about it is taken down.
   */
  public static void offerEnded() {
    Context app;
    synchronized (LOCK) {
      app = context;
    }
    if (app != null) {
      cancelOffer(app);
    }
  }

  /**
   * Ends the watch and stops the service.
   */
  public static void stop() {
    synchronized (LOCK) {
      watch = null;
      settleAwakeLocked();
      LOCK.notifyAll();
    }
    // The service is finished on the main thread.
    MAIN.post(new Runnable() {
      @Override
      public void run() {
        MatchWatch down = running;
        if (down != null) {
          down.finish(false);
        }
      }
    });
  }

  // The service.

  @Override
  public void onCreate() {
    super.onCreate();
    running = this;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    lastStartId = startId;

    Watch next;
    synchronized (LOCK) {
      next = watch;
    }
    // Go to the foreground before anything else.
    try {
      Notification searching =
          searching(next == null ? null : next.searchingTitle);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // Android 14 and later want a foreground service type.
        startForeground(SEARCH_ID, searching,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      } else {
        startForeground(SEARCH_ID, searching);
      }
    } catch (Exception error) {
      Log.w(TAG, "the ranked search's watch could not go to the "
          + "foreground: " + error.getClass().getSimpleName());
      stopSelf(startId);
      return START_NOT_STICKY;
    }

    if (next == null) {
      // No search to watch: take the notification down again.
      finish(false);
      return START_NOT_STICKY;
    }

    Poller running = poller;
    // Identity again. A repeated start command for the same watch keeps the running poller, while
    // any call to start replaces it.
    if (running == null || running.watching != next) {
      if (running != null) {
        // A new watch replaces the old poller.
        running.end();
      }
      // Cleared so that swiping the game away can still leave the queue once for the new watch.
      left.set(false);
      poller = new Poller(next);
      poller.start();
    }
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Not bound.
    return null;
  }

  /**
   * The game was swiped away from the recent tasks: the ranked queue is
   * left and the service stops.
   */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    Watch current;
    synchronized (LOCK) {
      // Captured before the field is cleared, so the leave request still has the base URL and
      // bearer.
      current = watch;
      watch = null;
      settleAwakeLocked();
      LOCK.notifyAll();
    }
    // The DELETE is sent at most once for each watch. Without a watch, or once it has been sent,
    // the service only finishes.
    if (current == null || !left.compareAndSet(false, true)) {
      finish(true);
      super.onTaskRemoved(rootIntent);
      return;
    }
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          int code = request(current, "DELETE", LEAVE_PATH);
          Log.i(TAG, "the ranked queue was left as the game "
              + "was swiped away (" + code + ")");
        } catch (Exception error) {
          Log.w(TAG, "the ranked queue was not left as the game was "
              + "swiped away: " + error.getClass().getSimpleName());
        }
        // Finished on the main thread.
        MAIN.post(new Runnable() {
          @Override
          public void run() {
            finish(true);
          }
        });
      }
    }, "BadlandsNotify leave").start();
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    Poller running = poller;
    if (running != null) {
      running.end();
      poller = null;
    }
    synchronized (LOCK) {
      letGoLocked();
    }
    cancelOffer(this);
    // Cleared only if this instance is still the one recorded, so a newer service created
    // meanwhile stays reachable by stop.
    if (this == MatchWatch.running) {
      MatchWatch.running = null;
    }
    super.onDestroy();
  }

  private void finish(boolean stopped) {
    Poller done = poller;
    if (done != null) {
      done.end();
      poller = null;
    }
    cancelOffer(this);
    try {
      stopForeground(STOP_FOREGROUND_REMOVE);
    } catch (Exception error) {
      Log.w(TAG, "the ranked search's notification was not taken "
          + "down: " + error.getClass().getSimpleName());
    }
    if (stopped) {
      stopSelf();
    } else {
      // Stops only if no newer start came in.
      stopSelfResult(lastStartId);
    }
  }

  /**
   * Finishes on the main thread, unless a newer poller has taken this
   * one's place.
   */
  private void finishFromPoll(final Poller from) {
    MAIN.post(new Runnable() {
      @Override
      public void run() {
        // A poll that ended after a newer poller took its place changes nothing. The watch is
        // cleared only if it is still the one this poller had.
        if (poller == from) {
          synchronized (LOCK) {
            if (watch == from.watching) {
              watch = null;
            }
            settleAwakeLocked();
          }
          finish(true);
        }
      }
    });
  }

  /**
   * Holds the wake lock while a search is watched in the background by a
   * running poller, and lets it go otherwise.
   */
  private static void settleAwakeLocked() {
    // The lock is held only while all four hold: a watch, the game in the background, a context to
    // reach the power service, and at least one poller running. If any of them is missing, the
    // lock is let go.
    if (watch == null || !behind || context == null || polling == 0) {
      letGoLocked();
      return;
    }
    try {
      if (awake == null) {
        PowerManager power =
            (PowerManager) context.getSystemService(POWER_SERVICE);
        if (power == null) {
          return;
        }
        awake = power.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "BadlandsNotify:rankedSearch");
        // Not reference counted, so the acquire repeated on every poll does not stack up, and one
        // release always lets go.
        awake.setReferenceCounted(false);
      }
      // Bounded, so a lock that is never let go ends on its own.
      awake.acquire(AWAKE_MS);
    } catch (Exception error) {
      Log.w(TAG, "the ranked search's watch could not keep the device "
          + "awake: " + error.getClass().getSimpleName());
    }
  }

  /**
   * Lets the device sleep.
   */
  private static void letGoLocked() {
    try {
      if (awake != null && awake.isHeld()) {
        awake.release();
      }
    } catch (Exception error) {
      Log.w(TAG, "the ranked search's watch could not let the device "
          + "sleep: " + error.getClass().getSimpleName());
    }
  }

  // The notifications.

  private void postOffer(Watch to, long acceptWithinMs) {
    try {
      Notification.Builder offer = new Notification.Builder(this,
          OFFERS_CHANNEL)
          .setSmallIcon(R.drawable.badlands_notify)
          .setContentTitle(to.offerTitle)
          .setContentText(to.offerBody)
          .setCategory(Notification.CATEGORY_EVENT)
          .setAutoCancel(true)
          .setContentIntent(opening(this));
      // Goes away once the offer can no longer be accepted.
      if (acceptWithinMs > 0) {
        offer.setTimeoutAfter(acceptWithinMs);
      }
      NotificationManager manager =
          (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (manager != null) {
        manager.notify(OFFER_ID, offer.build());
      }
    } catch (Exception error) {
      Log.w(TAG, "the match offer's notification was not posted: "
          + error.getClass().getSimpleName());
    }
  }

  /**
   * The ongoing notification of the search.
   */
  private Notification searching(String title) {
    return new Notification.Builder(this,
        SEARCH_CHANNEL)
        .setSmallIcon(R.drawable.badlands_notify)
        .setContentTitle(title == null ? "" : title)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setOngoing(true)
        .setContentIntent(opening(this))
        .build();
  }

  private static PendingIntent opening(Context context) {
    Intent intent = context.getPackageManager()
        .getLaunchIntentForPackage(context.getPackageName());
    // With no launch intent, the notifications are posted with no tap action.
    if (intent == null) {
      return null;
    }
    // REORDER_TO_FRONT: a running game is brought forward rather than
    // started over.
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        | Intent.FLAG_ACTIVITY_NEW_TASK);
    // Request code 0 with FLAG_UPDATE_CURRENT, so the search and offer notifications share one
    // PendingIntent.
    return PendingIntent.getActivity(
        context, 0, intent,
        PendingIntent.FLAG_UPDATE_CURRENT
            | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * The two channels.
   *
   * <p>Names are supplied by the caller so they can be localized. IDs
   * are chosen here.
   */
  private static void channels(Context context,
      String offers, String searching) {
    NotificationManager manager =
        (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    if (manager == null) {
      return;
    }
    // HIGH importance, so a found match alerts.
    manager.createNotificationChannel(new NotificationChannel(
        OFFERS_CHANNEL, offers, NotificationManager.IMPORTANCE_HIGH));
    // LOW and without a badge, for the search itself.
    NotificationChannel quiet = new NotificationChannel(
        SEARCH_CHANNEL, searching, NotificationManager.IMPORTANCE_LOW);
    quiet.setShowBadge(false);
    manager.createNotificationChannel(quiet);
  }

  private static void cancelOffer(Context context) {
    try {
      NotificationManager manager =
          (NotificationManager) context
              .getSystemService(NOTIFICATION_SERVICE);
      if (manager != null) {
        manager.cancel(OFFER_ID);
      }
    } catch (Exception error) {
      Log.w(TAG, "the match offer's notification was not taken "
          + "down: " + error.getClass().getSimpleName());
    }
  }

  // HTTP — no library.

  private static HttpURLConnection open(
      Watch watch, String method, String path) throws Exception {
    URL url = new URL(watch.baseUrl + path);
    HttpURLConnection connection =
        (HttpURLConnection) url.openConnection();
    connection.setRequestMethod(method);
    connection.setConnectTimeout(TIMEOUT_MS);
    connection.setReadTimeout(TIMEOUT_MS);
    connection.setUseCaches(false);
    connection.setRequestProperty("Authorization",
        "Bearer " + watch.bearer);
    connection.setRequestProperty("Accept", "application/json");
    return connection;
  }

  /** Response code, for something whose text is never wanted. */
  private static int request(
      Watch watch, String method, String path) throws Exception {
    HttpURLConnection connection = open(watch, method, path);
    try {
      // The body is never read. The connection is closed in every case.
      return connection.getResponseCode();
    } finally {
      connection.disconnect();
    }
  }

  private static String read(InputStream stream) throws Exception {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int length;
      while ((length = stream.read(buffer)) != -1) {
        out.write(buffer, 0, length);
      }
      // Decoded as UTF-8. The stream is closed even when a read fails.
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    } finally {
      stream.close();
    }
  }

  /**
   * Polls the matchmaking state while the game is in the background.
   */
  private final class Poller extends Thread {
    final Watch watching;

    /** The pause between polls, as the server last asked for. */
    private long pause = FIRST_PAUSE_MS;
    /** Whether a post is up, and for which opponent. */
    private boolean offerUp;
    private String offerOpponent;
    private boolean ended;

    Poller(Watch watching) {
      super("BadlandsNotify poll");
      this.watching = watching;
      setDaemon(true);
    }

    /**
     * Stops polling.
     */
    void end() {
      synchronized (LOCK) {
        ended = true;
        LOCK.notifyAll();
      }
    }

    private boolean live() {
      // Compares by identity. A later start makes a new Watch, so this poller stops even when the
      // new values are the same. This is read only while LOCK is held.
      return !ended && watch == watching;
    }

    @Override
    public void run() {
      synchronized (LOCK) {
        // Counted before the first wait, so that settleAwakeLocked called from this loop can hold
        // the lock. The finally block below takes the count back down on every way out.
        polling++;
      }
      try {
        while (true) {
          synchronized (LOCK) {
            // Waits while the game is on screen.
            while (live() && !behind) {
              LOCK.wait();
            }
            if (!live()) {
              return;
            }
            settleAwakeLocked();
          }

          if (!pollOnce()) {
            // The session has ended or the queue is idle.
            finishFromPoll(this);
            return;
          }

          synchronized (LOCK) {
            // The pause is counted from the end of this poll, not from its start. The loop works
            // out the time left after each wake, because notifyAll and spurious wakeups can end a
            // wait early.
            long until = System.currentTimeMillis() + pause;
            // The whole pause, unless the game comes back or the watch
            // ends.
            while (live() && behind) {
              long remaining = until - System.currentTimeMillis();
              if (remaining <= 0) {
                break;
              }
              LOCK.wait(remaining);
            }
          }
        }
      } catch (InterruptedException interrupted) {
        // The interrupted status is kept for the thread. The finally block still takes the poller
        // count back down.
        Thread.currentThread().interrupt();
      } finally {
        synchronized (LOCK) {
          polling--;
          settleAwakeLocked();
        }
      }
    }

    /**
     * Reads the matchmaking state once.
     *
     * <p>Returns whether to keep polling: {@code false} only when the
     * session has ended or the queue is idle.
     */
    private boolean pollOnce() {
      HttpURLConnection connection = null;
      try {
        connection = open(watching, "GET", STATE_PATH);
        int code = connection.getResponseCode();

        // Only a 401 stops the watch. Other codes and any exception keep polling at the current
        // pause.
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
          Log.i(TAG, "the session has ended; the ranked search's "
              + "watch stops");
          return false;
        }
        if (code != HttpURLConnection.HTTP_OK) {
          // Asked again on the next poll.
          Log.w(TAG, "the matchmaking state was not read (" +
              code + ")");
          return true;
        }

        JSONObject state = new JSONObject(
            MatchWatch.read(connection.getInputStream()));

        // Defaults to the current pause, and never below
        // LEAST_PAUSE_MS.
        pause = Math.max(LEAST_PAUSE_MS,
            state.optLong("pollAfterMs", pause));

        String stateName = state.optString("state", "");
        if ("Offered".equals(stateName)) {
          String opponent = state.optString("opponent", "");
          // The same opponent seen on later polls does not post again. A different opponent posts
          // again under OFFER_ID, which replaces the earlier post. Two offers with no opponent
          // both read as "" and count as the same one.
          boolean already = offerUp && opponent.equals(offerOpponent);
          if (!already) {
            offerUp = true;
            offerOpponent = opponent;
            postOffer(watching,
                state.optLong("acceptWithinMs", 0));
          }
          return true;
        }

        // Any state other than Offered takes down a post this poller put up.
        if (offerUp) {
          // The offer is over.
          offerUp = false;
          offerOpponent = null;
          cancelOffer(MatchWatch.this);
        }
        // The search is over once the queue is idle.
        return !"Idle".equals(stateName);
      } catch (Exception error) {
        // Asked again on the next poll.
        Log.w(TAG, "the matchmaking state was not read: "
            + error.getClass().getSimpleName());
        return true;
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    }
  }
}
