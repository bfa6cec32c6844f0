package com.david.taskscience;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131230894;

    public static int ic_taskscience_notification = 2131230906;

    public static int rn_edit_text_material = 2131230984;

    public static int splashscreen_logo = 2131230985;

    public static int assets_taskscienceicon = 2131230842;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;

    public static int ic_launcher_round = 2131623938;
  }

  public static final class color {
    private color() {}

    public static int activityBackground = 2131099675;

    public static int colorPrimary = 2131099699;

    public static int iconBackground = 2131099759;

    public static int splashscreen_background = 2131100601;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131361862;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820575;

    public static int react_native_dev_server_ip = 2131820791;

    public static int expo_system_ui_user_interface_style = 2131820653;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131886093;

    public static int TaskScienceAlarmTheme = 2131886531;

    public static int Theme_App_SplashScreen = 2131886683;
  }

  public static final class xml {
    private xml() {}

    public static int taskscience_update_paths = 2132017159;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 2131755008;
  }
}
