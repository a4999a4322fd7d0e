package com.dratalor.kyc;

public final class R {
  private R() {
  }

  public static final class color {
    public static int background = 2131034141;

    public static int black = 2131034146;

    public static int divider = 2131034172;

    public static int error = 2131034173;

    public static int on_background = 2131034194;

    public static int on_primary = 2131034195;

    public static int on_surface = 2131034196;

    public static int overlay_dark = 2131034197;

    public static int primary = 2131034198;

    public static int primary_dark = 2131034199;

    public static int primary_light = 2131034202;

    public static int secondary = 2131034211;

    public static int secondary_dark = 2131034212;

    public static int success = 2131034217;

    public static int surface = 2131034218;

    public static int text_secondary = 2131034225;

    public static int transparent = 2131034228;

    public static int warning = 2131034231;

    public static int white = 2131034232;

    private color() {
    }
  }

  public static final class drawable {
    public static int hand_position_guide = 2131165292;

    public static int hand_position_guide_old = 2131165293;

    public static int ic_hand_guide_overlay = 2131165300;

    public static int ic_launcher_background = 2131165301;

    public static int ic_launcher_foreground = 2131165302;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    public static int ic_launcher_round = 2131492865;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131558428;

    public static int btn_back = 2131558429;

    public static int btn_capture = 2131558430;

    public static int btn_continue = 2131558431;

    public static int btn_login = 2131558432;

    public static int btn_register = 2131558433;

    public static int btn_retry = 2131558434;

    public static int btn_submit = 2131558435;

    public static int confirm_review = 2131558463;

    public static int confirm_submit = 2131558464;

    public static int confirm_title = 2131558465;

    public static int error_camera = 2131558469;

    public static int error_generic = 2131558470;

    public static int error_network = 2131558471;

    public static int finger_capture = 2131558472;

    public static int finger_show = 2131558473;

    public static int finger_success = 2131558474;

    public static int finger_title = 2131558475;

    public static int finger_wrong = 2131558476;

    public static int fingerprint_capture = 2131558477;

    public static int fingerprint_flash_tip = 2131558478;

    public static int fingerprint_instruction = 2131558479;

    public static int fingerprint_title = 2131558480;

    public static int hint_email = 2131558481;

    public static int hint_full_name = 2131558482;

    public static int hint_phone = 2131558483;

    public static int id_align = 2131558484;

    public static int id_capture_back = 2131558485;

    public static int id_capture_front = 2131558486;

    public static int id_processing = 2131558487;

    public static int id_title = 2131558488;

    public static int label_email = 2131558491;

    public static int label_full_name = 2131558492;

    public static int label_phone = 2131558493;

    public static int liveness_blink = 2131558494;

    public static int liveness_position = 2131558495;

    public static int liveness_success = 2131558496;

    public static int liveness_title = 2131558497;

    public static int liveness_turn_left = 2131558498;

    public static int liveness_turn_right = 2131558499;

    public static int loading = 2131558500;

    public static int login_failed = 2131558501;

    public static int login_instruction = 2131558502;

    public static int login_success = 2131558503;

    public static int login_title = 2131558504;

    public static int permission_camera = 2131558564;

    public static int permission_grant = 2131558565;

    public static int server_url = 2131558588;

    public static int step_confirmation = 2131558574;

    public static int step_fingerprint = 2131558575;

    public static int step_id_document = 2131558576;

    public static int step_liveness = 2131558577;

    public static int step_personal_info = 2131558578;

    public static int success_home = 2131558579;

    public static int success_title = 2131558580;

    public static int welcome_subtitle = 2131558586;

    public static int welcome_title = 2131558587;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_KYC = 2131624207;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 2131755008;

    private xml() {
    }
  }
}
