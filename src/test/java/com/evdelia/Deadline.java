/*
 * Checks the condition about every 20 ms for ten seconds, idling the main looper before each check
 * so posted callbacks have run; an interrupt or the timeout ends the test as a failure.
 */
package com.evdelia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits, up to a deadline, for what the components' own threads do, running the main looper meanwhile. */
public final class Deadline {
  private Deadline() {}

  public static void await(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 10_000;
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    fail("not within the deadline");
  }
}
