/*
 * The start: a short example that plays the game's part, which an engine's app does outside this
 * project. It runs under Robolectric, standing in for Android, against the stand-in matchmaking
 * server in stubs/. It prints what each call gives back and asserts nothing; it is not a test.
 */
package com.evdelia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.evdelia.Deadline;
import com.evdelia.installer.ApkInstaller;
import com.evdelia.notify.MatchWatch;
import com.evdelia.notify.Posted;
import com.evdelia.share.ImageShare;
import com.evdelia.stub.MatchmakingServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameStart {

  @Test
  public void play() throws Exception {
    // setup() takes the activity through create, start and resume, so the calls below start
    // activities from a resumed activity.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    // Share and copy a deck picture that the game draws.
    Bitmap deck = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
    // Color.rgb packs the three channels with full alpha into one int, and eraseColor gives every
    // pixel of the 64 by 32 bitmap that value.
    deck.eraseColor(Color.rgb(180, 90, 30));
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // PNG is lossless, so Android ignores the quality of 100 here.
    deck.compress(Bitmap.CompressFormat.PNG, 100, png);
    // share takes raw bytes and a file name and returns whether it went ahead; ImageShareTest
    // expects false for an empty array or for a name holding a slash.
    System.out.println("share: " + ImageShare.share(activity, png.toByteArray(), "deck.png"));
    // getNextStartedActivity removes the oldest intent from Robolectric's record of started
    // activities, so each started intent can be read only once.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    // The chooser holds the ACTION_SEND intent under EXTRA_INTENT, and that intent holds the
    // content URI under EXTRA_STREAM; the typed getParcelableExtra overload these calls use needs
    // API 33.
    System.out.println("  chooser around: "
        + chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM));
    // copy gets the same bytes and name; ImageShareTest expects a URI clip of type image/png on
    // the clipboard, and no activity started.
    System.out.println("copy: " + ImageShare.copy(activity, png.toByteArray(), "deck.png"));
    System.out.println("  clipboard: " + ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
        .getPrimaryClip().getItemAt(0).getUri());

    // Watch a ranked search while the game is in the background.
    try (MatchmakingServer server = new MatchmakingServer("player-token", 250)) {
      // After the server's address and the bearer it accepts come the search notification's title,
      // the offer's title and text, then the offers and search channel names, in that order, as
      // MatchWatchTest checks them; a bearer other than the server's makes it answer 401.
      MatchWatch.start(activity, server.baseUrl(), "player-token", "Searching for a ranked match",
          "Match found", "Tap to accept", "Match offers", "Ranked search");
      // Android creates the service from the intent that start() handed it.
      MatchWatch service = Robolectric.buildService(MatchWatch.class,
          shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
      // This prints the title of the notification that the service last put in the foreground;
      // MatchWatchTest expects the search notification to carry start()'s first text.
      System.out.println("match watch: " + shadowOf(service).getLastForegroundNotification()
          .extras.getString(Notification.EXTRA_TITLE));
      // MatchWatchTest shows no polls until background(true), and offers taken down again on
      // background(false).
      MatchWatch.background(true);
      // The server's state becomes Offered, with this opponent and 10,000 ms to accept, and the
      // next poll reads it.
      server.offer("a rival", 10_000);
      NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
      // The server asks for a poll every 250 ms, so the offer should appear within a few polls;
      // await keeps the main looper running meanwhile and fails after ten seconds.
      Deadline.await(() -> Posted.on(manager, MatchWatch.OFFERS_CHANNEL) != null);
      // await keeps no result, so the notification is looked up again.
      Notification offer = Posted.on(manager, MatchWatch.OFFERS_CHANNEL);
      System.out.println("  offer: "
          + offer.extras.getString(Notification.EXTRA_TITLE) + " / " + offer.extras.getString(Notification.EXTRA_TEXT));
      // MatchWatchTest expects stop() to make the service stop itself and take every notification
      // down.
      MatchWatch.stop();
      // This runs any main-looper work still pending after stop(), as MatchWatchTest does before
      // it counts notifications.
      shadowOf(Looper.getMainLooper()).idle();
      System.out.println("  after stop, notifications up: " + shadowOf(manager).getAllNotifications().size());
    }

    // Install an update that the game downloaded; the player has allowed installs before.
    File apk = new File(activity.getCacheDir(), "update.apk");
    // The file only has to exist at the path; ApkInstallerTest expects a path with no file to end
    // in a failed status.
    Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
    // With this set to true, install goes straight to a session; with false, ApkInstallerTest
    // expects PERMISSION and the unknown-sources settings screen.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    System.out.println("install: " + ApkInstaller.install(activity, apk.getPath()));
    // status() is read at once, while the commit runs on another thread, so it may still be the
    // installing value or already a failed one.
    System.out.println("  status: " + ApkInstaller.status());
  }
}
