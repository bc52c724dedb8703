package com.example.crowdsolver;

public final class R {
  private R() {
  }

  public static final class color {
    public static int black = 0x7f050021;

    public static int purple_200 = 0x7f0503c4;

    public static int purple_500 = 0x7f0503c5;

    public static int purple_700 = 0x7f0503c6;

    public static int splash_background = 0x7f0503cd;

    public static int splash_icon_background = 0x7f0503ce;

    public static int teal_200 = 0x7f0503d5;

    public static int teal_700 = 0x7f0503d6;

    public static int white = 0x7f0503db;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f0700c1;

    public static int ic_launcher_foreground = 0x7f0700c2;

    public static int lgo = 0x7f0700d0;

    public static int splash_icon = 0x7f070123;

    public static int splash_screen_background = 0x7f070124;

    private drawable() {
    }
  }

  public static final class font {
    public static int inter_bold = 0x7f080000;

    public static int inter_medium = 0x7f080001;

    public static int inter_regular = 0x7f080002;

    public static int inter_semibold = 0x7f080003;

    private font() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f11001e;

    public static int default_web_client_id = 0x7f11005e;

    public static int gcm_defaultSenderId = 0x7f110069;

    public static int google_api_key = 0x7f11006a;

    public static int google_app_id = 0x7f11006b;

    public static int google_crash_reporting_api_key = 0x7f11006c;

    public static int google_storage_bucket = 0x7f11006d;

    public static int project_id = 0x7f11011f;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_CrowdSolver = 0x7f120284;

    public static int Theme_CrowdSolver_Splash = 0x7f120285;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 0x7f140000;

    public static int data_extraction_rules = 0x7f140001;

    private xml() {
    }
  }
}
