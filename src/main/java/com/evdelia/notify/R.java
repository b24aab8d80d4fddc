package com.evdelia.notify;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int badlands_notify = 2131165263;
  }
}
