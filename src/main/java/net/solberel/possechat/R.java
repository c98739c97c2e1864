package net.solberel.possechat;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int colorPrimary = 2131034165;
    
    public static int colorPrimaryDark = 2131034166;
    
    public static int iconBackground = 2131034237;
    
    public static int notification_icon_color = 2131034894;
    
    public static int splashscreen_background = 2131034910;
  }
  
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 2131165363;
    
    public static int node_modules_exporouter_assets_arrow_down = 2131165437;
    
    public static int node_modules_exporouter_assets_error = 2131165438;
    
    public static int node_modules_exporouter_assets_file = 2131165439;
    
    public static int node_modules_exporouter_assets_forward = 2131165440;
    
    public static int node_modules_exporouter_assets_pkg = 2131165441;
    
    public static int node_modules_exporouter_assets_sitemap = 2131165442;
    
    public static int node_modules_exporouter_assets_unmatched = 2131165443;
    
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165444;
    
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165445;
    
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165446;
    
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165447;
    
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165448;
    
    public static int notification_icon = 2131165456;
    
    public static int rn_edit_text_material = 2131165471;
    
    public static int splashscreen_logo = 2131165476;
  }
  
  public static final class integer {
    private integer() {}
    public static int react_native_dev_server_port = 2131361859;
  }
  
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131689472;
    
    public static int ic_launcher_background = 2131689473;
    
    public static int ic_launcher_foreground = 2131689474;
    
    public static int ic_launcher_monochrome = 2131689475;
    
    public static int ic_launcher_round = 2131689476;
  }
  
  public static final class raw {
    private raw() {}
    public static int keep = 2131820545;
    
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131820546;
    
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131820547;
    
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131820548;
    
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131820549;
    
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131820550;
    
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131820551;
    
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131820552;
    
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131820553;
    
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131820554;
    
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131820555;
    
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131820556;
    
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131820557;
    
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131820558;
    
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131820559;
    
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131820560;
    
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131820561;
    
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131820562;
    
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131820563;
    
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131820564;
    
    public static int node_modules_expogooglefonts_ibmplexmono_400regular_ibmplexmono_400regular = 2131820565;
    
    public static int node_modules_expogooglefonts_ibmplexmono_500medium_ibmplexmono_500medium = 2131820566;
    
    public static int node_modules_expogooglefonts_ibmplexmono_600semibold_ibmplexmono_600semibold = 2131820567;
    
    public static int node_modules_expogooglefonts_schibstedgrotesk_400regular_schibstedgrotesk_400regular = 2131820568;
    
    public static int node_modules_expogooglefonts_schibstedgrotesk_600semibold_schibstedgrotesk_600semibold = 2131820569;
    
    public static int node_modules_expogooglefonts_schibstedgrotesk_700bold_schibstedgrotesk_700bold = 2131820570;
    
    public static int node_modules_expogooglefonts_schibstedgrotesk_800extrabold_schibstedgrotesk_800extrabold = 2131820571;
  }
  
  public static final class string {
    private string() {}
    public static int app_name = 2131886111;
    
    public static int react_native_dev_server_ip = 2131886329;
  }
  
  public static final class style {
    private style() {}
    public static int AppTheme = 2131951629;
    
    public static int Theme_App_SplashScreen = 2131952157;
  }
  
  public static final class xml {
    private xml() {}
    public static int posse_embed_network_security = 2132082694;
  }
}
