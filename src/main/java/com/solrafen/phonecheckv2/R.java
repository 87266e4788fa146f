package com.solrafen.phonecheckv2;

/**
 * Wrapper class for the application's resources.
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;
    public static int purple_200 = 0x7f0502da;
    public static int purple_500 = 0x7f0502db;
    public static int purple_700 = 0x7f0502dc;
    public static int teal_200 = 0x7f0502e9;
    public static int teal_700 = 0x7f0502ea;
    public static int white = 0x7f0502ef;
  }

  public static final class drawable {
    private drawable() {}

    public static int back_view = 0x7f07007a;
    public static int front_view = 0x7f070088;
    public static int ic_launcher_background = 0x7f070093;
    public static int ic_launcher_foreground = 0x7f070094;
  }

  public static final class id {
    private id() {}

    public static int btn_no = 0x7f080063;
    public static int btn_speaker_check = 0x7f080064;
    public static int btn_yes = 0x7f080065;
    public static int main = 0x7f080100;
  }

  public static final class layout {
    private layout() {}

    public static int activity_about = 0x7f0b001c;
    public static int activity_accel_check = 0x7f0b001d;
    public static int activity_auto_check = 0x7f0b001e;
    public static int activity_camera_check = 0x7f0b001f;
    public static int activity_check_summary = 0x7f0b0020;
    public static int activity_device_info = 0x7f0b0021;
    public static int activity_dot_check = 0x7f0b0022;
    public static int activity_flashlight_check = 0x7f0b0023;
    public static int activity_gyro_check = 0x7f0b0024;
    public static int activity_key_check = 0x7f0b0025;
    public static int activity_light_check = 0x7f0b0026;
    public static int activity_login = 0x7f0b0027;
    public static int activity_main = 0x7f0b0028;
    public static int activity_mic_check = 0x7f0b0029;
    public static int activity_my_device_admin_receiver = 0x7f0b002a;
    public static int activity_receiver_check = 0x7f0b002b;
    public static int activity_report_data = 0x7f0b002c;
    public static int activity_sim_check = 0x7f0b002d;
    public static int activity_speaker_check = 0x7f0b002e;
    public static int activity_touch_check = 0x7f0b002f;
    public static int activity_vibration_check = 0x7f0b0030;
    public static int activity_wi_fi_check = 0x7f0b0031;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class raw {
    private raw() {}

    public static int test_sound = 0x7f0f0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_Phonecheckv2 = 0x7f110276;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f130000;
    public static int data_extraction_rules = 0x7f130001;
    public static int device_admin_receiver = 0x7f130002;
  }
}
