package com.fenvovan.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int launch_bg = 2131099722;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_stat_notify = 2131230839;
    public static int launch_background = 2131230840;
    public static int splash_icon = 2131230856;
    public static int splash_lockup = 2131230857;
    public static int splash_slogan = 2131230858;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
    public static int ic_launcher_background = 2131623937;
    public static int ic_launcher_foreground = 2131623938;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 2131820710;
    public static int NormalTheme = 2131820711;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131951616;
    public static int provider_paths = 2131951620;
  }
}
