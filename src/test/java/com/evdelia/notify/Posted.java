/*
 * Scans every notification Robolectric's NotificationManager shadow holds and returns the first
 * whose channel id equals the one asked for.
 */
package com.evdelia.notify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

/** What is up on a notification channel. */
public final class Posted {
  private Posted() {}

  /** The notification up on the channel, or null. */
  public static Notification on(NotificationManager manager, String channel) {
    for (Notification posted : shadowOf(manager).getAllNotifications()) {
      if (channel.equals(posted.getChannelId())) {
        return posted;
      }
    }
    return null;
  }
}
