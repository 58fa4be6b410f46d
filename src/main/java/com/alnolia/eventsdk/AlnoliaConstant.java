/*
 * Holds the JSON key names and fixed values the event SDK uses, and maps each AlnoliaEventName to
 * the event name string sent to the server. isSpecialEvent and getPatchSize work together: an
 * event named in the special set gets a batch size of 1, and any other event gets PATCH_SIZE.
 * getRealTimeMaxPatchSize exposes the same PATCH_SIZE limit.
 */
package com.alnolia.eventsdk;

import java.util.ArrayList;

public class AlnoliaConstant {

  public static final String TAG = "ALNOLIA_EVENT_SDK";

  public static final String DEVICE_INFO_KEY =  "d_info";
  public static final String BRAND_KEY =  "brand";
  public static final String MANUFACTURER_KEY =  "d_oem";
  public static final String MODEL_KEY =  "d_model";
  public static final String OS_VERSION_KEY =  "d_osver";
  public static final String PROCESSON_NAME_KEY =  "d_cpu";
  public static final String SCREEN_RESOLUTION_KEY =  "res";

  public static final String IP_KEY =  "ip";

  public static final String ANDROID_ID_KEY =  "andi";
  public static final String ADVERTISING_KEY =  "advid";

  public static  final String PLATFORM_KEY =  "plat";
  public static  final String APPSET_KEY =  "asid";
  public static  final String SESSION_ID_KEY =  "sess_id";

  public static  final String USER_ID_KEY =  "gocid";
  public static  final String EVENT_NAME_KEY =  "en";
  public static  final String EVENT_TIME_KEY =  "et";
  public static  final String EVENT_VALUE_KEY =  "ev";

  public static  final String SIG_KEY =  "sig";

  public static final String LATITUDE_KEY =  "lat";
  public static  final String LONGITUDE_KEY =  "longi";

  public static  final String IDFA_KEY =  "idfa";
  public static  final String IDFV_KEY =  "idfv";
  public static  final String REALTIME_KEY =  "rt";
  public static  final String PACKAGE_NAME_KEY =  "pkg";
  public static  final String SDK_VERSION =  "1.0";
  public static  final String SOURCE_KEY =  "src";
  public static  final String OS_VERSION_ABI_KEY =  "abi_lvl";

  public static  final String OPERATOR_KEY =  "op";
  public static  final String APP_VERSION =  "app_ver";
  public static  final String LOGIN_TYPE_KEY =  "logintype";
  public static  final String EVENT_APPID =  "appid";
  public static  final String EVENT_CLIENT_IP =  "client_ip";
  public static  final String EVENT_END_POINT =  "endpoint";
  public static  final String EVENT_API_TIMEOUT =  "timeout";

  public static  final String ENVIRONMENT =  "environment";
  public static  final String INSERT_ID =  "insert_id";

  public static  final String GET_IP_ADDR =  "getip";

  /**
   * When true, getPatchSize gives special events a batch size of 1 instead of 2.
   */
  public static final boolean TRIGGER_IF_EQUAL_TO_PATCH = true;

  public static final boolean TRIGGER_ON_TIMER = true;

  /**
   * Batch size for ordinary events. It is also returned as the real-time maximum.
   */
  private static final int PATCH_SIZE = 5;


  /**
   * Typed event identifiers. getEventName turns each one into the string that is sent over the
   * wire.
   */
  public enum AlnoliaEventName {
    InAppPurchase,
    Login,
    AppLaunched,
    Session,
    AppInstalled,
    FirstLogin,
    LogOut,
    PushToken,
    PushTrack,
    SkuClick;
  }

  /**
   * Each enum constant has its own case. A null argument throws NullPointerException at the
   * switch, because switching on an enum dereferences it.
   */
  public static  String getEventName (AlnoliaEventName eventName){
    switch (eventName){
      case Login:
        return "login";
      case InAppPurchase:
        return "inAppPurchase";
      case AppLaunched:
        return "App_Launched";
      case AppInstalled:
        return "install";
      case FirstLogin:
        return "first_login";
      case Session:
        return "session";
      case LogOut:
        return "logout";
      case PushToken:
        return "push_token";
      case PushTrack:
        return "push_track";
      case SkuClick:
        return "sku_click";
    }
    // Since every constant returns inside the switch, this line exists only so that the method
    // compiles.
    return "";

  }

  /**
   * Compares against the mapped wire strings, case-sensitively. "login" matches, but "Login" does
   * not. InAppPurchase, LogOut and SkuClick are not in the set. The list is rebuilt on every call.
   */
  public static boolean isSpecialEvent(String eventName){
    ArrayList<String> specialEvent = new ArrayList<String>();
    specialEvent.add(getEventName(AlnoliaEventName.AppLaunched));
    specialEvent.add(getEventName(AlnoliaEventName.AppInstalled));
    specialEvent.add(getEventName(AlnoliaEventName.FirstLogin));
    specialEvent.add(getEventName(AlnoliaEventName.Login));
    specialEvent.add(getEventName(AlnoliaEventName.Session));
    specialEvent.add(getEventName(AlnoliaEventName.PushToken));
    specialEvent.add(getEventName(AlnoliaEventName.PushTrack));
    return specialEvent.contains(eventName);
  }

  /**
   * Example: isSpecialEvent("session") is true, and TRIGGER_IF_EQUAL_TO_PATCH is true, so the
   * result is 1. For "sku_click" the result is PATCH_SIZE, which is 5.
   */
  public static  int getPatchSize(boolean isSpecialEvent){
    return isSpecialEvent ? (TRIGGER_IF_EQUAL_TO_PATCH ? 1 : 2) : PATCH_SIZE ;
  }

  public static int getRealTimeMaxPatchSize(){
    return PATCH_SIZE;
  }
}
