package pt.sapo.mobile.android.sapokit.about;

public final class R {
    public static final class bool {
        public static final int sapokit_analytics_enable_manual_dispatch=0x7f09000a;
        public static final int sapokit_config_use_analytics=0x7f09000b;
        public static final int sapokit_config_use_errors=0x7f09000c;
        public static final int sapokit_config_use_notification=0x7f09000d;
        public static final int sapokit_config_use_update=0x7f09000e;
        public static final int sapokit_about_clear_data_on_exit;
        public static final int sapokit_about_clear_cookies_on_exit;
        
        static {
            sapokit_about_clear_cookies_on_exit = 0x7f090008;
            sapokit_about_clear_data_on_exit = 0x7f090009;
        }
        
    }
    public static final class drawable {
        public static final int sapo=0x7f0201c0;
    }
    public static final class id {
        public static final int webviewAbout;
    	public static final int sapokit_menu_item_about;
    	
        static {
        	sapokit_menu_item_about = 0x7f0f000f;
            webviewAbout = 0x7f0f00e6;
        }
    }
    
    public static final class integer {
        public static final int sapokit_analytics_dispatch_interval_in_millis=0x7f0c0009;
        public static final int sapokit_analytics_session_time_in_millis=0x7f0c000a;
        public static final int sapokit_network_connection_timeout_in_seconds=0x7f0c000b;
        public static final int sapokit_network_socket_timeout_in_seconds=0x7f0c000c;
    }
    
    public static final class layout {
        public static final int custom_title_bar=0x7f030033;
        public static final int fragment_about;
    	public static final int main_about;
        
    	static {
    		fragment_about = 0x7f030040;
    		main_about = 0x7f030061;
        }
        
    }
    
    public static final class string {
        public static final int sapokit_about_error_page_button;
        public static final int sapokit_about_error_page_text_connection;
        public static final int sapokit_about_error_page_text_token;
        public static final int sapokit_about_icon_title = 0x7f080039;
        public static final int sapokit_about_mail_chooser;
        public static final int sapokit_about_share_chooser;
        public static final int sapokit_about_url;
        public static final int sapokit_about_url_lang_id;
    	public static final int pt_sapo_mobile_android_sapokit_common_Log_level=0x7f08031f;
        public static final int sapokit_analytics_app_name=0x7f080366;
        public static final int sapokit_analytics_dispatch_type=0x7f080367;
        public static final int sapokit_analytics_domain=0x7f080368;
        public static final int sapokit_analytics_log_level=0x7f080369;
        public static final int sapokit_network_client_id=0x7f08036e;
        public static final int sapokit_network_client_id_key=0x7f08036f;
        public static final int sapokit_no_network_connection=0x7f080041;
        public static final int sapokit_no_server_connection=0x7f080042;
        public static final int sapokit_unknown_error=0x7f080044;
        public static final int sapokit_token;
        
        static {
        	sapokit_about_error_page_button = 0x7f080036;
            sapokit_about_error_page_text_connection = 0x7f080037;
            sapokit_about_error_page_text_token = 0x7f080038;
            sapokit_about_mail_chooser = 0x7f08003a;
            sapokit_about_share_chooser = 0x7f08003b;
            sapokit_about_url = 0x7f080365;
            sapokit_about_url_lang_id = 0x7f08003c;
            sapokit_token = 0x7f080374;
        }
    }
}
