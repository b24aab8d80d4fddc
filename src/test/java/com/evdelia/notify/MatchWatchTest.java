/*
 * Runs MatchWatch against a local MatchmakingServer that asks for a poll every 250 ms. start()
 * calls MatchWatch.start as the game does, then builds the service from the intent Robolectric
 * recorded. Tests move the game between background and foreground, change the server's state and
 * wait with Deadline.await on the server's counters or on the notifications that Posted finds.
 * tearDown destroys the service, calls stop() and idles the main looper before it closes the
 * server, so each watch ends before its server does.
 */
package com.evdelia.notify;

import static com.evdelia.Deadline.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evdelia.stub.MatchmakingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MatchWatchTest {
  /**
   * The server and start() must use the same bearer, or every request answers 401.
   */
  private static final String BEARER = "player-token";
  /** Long enough for several of the stand-in's pauses to pass. */
  private static final long QUIET_MS = 1000L;

  private MatchmakingServer server;
  private Activity activity;
  private NotificationManager notifications;
  private ServiceController<MatchWatch> controller;
  private MatchWatch service;

  @Before
  public void setUp() throws Exception {
    server = new MatchmakingServer(BEARER, 250);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @After
  public void tearDown() {
    if (controller != null) {
      // controller stays null if a test failed before start().
      controller.destroy();
    }
    // stop() is static, so it runs even when no service was built.
    MatchWatch.stop();
    shadowOf(Looper.getMainLooper()).idle();
    server.close();
  }

  @Test
  public void watchesARankedSearchUntilTheQueueIsIdle() {
    start();
    // Channel names come from start()'s last two strings, "Offers" and "Search".
    assertEquals("Offers", notifications.getNotificationChannel(MatchWatch.OFFERS_CHANNEL).getName());
    assertEquals("Search", notifications.getNotificationChannel(MatchWatch.SEARCH_CHANNEL).getName());
    Notification searching = on(MatchWatch.SEARCH_CHANNEL);
    assertEquals("Searching", searching.extras.getString(Notification.EXTRA_TITLE));
    assertTrue((searching.flags & Notification.FLAG_ONGOING_EVENT) != 0);

    MatchWatch.background(true);
    // The test waits for a first poll, so the offer below is read by a watch that is already
    // polling.
    await(() -> server.polls() > 0);
    server.offer("rival", 10_000);
    await(() -> on(MatchWatch.OFFERS_CHANNEL) != null);
    Notification offer = on(MatchWatch.OFFERS_CHANNEL);
    assertEquals("Match found", offer.extras.getString(Notification.EXTRA_TITLE));
    // The offer's title and text are start()'s second and third strings.
    assertEquals("Accept it now", offer.extras.getString(Notification.EXTRA_TEXT));

    // The server's state becomes Idle; the watch is then expected to stop itself and take all
    // notifications down.
    server.idle();
    await(() -> shadowOf(service).isStoppedBySelf());
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
  }

  @Test
  public void pollsOnlyWhileTheGameIsInTheBackground() throws Exception {
    start();
    // In the foreground, no poll is expected even after four intervals.
    Thread.sleep(QUIET_MS);
    assertEquals(0, server.polls());

    MatchWatch.background(true);
    await(() -> server.polls() > 0);
    MatchWatch.background(false);
    // a poll already on its way may still land
    int asked = server.polls() + 1;
    Thread.sleep(QUIET_MS);
    assertTrue(server.polls() <= asked);
  }

  @Test
  public void takesTheOfferDownWhenThePlayerIsBackOrTheOfferEnds() {
    // The offer is made before start, so the first poll already finds it.
    server.offer("rival", 10_000);
    start();
    MatchWatch.background(true);
    await(() -> on(MatchWatch.OFFERS_CHANNEL) != null);
    MatchWatch.background(false);
    // No await here: background(false) is expected to remove the offer before it returns.
    assertNull(on(MatchWatch.OFFERS_CHANNEL));

    server.offer("another rival", 10_000);
    MatchWatch.background(true);
    await(() -> on(MatchWatch.OFFERS_CHANNEL) != null);
    MatchWatch.offerEnded();
    assertNull(on(MatchWatch.OFFERS_CHANNEL));
    // offerEnded removes only the offer, and the search notification stays.
    assertNotNull(on(MatchWatch.SEARCH_CHANNEL));
  }

  @Test
  public void anEndedSessionEndsTheWatch() {
    start();
    MatchWatch.background(true);
    await(() -> server.polls() > 0);
    // Every later poll answers 401, which is expected to end the watch.
    server.endSession();
    await(() -> shadowOf(service).isStoppedBySelf());
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
  }

  @Test
  public void stopEndsTheWatch() throws Exception {
    start();
    MatchWatch.background(true);
    await(() -> server.polls() > 0);
    MatchWatch.stop();
    shadowOf(Looper.getMainLooper()).idle();
    // The service is expected to stop through stopSelfResult with start id 1, the id that
    // startCommand passed it.
    assertEquals(1, shadowOf(service).getStopSelfResultId());
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    int asked = server.polls() + 1;
    Thread.sleep(QUIET_MS);
    assertTrue(server.polls() <= asked);
  }

  @Test
  public void swipingTheGameAwayLeavesTheQueueOnce() throws Exception {
    start();
    // This stands for the player swiping the game away; one DELETE to the leave path is expected,
    // then the service stops.
    service.onTaskRemoved(null);
    await(() -> shadowOf(service).isStoppedBySelf());
    assertEquals(1, server.leaves());

    // A second removal must not leave the queue again.
    service.onTaskRemoved(null);
    Thread.sleep(QUIET_MS);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, server.leaves());
  }

  /** Starts the watch as the game does, and creates the service from the intent that Android got. */
  private void start() {
    // The trailing slash checks that MatchWatch joins paths without doubling it, since the server
    // matches only the exact paths and answers 404 to anything else.
    MatchWatch.start(activity, server.baseUrl() + "/", BEARER,
        "Searching", "Match found", "Accept it now", "Offers", "Search");
    Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
    // startCommand passes flags 0 and start id 1.
    controller = Robolectric.buildService(MatchWatch.class, intent).create().startCommand(0, 1);
    service = controller.get();
  }

  private Notification on(String channel) {
    return Posted.on(notifications, channel);
  }
}
