package com.aldavel.imagecraft;

/** Application-specific resources. */
public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int fade_in = 2130771996;

    public static int slide_up = 2130772013;
  }

  public static final class color {
    private color() {}

    public static int background = 2131034141;

    public static int black = 2131034146;

    public static int card_background = 2131034157;

    public static int card_text = 2131034158;

    public static int error = 2131034205;

    public static int ic_launcher_background = 2131034212;

    public static int icon_tint = 2131034213;

    public static int light_gray = 2131034214;

    public static int onBackground = 2131034868;

    public static int onError = 2131034869;

    public static int onPrimary = 2131034870;

    public static int onSecondary = 2131034871;

    public static int onSurface = 2131034872;

    public static int primary = 2131034873;

    public static int primaryVariant = 2131034874;

    public static int secondary = 2131034885;

    public static int secondaryVariant = 2131034886;

    public static int surface = 2131034891;

    public static int text_primary = 2131034898;

    public static int text_secondary = 2131034899;

    public static int white = 2131034902;
  }

  public static final class dimen {
    private dimen() {}

    public static int color_dot_margin = 2131099734;

    public static int color_dot_size = 2131099735;
  }

  public static final class drawable {
    private drawable() {}

    public static int color_dot_selected = 2131165323;

    public static int ic_app_logo = 2131165331;

    public static int ic_launcher_background = 2131165342;

    public static int ic_launcher_foreground = 2131165343;

    public static int ic_launcher_monochrome = 2131165344;

    public static int ic_settings = 2131165353;

    public static int splash_background = 2131165427;

    public static int white_color_dot = 2131165431;
  }

  public static final class id {
    private id() {}

    public static int actionButtonsLayout = 2131230768;

    public static int action_settings = 2131230788;

    public static int addTextToolCard = 2131230793;

    public static int appLogoImageView = 2131230803;

    public static int appNameTextView = 2131230804;

    public static int applyTextButton = 2131230805;

    public static int aspectRatioCheckbox = 2131230808;

    public static int aspectRatioGroup = 2131230809;

    public static int aspectRatioScrollView = 2131230810;

    public static int boldItalicRadioButton = 2131230822;

    public static int boldRadioButton = 2131230823;

    public static int bottomRadioButton = 2131230825;

    public static int centerRadioButton = 2131230838;

    public static int clearCacheButton = 2131230848;

    public static int colorPaletteLayout = 2131230855;

    public static int compressButton = 2131230857;

    public static int compressProgressBar = 2131230858;

    public static int compressToolCard = 2131230859;

    public static int compressedImageContainer = 2131230860;

    public static int compressedImagePreview = 2131230861;

    public static int compressedSizeText = 2131230862;

    public static int compressionLevelRadioGroup = 2131230863;

    public static int compressionSettingsCard = 2131230864;

    public static int convertButton = 2131230872;

    public static int convertProgressBar = 2131230873;

    public static int convertToolCard = 2131230874;

    public static int convertedFileSizeText = 2131230875;

    public static int convertedImageContainer = 2131230876;

    public static int convertedImagePreview = 2131230877;

    public static int creditTextView = 2131230882;

    public static int cropAreaCardView = 2131230883;

    public static int cropButton = 2131230884;

    public static int cropHintText = 2131230885;

    public static int cropOverlayView = 2131230886;

    public static int cropProgressBar = 2131230887;

    public static int cropToolCard = 2131230888;

    public static int croppedImageView = 2131230889;

    public static int customSizeLayout = 2131230893;

    public static int darkThemeRadioButton = 2131230895;

    public static int defaultQualityRadioButton = 2131230900;

    public static int dragHintText = 2131230921;

    public static int extremeRadioButton = 2131230943;

    public static int feedbackButton = 2131230945;

    public static int fileSizeText = 2131230946;

    public static int flipHorizontalButton = 2131230958;

    public static int flipVerticalButton = 2131230959;

    public static int fontSizeSlider = 2131230961;

    public static int fontStyleRadioGroup = 2131230962;

    public static int footerTextView = 2131230963;

    public static int formatRadioGroup = 2131230965;

    public static int formatSelectionCard = 2131230966;

    public static int freeRatioButton = 2131230968;

    public static int heightEditText = 2131230980;

    public static int heightInputLayout = 2131230981;

    public static int highQualityRadioButton = 2131230984;

    public static int highRadioButton = 2131230985;

    public static int imageContainer = 2131230996;

    public static int imageLoadingProgressBar = 2131230997;

    public static int imageManipulationCard = 2131230998;

    public static int imagePreview = 2131230999;

    public static int imagePreviewContainer = 2131231000;

    public static int italicRadioButton = 2131231008;

    public static int jpegRadioButton = 2131231010;

    public static int lightRadioButton = 2131231018;

    public static int lightThemeRadioButton = 2131231019;

    public static int loadingProgressBar = 2131231025;

    public static int logoImageView = 2131231026;

    public static int main = 2131231028;

    public static int mediumRadioButton = 2131231054;

    public static int moreToolsCard = 2131231064;

    public static int normalRadioButton = 2131231104;

    public static int originalDimensionsText = 2131231126;

    public static int originalSizeText = 2131231127;

    public static int percentageRadioButton = 2131231142;

    public static int percentageSizeLayout = 2131231143;

    public static int percentageSlider = 2131231144;

    public static int percentageValueText = 2131231145;

    public static int pixelRadioButton = 2131231147;

    public static int pngRadioButton = 2131231148;

    public static int positionRadioGroup = 2131231150;

    public static int presetsRadioButton = 2131231152;

    public static int presetsSizeLayout = 2131231153;

    public static int presetsSpinner = 2131231154;

    public static int privacyPolicyButton = 2131231156;

    public static int processProgressBar = 2131231157;

    public static int qualityLayout = 2131231160;

    public static int qualityRadioGroup = 2131231161;

    public static int qualitySlider = 2131231162;

    public static int qualityTextView = 2131231163;

    public static int rateAppButton = 2131231165;

    public static int ratio16to9Button = 2131231167;

    public static int ratio3to2Button = 2131231168;

    public static int ratio4to3Button = 2131231169;

    public static int resetButton = 2131231172;

    public static int resetSettingsButton = 2131231173;

    public static int resizeButton = 2131231174;

    public static int resizeProgressBar = 2131231175;

    public static int resizeToolCard = 2131231176;

    public static int resizeTypeGroup = 2131231177;

    public static int resizedDimensionsText = 2131231178;

    public static int resizedFileSizeText = 2131231179;

    public static int resizedImageContainer = 2131231180;

    public static int resizedImagePreview = 2131231181;

    public static int resultCard = 2131231182;

    public static int resultCardView = 2131231183;

    public static int resultImageContainer = 2131231184;

    public static int resultImageView = 2131231185;

    public static int rotateLeftButton = 2131231191;

    public static int rotateRightButton = 2131231192;

    public static int saveButton = 2131231195;

    public static int saveLocationSpinner = 2131231196;

    public static int selectImageButton = 2131231217;

    public static int selectImageCard = 2131231218;

    public static int shareAppButton = 2131231222;

    public static int sourceFormatText = 2131231237;

    public static int spaceSavedText = 2131231239;

    public static int squareRatioButton = 2131231249;

    public static int systemThemeRadioButton = 2131231265;

    public static int targetFormatText = 2131231280;

    public static int termsOfServiceButton = 2131231281;

    public static int textInput = 2131231285;

    public static int textInputCard = 2131231286;

    public static int textInputLayout = 2131231287;

    public static int textOverlay = 2131231288;

    public static int textSettingsCard = 2131231289;

    public static int themeRadioGroup = 2131231303;

    public static int titleTextView = 2131231307;

    public static int toolTitleTextView = 2131231310;

    public static int toolsGridLayout = 2131231311;

    public static int topRadioButton = 2131231314;

    public static int versionTextView = 2131231329;

    public static int webpRadioButton = 2131231339;

    public static int widthEditText = 2131231341;

    public static int widthInputLayout = 2131231342;
  }

  public static final class layout {
    private layout() {}

    public static int activity_add_text = 2131427356;

    public static int activity_compress = 2131427357;

    public static int activity_convert_format = 2131427358;

    public static int activity_crop = 2131427359;

    public static int activity_main = 2131427360;

    public static int activity_resize = 2131427361;

    public static int activity_settings = 2131427362;

    public static int activity_splash = 2131427363;

    public static int activity_tool = 2131427364;
  }

  public static final class menu {
    private menu() {}

    public static int main_menu = 2131558400;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;
  }

  public static final class string {
    private string() {}

    public static int add_text = 2131755035;

    public static int app_info = 2131755037;

    public static int app_name = 2131755038;

    public static int apply_text = 2131755040;

    public static int aspect_ratio = 2131755041;

    public static int before_after = 2131755042;

    public static int bottom = 2131755043;

    public static int cache_cleared = 2131755050;

    public static int cannot_convert = 2131755058;

    public static int center = 2131755059;

    public static int clear_cache = 2131755063;

    public static int coming_soon = 2131755065;

    public static int compress = 2131755066;

    public static int compress_image = 2131755067;

    public static int compressed_file_size = 2131755068;

    public static int compressed_result = 2131755069;

    public static int compressing = 2131755070;

    public static int compression_level = 2131755071;

    public static int convert = 2131755072;

    public static int convert_format = 2131755073;

    public static int credit_text = 2131755074;

    public static int crop = 2131755075;

    public static int crop_hint = 2131755076;

    public static int cropping = 2131755077;

    public static int custom = 2131755078;

    public static int custom_save_location = 2131755079;

    public static int dark_mode = 2131755080;

    public static int default_quality = 2131755081;

    public static int default_save_location = 2131755082;

    public static int developer = 2131755083;

    public static int developer_name = 2131755084;

    public static int drag_text_hint = 2131755085;

    public static int enter_text = 2131755086;

    public static int error_adding_text = 2131755088;

    public static int error_compressing = 2131755089;

    public static int error_converting = 2131755090;

    public static int error_cropping = 2131755091;

    public static int error_resizing = 2131755093;

    public static int error_saving = 2131755094;

    public static int extreme = 2131755096;

    public static int facebook_post = 2131755099;

    public static int feedback = 2131755100;

    public static int file_extension_jpg = 2131755101;

    public static int file_extension_png = 2131755102;

    public static int file_extension_webp = 2131755103;

    public static int file_size = 2131755104;

    public static int flip_horizontal = 2131755105;

    public static int flip_vertical = 2131755106;

    public static int follow_system = 2131755107;

    public static int font_size = 2131755108;

    public static int font_style = 2131755109;

    public static int format_info_jpeg = 2131755110;

    public static int format_info_png = 2131755111;

    public static int format_info_webp = 2131755112;

    public static int format_jpeg = 2131755113;

    public static int format_png = 2131755114;

    public static int format_webp = 2131755115;

    public static int free = 2131755116;

    public static int google_maps_api_key = 2131755117;

    public static int height = 2131755118;

    public static int high = 2131755120;

    public static int high_quality = 2131755121;

    public static int image_compressed = 2131755123;

    public static int image_converted = 2131755124;

    public static int image_cropped = 2131755125;

    public static int image_load_error = 2131755126;

    public static int image_resized = 2131755127;

    public static int image_saved = 2131755128;

    public static int instagram_post = 2131755129;

    public static int instagram_story = 2131755130;

    public static int invalid_dimensions = 2131755131;

    public static int kb = 2131755133;

    public static int light = 2131755134;

    public static int light_mode = 2131755135;

    public static int loading_image = 2131755136;

    public static int maintain_aspect_ratio = 2131755153;

    public static int mb = 2131755176;

    public static int medium = 2131755177;

    public static int no_image_selected = 2131755240;

    public static int original_dimensions = 2131755241;

    public static int original_file_size = 2131755242;

    public static int original_size = 2131755243;

    public static int out_of_memory = 2131755244;

    public static int percentage = 2131755250;

    public static int pixels = 2131755251;

    public static int position = 2131755252;

    public static int presets = 2131755253;

    public static int privacy_policy = 2131755254;

    public static int processing_image = 2131755255;

    public static int quality_setting = 2131755256;

    public static int quality_settings = 2131755257;

    public static int quality_value = 2131755258;

    public static int rate_app = 2131755259;

    public static int ratio_16_9 = 2131755260;

    public static int ratio_3_2 = 2131755261;

    public static int ratio_4_3 = 2131755262;

    public static int reset_crop = 2131755263;

    public static int reset_settings = 2131755264;

    public static int resize = 2131755265;

    public static int resize_by = 2131755266;

    public static int resized_dimensions = 2131755267;

    public static int resized_size = 2131755268;

    public static int rotate_left = 2131755269;

    public static int rotate_right = 2131755270;

    public static int save = 2131755271;

    public static int save_location = 2131755272;

    public static int select_image = 2131755277;

    public static int select_target_format = 2131755278;

    public static int settings = 2131755279;

    public static int settings_reset = 2131755280;

    public static int share_app = 2131755281;

    public static int source_format = 2131755284;

    public static int space_saved = 2131755285;

    public static int square = 2131755286;

    public static int storage_permission_required = 2131755288;

    public static int storage_settings = 2131755289;

    public static int style_bold = 2131755290;

    public static int style_bold_italic = 2131755291;

    public static int style_italic = 2131755292;

    public static int style_normal = 2131755293;

    public static int tap_to_edit = 2131755294;

    public static int terms_of_service = 2131755295;

    public static int text_added = 2131755296;

    public static int text_color = 2131755297;

    public static int text_settings = 2131755298;

    public static int theme_settings = 2131755299;

    public static int tool_add_text = 2131755300;

    public static int tool_compress = 2131755301;

    public static int tool_convert = 2131755302;

    public static int tool_crop = 2131755303;

    public static int tool_more = 2131755304;

    public static int tool_resize = 2131755305;

    public static int top = 2131755306;

    public static int twitter_post = 2131755307;

    public static int version = 2131755308;

    public static int width = 2131755310;

    public static int youtube_thumbnail = 2131755311;

    public static int version_name = 2131755309;
  }

  public static final class style {
    private style() {}

    public static int ActionButton = 2131820544;

    public static int Theme_ImageCraft = 2131821103;

    public static int Theme_ImageCraft_Splash = 2131821104;

    public static int Theme_ImageCraft_SplashScreen = 2131821105;

    public static int ToolCard = 2131821297;

    public static int ToolCardText = 2131821298;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131951616;

    public static int data_extraction_rules = 2131951617;
  }
}
