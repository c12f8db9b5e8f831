package com.renvera.visorbox.app.android;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int divider=0x7f050068;
    public static int heading=0x7f05006d;
    public static int image=0x7f050070;
    public static int tab_icon_color_selector=0x7f050315;
    public static int text=0x7f050316;
  }

  public static final class dimen {
    private dimen() {}

    public static int activityMargin=0x7f060051;
    public static int defaultTextSize=0x7f060061;
    public static int largeTextSize=0x7f0600a3;
    public static int listDividerHeight=0x7f0600a4;
    public static int minHeight=0x7f06024e;
    public static int minWidth=0x7f06024f;
    public static int smallTextSize=0x7f060327;
    public static int toolbarDividerHeight=0x7f060328;
  }

  public static final class drawable {
    private drawable() {}

    public static int detect_visor_box=0x7f070099;
    public static int ic_launcher=0x7f0700a7;
    public static int ic_launcher_invers=0x7f0700a8;
    public static int player_backwards=0x7f0700ff;
    public static int player_forwards=0x7f070100;
    public static int player_pause=0x7f070101;
    public static int player_play=0x7f070102;
    public static int player_quit=0x7f070103;
    public static int tab_icon_all_points_filled=0x7f070104;
    public static int tab_icon_all_points_outlined=0x7f070105;
    public static int tab_icon_organisation_details_filled=0x7f070106;
    public static int tab_icon_organisation_details_outlined=0x7f070107;
    public static int tab_icon_points_in_range_filled=0x7f070108;
    public static int tab_icon_points_in_range_outlined=0x7f070109;
  }

  public static final class id {
    private id() {}

    public static int buttonBackwards=0x7f08005f;
    public static int buttonDetectVisorBox=0x7f080060;
    public static int buttonForwards=0x7f080061;
    public static int buttonPlayPause=0x7f080063;
    public static int buttonStartVideo=0x7f080064;
    public static int drawerLayout=0x7f08009c;
    public static int editSearch=0x7f0800a2;
    public static int expandableListView=0x7f0800ae;
    public static int labelApplicationVersion=0x7f0800dd;
    public static int labelBluetoothScanDisabledMessage=0x7f0800de;
    public static int labelBoxObjectListHeading=0x7f0800df;
    public static int labelDescription=0x7f0800e0;
    public static int labelDeveloper1=0x7f0800e1;
    public static int labelDeviceAddress=0x7f0800e2;
    public static int labelDeviceName=0x7f0800e3;
    public static int labelDisclosure=0x7f0800e4;
    public static int labelEmailAddress=0x7f0800e5;
    public static int labelEmptyList=0x7f0800e6;
    public static int labelFloor=0x7f0800e7;
    public static int labelName=0x7f0800e8;
    public static int labelNavigationContent=0x7f0800e9;
    public static int labelNavigationHeading=0x7f0800ea;
    public static int labelOrganisationDescription=0x7f0800ec;
    public static int labelOrganisationEmailAddress=0x7f0800ed;
    public static int labelOrganisationName=0x7f0800ee;
    public static int labelOrganisationPhoneNumber=0x7f0800ef;
    public static int labelOrganisationPostAdress=0x7f0800f0;
    public static int labelOrganisationWebsite=0x7f0800f1;
    public static int labelPlaybackTime=0x7f0800f2;
    public static int labelPrivacyPolicy=0x7f0800f3;
    public static int labelSimpleMessage=0x7f0800f4;
    public static int labelTabDescription=0x7f0800f5;
    public static int labelTitle=0x7f0800f6;
    public static int labelURL=0x7f0800f7;
    public static int labelWebsite=0x7f0800f8;
    public static int layoutBottom=0x7f0800fb;
    public static int layoutRoot=0x7f0800fc;
    public static int layoutUrls=0x7f0800fd;
    public static int listViewBoxObject=0x7f080106;
    public static int menuItemAddSimulatedVisorBoxForTestingPurposes=0x7f080121;
    public static int menuItemInfo=0x7f080122;
    public static int menuItemLanguageSelection=0x7f080123;
    public static int navigationView=0x7f080146;
    public static int pager=0x7f080168;
    public static int tabLayout=0x7f0801bb;
    public static int text1=0x7f0801cb;
    public static int toolbar=0x7f0801e0;
    public static int videoView=0x7f0801f4;
  }

  public static final class layout {
    private layout() {}

    public static int activity_box_object=0x7f0b001c;
    public static int activity_info=0x7f0b001d;
    public static int activity_main=0x7f0b001e;
    public static int activity_point_details=0x7f0b001f;
    public static int activity_point_list=0x7f0b0020;
    public static int activity_video_view=0x7f0b0021;
    public static int dialog_simple_message=0x7f0b0034;
    public static int fragment_organisation_details=0x7f0b0035;
    public static int layout_bluetooth_scan_disabled_text_view=0x7f0b0038;
    public static int layout_edit_text_and_expandable_list_view=0x7f0b0039;
    public static int layout_link_audio=0x7f0b003a;
    public static int layout_link_video=0x7f0b003b;
    public static int layout_link_website=0x7f0b003c;
    public static int layout_single_text_view_checkbox=0x7f0b003d;
    public static int layout_toolbar=0x7f0b003e;
  }

  public static final class menu {
    private menu() {}

    public static int menu_activity_main=0x7f0d0000;
    public static int menu_activity_visor_box=0x7f0d0001;
    public static int menu_navigation_drawer=0x7f0d0002;
  }

  public static final class plurals {
    private plurals() {}

    public static int boxObject=0x7f0e0000;
    public static int hour=0x7f0e0001;
    public static int minute=0x7f0e0002;
    public static int second=0x7f0e0006;
  }

  public static final class string {
    private string() {}

    public static int allPointsFragmentDescription=0x7f10001e;
    public static int allPointsFragmentName=0x7f10001f;
    public static int appName=0x7f100023;
    public static int appNameLong=0x7f100024;
    public static int boxObjectActivityTitle=0x7f10002e;
    public static int buttonBackwards=0x7f10002f;
    public static int buttonDetectVisorBox=0x7f100030;
    public static int buttonForwards=0x7f100031;
    public static int buttonNearestPoint=0x7f100032;
    public static int buttonPause=0x7f100033;
    public static int buttonPlay=0x7f100034;
    public static int buttonStartVideo=0x7f100035;
    public static int closeNavigationDrawer=0x7f100041;
    public static int default_web_client_id=0x7f100055;
    public static int dialogCancel=0x7f100056;
    public static int dialogClose=0x7f100057;
    public static int dialogOK=0x7f10005a;
    public static int editSearchHint=0x7f10005c;
    public static int gcm_defaultSenderId=0x7f100067;
    public static int google_api_key=0x7f100068;
    public static int google_app_id=0x7f100069;
    public static int google_crash_reporting_api_key=0x7f10006a;
    public static int google_storage_bucket=0x7f10006b;
    public static int htmlLinkTemplate=0x7f100076;
    public static int infoActivityTitle=0x7f100078;
    public static int labelApplicationVersion=0x7f10007a;
    public static int labelDeveloper1=0x7f10007b;
    public static int labelDeviceAddress=0x7f10007c;
    public static int labelDisclosure=0x7f10007d;
    public static int labelEmailAddress=0x7f10007e;
    public static int labelFloor=0x7f10007f;
    public static int labelNavigationHeading=0x7f100082;
    public static int labelOrganisationCity=0x7f100084;
    public static int labelOrganisationEmailAddress=0x7f100085;
    public static int labelOrganisationListHeading=0x7f100086;
    public static int labelOrganisationPhoneNumber=0x7f100087;
    public static int labelOrganisationPostAddress=0x7f100088;
    public static int labelOrganisationWebsite=0x7f100089;
    public static int labelOrganizationName=0x7f10008a;
    public static int labelPlaybackTime=0x7f10008b;
    public static int labelPointIsOutside=0x7f10008c;
    public static int labelPrivacyPolicy=0x7f10008d;
    public static int labelURL=0x7f10008e;
    public static int labelWebsite=0x7f10008f;
    public static int menuItemAddSimulatedVisorBoxForTestingPurposes=0x7f1000b8;
    public static int menuItemLanguageSelection=0x7f1000b9;
    public static int menuItemWriteVisorBoxHeaderAndBody=0x7f1000ba;
    public static int messageBoxObjectLoadError=0x7f1000bd;
    public static int messageNoInternetConnection=0x7f1000c1;
    public static int messageNoOrganisationsAvailable=0x7f1000c2;
    public static int messageNoOrganisationsForFilter=0x7f1000c3;
    public static int messageNoPointsAvailable=0x7f1000c4;
    public static int messageNoPointsForFilter=0x7f1000c5;
    public static int messageNoPointsInRange=0x7f1000c6;
    public static int messageNoStreamUrl=0x7f1000c7;
    public static int messagePleaseWait=0x7f1000c8;
    public static int messageStartAudioStreamFailed=0x7f1000c9;
    public static int messageStartVideoStreamFailed=0x7f1000ca;
    public static int messageVisorBoxLoadError=0x7f1000d0;
    public static int messageWindingNotSupported=0x7f1000d2;
    public static int noTitle=0x7f100111;
    public static int openNavigationDrawer=0x7f100112;
    public static int organisationDetailsFragmentDescription=0x7f100113;
    public static int organisationDetailsFragmentName=0x7f100114;
    public static int playerNotificationChannelDescription=0x7f10011c;
    public static int playerNotificationChannelName=0x7f10011d;
    public static int pointListActivityTitle=0x7f10011e;
    public static int pointsInRangeFragmentDescription=0x7f10011f;
    public static int pointsInRangeFragmentName=0x7f100120;
    public static int project_id=0x7f100121;
    public static int selectLanguageDialogTitle=0x7f10012d;
    public static int spinnerLanguageSelection=0x7f100133;
    public static int videoViewActivityTitle=0x7f10013c;
    public static int visorBoxActivityTitle=0x7f10013d;
  }

  public static final class style {
    private style() {}

    public static int AppTheme=0x7f11000b;
    public static int HeadingTextView=0x7f110123;
    public static int NoAllCapsButton=0x7f110138;
    public static int SmallTabText=0x7f110196;
  }

  public static final class xml {
    private xml() {}

    public static int locales_config=0x7f130001;
  }
}
