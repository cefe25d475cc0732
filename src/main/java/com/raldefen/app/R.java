package com.raldefen.app;

public final class R {
  public static final class drawable {
    public static final int ic_launcher = 0x7f020000;
    public static final int ic_stat = 0x7f020001;
  }
  public static final class attr {}
}
