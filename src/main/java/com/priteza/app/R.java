package com.priteza.app;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int colorPrimary = 2131099702;
    public static int iconBackground = 2131099751;
    public static int splashscreen_background = 2131100593;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int assets_icons_appaccount = 2131230839;
    public static int assets_icons_appdisplay = 2131230840;
    public static int assets_icons_apphome = 2131230841;
    public static int assets_icons_appservices = 2131230842;
    public static int assets_icons_appsettings = 2131230843;
    public static int assets_icons_appsupport = 2131230844;
    public static int assets_icons_back = 2131230845;
    public static int assets_icons_doorunitoffline = 2131230846;
    public static int assets_icons_doorunitonline = 2131230847;
    public static int assets_icons_down = 2131230848;
    public static int assets_icons_logout = 2131230849;
    public static int assets_icons_settingsabout = 2131230850;
    public static int assets_icons_settingscontroller = 2131230851;
    public static int assets_icons_settingsmaintenance = 2131230852;
    public static int assets_icons_settingsquiethours = 2131230853;
    public static int assets_icons_settingsroom = 2131230854;
    public static int assets_icons_settingsstatusmessages = 2131230855;
    public static int assets_icons_settingstheme = 2131230856;
    public static int assets_icons_settingsupdates = 2131230857;
    public static int assets_icons_sound = 2131230858;
    public static int assets_icons_switchcontroller = 2131230859;
    public static int assets_icons_up = 2131230860;
    public static int assets_icons_wifi = 2131230861;
    public static int assets_logo = 2131230862;
    public static int assets_logodarktext = 2131230863;
    public static int assets_services_googlecalendar = 2131230864;
    public static int assets_services_icalendar = 2131230865;
    public static int assets_services_outlookcalendar = 2131230866;
    public static int assets_services_phonecalls = 2131230867;
    public static int assets_services_teams = 2131230868;
    public static int priteza_floating_icon = 2131230870;
    public static int priteza_notification_icon = 2131230871;
    public static int priteza_status_auto = 2131230872;
    public static int priteza_status_available = 2131230873;
    public static int priteza_status_busy = 2131230874;
    public static int priteza_status_focus_black = 2131230875;
    public static int priteza_status_focus_white = 2131230876;
    public static int priteza_status_incall = 2131230877;
    public static int priteza_widget_app_icon = 2131230878;
    public static int priteza_widget_button_available = 2131230879;
    public static int priteza_widget_button_available_active = 2131230880;
    public static int priteza_widget_button_busy = 2131230881;
    public static int priteza_widget_button_busy_active = 2131230882;
    public static int priteza_widget_button_cycle = 2131230883;
    public static int priteza_widget_button_cycle_active = 2131230884;
    public static int priteza_widget_button_floating = 2131230885;
    public static int priteza_widget_button_focus = 2131230886;
    public static int priteza_widget_button_focus_active = 2131230887;
    public static int priteza_widget_button_primary = 2131230888;
    public static int priteza_widget_card_background = 2131230889;
    public static int priteza_widget_card_background_auto = 2131230890;
    public static int priteza_widget_card_background_auto_dark = 2131230891;
    public static int priteza_widget_card_background_available = 2131230892;
    public static int priteza_widget_card_background_available_dark = 2131230893;
    public static int priteza_widget_card_background_busy = 2131230894;
    public static int priteza_widget_card_background_busy_dark = 2131230895;
    public static int priteza_widget_card_background_dark = 2131230896;
    public static int priteza_widget_card_background_focus = 2131230897;
    public static int priteza_widget_card_background_focus_dark = 2131230898;
    public static int priteza_widget_wifi_icon = 2131230899;
    public static int ic_launcher_background = 2131230929;
    public static int rn_edit_text_material = 2131231018;
    public static int splashscreen_logo = 2131231019;
  }

  public static final class id {
    private id() {
    }

    public static int priteza_widget_app_button = 2131296368;
    public static int priteza_widget_available_button = 2131296369;
    public static int priteza_widget_available_icon = 2131296370;
    public static int priteza_widget_available_label = 2131296371;
    public static int priteza_widget_busy_button = 2131296372;
    public static int priteza_widget_busy_icon = 2131296373;
    public static int priteza_widget_busy_label = 2131296374;
    public static int priteza_widget_cycle_button = 2131296375;
    public static int priteza_widget_cycle_icon = 2131296376;
    public static int priteza_widget_cycle_label = 2131296377;
    public static int priteza_widget_detail = 2131296378;
    public static int priteza_widget_floating_button = 2131296379;
    public static int priteza_widget_focus_button = 2131296380;
    public static int priteza_widget_focus_icon = 2131296381;
    public static int priteza_widget_focus_label = 2131296382;
    public static int priteza_widget_root = 2131296383;
    public static int priteza_widget_status = 2131296384;
    public static int priteza_widget_title = 2131296385;
    public static int priteza_widget_wifi_icon = 2131296386;
  }

  public static final class integer {
    private integer() {
    }

    public static int react_native_dev_server_port = 2131361861;
  }

  public static final class layout {
    private layout() {
    }

    public static int priteza_status_widget_buttons = 2131492894;
    public static int priteza_status_widget_card = 2131492895;
    public static int priteza_status_widget_icon_buttons = 2131492896;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131623936;
    public static int ic_launcher_foreground = 2131623937;
    public static int ic_launcher_round = 2131623938;
  }

  public static final class raw {
    private raw() {
    }

    public static int keep = 2131755008;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131820573;
    public static int expo_runtime_version = 2131820634;
    public static int expo_system_ui_user_interface_style = 2131820635;
    public static int react_native_dev_server_ip = 2131820776;
  }

  public static final class style {
    private style() {
    }

    public static int AppTheme = 2131886093;
    public static int Theme_App_SplashScreen = 2131886682;
  }

  public static final class xml {
    private xml() {
    }

    public static int priteza_network_security_config = 2132017152;
    public static int priteza_status_widget_provider = 2132017153;
  }
}
