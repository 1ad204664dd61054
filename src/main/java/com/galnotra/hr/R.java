package com.galnotra.hr;

public final class R {
  private R() {}

  public static final class color {
    public static int bg = 0x7f020002;
    public static int icon_bg = 0x7f020010;
    public static int rose = 0x7f020013;

    private color() {}
  }

  public static final class drawable {
    public static int ic_heart_fg = 0x7f04001b;
    public static int ic_heart_mono = 0x7f04001c;
    public static int ic_stat_heart = 0x7f04001d;

    private drawable() {}
  }

  public static final class id {
    public static int scroll = 0x7f050040;

    private id() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    private mipmap() {}
  }

  public static final class style {
    public static int Cardio = 0x7f0a0000;
    public static int CardioDialog = 0x7f0a0001;

    private style() {}
  }
}
