package it.albetec.mvp;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131427329;
    }

    public static final class color {
        private color() {
        }

        public static int rc_brand_primary = 2130903080;
        public static int rc_brand_secondary = 2130903081;
        public static int rc_brand_accent = 2130903079;
        public static int rc_background_primary = 2130903075;
        public static int rc_background_secondary = 2130903076;
        public static int rc_surface_primary = 2130903111;
        public static int rc_surface_secondary = 2130903112;
        public static int rc_surface_elevated = 2130903110;
        public static int rc_text_primary = 2130903114;
        public static int rc_text_secondary = 2130903115;
        public static int rc_text_disabled = 2130903113;
        public static int rc_border_subtle = 2130903078;
        public static int rc_border_control = 2130903077;
        public static int rc_divider = 2130903082;
        public static int rc_section_calls_accent = 2130903085;
        public static int rc_section_calls_surface = 2130903086;
        public static int rc_section_management_accent = 2130903089;
        public static int rc_section_management_surface = 2130903090;
        public static int rc_section_players_accent = 2130903091;
        public static int rc_section_players_surface = 2130903092;
        public static int rc_section_staff_accent = 2130903095;
        public static int rc_section_staff_surface = 2130903096;
        public static int rc_section_sponsors_accent = 2130903093;
        public static int rc_section_sponsors_surface = 2130903094;
        public static int rc_section_communications_accent = 2130903087;
        public static int rc_section_communications_surface = 2130903088;
        public static int rc_state_success = 2130903105;
        public static int rc_state_success_surface = 2130903106;
        public static int rc_state_warning = 2130903107;
        public static int rc_state_warning_surface = 2130903109;
        public static int rc_state_warning_content = 2130903108;
        public static int rc_state_error = 2130903099;
        public static int rc_state_error_surface = 2130903100;
        public static int rc_state_info = 2130903101;
        public static int rc_state_info_surface = 2130903102;
        public static int rc_state_neutral = 2130903103;
        public static int rc_state_neutral_surface = 2130903104;
        public static int rc_state_disabled = 2130903097;
        public static int rc_state_disabled_surface = 2130903098;
        public static int rc_action_primary = 2130903064;
        public static int rc_action_primary_hover = 2130903066;
        public static int rc_action_primary_pressed = 2130903067;
        public static int rc_action_primary_content = 2130903065;
        public static int rc_action_secondary_content = 2130903069;
        public static int rc_action_secondary_border = 2130903068;
        public static int rc_action_secondary_surface = 2130903072;
        public static int rc_action_secondary_hover = 2130903070;
        public static int rc_action_secondary_pressed = 2130903071;
        public static int rc_action_tertiary_content = 2130903073;
        public static int rc_action_tertiary_hover = 2130903074;
        public static int rc_action_destructive = 2130903057;
        public static int rc_action_destructive_hover = 2130903059;
        public static int rc_action_destructive_pressed = 2130903060;
        public static int rc_action_destructive_content = 2130903058;
        public static int rc_action_disabled_surface = 2130903063;
        public static int rc_action_disabled_content = 2130903062;
        public static int rc_action_disabled_border = 2130903061;
        public static int rc_focus_ring_light = 2130903084;
        public static int rc_focus_ring_dark = 2130903083;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int albetec_team_app = 2131034174;
        public static int albetec_calendar = 2131034167;
        public static int albetec_trainings = 2131034175;
        public static int albetec_squads = 2131034173;
        public static int albetec_callups = 2131034168;
        public static int albetec_player_athlete = 2131034171;
        public static int albetec_info = 2131034170;
        public static int albetec_settings = 2131034172;
        public static int albetec_events_tournaments = 2131034169;
        public static int ic_launcher_team = 2131034139;
        public static int ic_notification = 2131034140;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher_team = 2131296256;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131492864;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131623936;
    }
}
