package com.alnolia.eventsdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public entry point. Every method except init checks isSDKInitialised first, so calls made before
 * init do nothing except log a warning.
 */
public class AlnoliaEventSDK
{

   private  static AlnoliaEventSDK single_instance;
   private static boolean mIsDebug = false;
   private static Context mContext;
   
   private AlnoliaEventSDK(){}
   /**
    * Synchronized so that concurrent first calls still create a single instance.
    */
   public static synchronized AlnoliaEventSDK getInstance()
   {
      if (single_instance == null)
      {
         single_instance = new AlnoliaEventSDK();
      }
      
      return single_instance;
   }

   /**
    *
    * @param context
    * @param apiKey
    * @param environment
    *
    * Sdk Initialization
    */
   public void init(Context context, String apiKey, String environment) {
      mContext = context;
      AlnoliaEventConfig config = new AlnoliaEventConfig(apiKey,environment);
      // This is the only place the two-argument AlnoliaEventManager.getInstance is used. Every other
      // method calls the no-argument form.
      AlnoliaEventManager.getInstance(context, config);
   }

   public String getDeviceInfo(){
      if (isSDKInitialised())
         return AlnoliaEventManager.getInstance().getDeviceInfo();
      // Returns an empty string, never null, before init.
      return "";
   }

   public void setLogLevel(int logLevel){
      if (isSDKInitialised())
         AlnoliaEventManager.getInstance().setLogLevel(logLevel);
   }

   public void setEnableLogging(boolean enableLogging){
      if (isSDKInitialised())
         AlnoliaEventManager.getInstance().setEnableLogging(enableLogging);
   }

   public void setUserId(String userId) {
      if (isSDKInitialised())
         AlnoliaEventManager.getInstance().setUserId(userId);
   }
   public void validateCredentials(String credentialVersion) {
      if (isSDKInitialised())
         AlnoliaEventManager.getInstance().validateCredentials(credentialVersion);
   }

   /**
    * @param pName
    * @param pValue
    *
    *  Method Use To Track normal event
    */
   public void logEvent(String pName, String pValue) {
      if (isSDKInitialised())
         AlnoliaEventManager.getInstance().logEvent(pName, pValue, false);
   }
   /**
    * @param pName
    * @param pValue
    *
    *  Method Use To Track normal event
    */
   public void logEvent(String pName, JSONObject pValue) {
      
      if (isSDKInitialised())
         AlnoliaEventManager.getInstance().logEvent(pName, String.valueOf(pValue), false);
   }

   /**
    * @param pName
    * @param pValue
    *
    *  Method Use To Track standard event
    */
   public void logStandardEvent(AlnoliaConstant.AlnoliaEventName pName, String pValue) {
      if (isSDKInitialised())
         AlnoliaEventManager.getInstance().logStandardEvents(pName, pValue, false);
   }

   public void logStandardEvent(AlnoliaConstant.AlnoliaEventName pName, JSONObject pValue) {
      if (isSDKInitialised())
         AlnoliaEventManager.getInstance().logStandardEvents(pName, String.valueOf(pValue), false);
   }

   /**
    * A payment is logged as the InAppPurchase standard event and is not real time.
    */
   public void logPayment(JSONObject pPaymentData) {
      if (isSDKInitialised())
         AlnoliaEventManager.getInstance().logStandardEvents(AlnoliaConstant.AlnoliaEventName.InAppPurchase, String.valueOf(pPaymentData), false);
   }

   /**
    * @param pName
    * @param pValue
    *
    *  Method Use To Track Real Time event
    */
   public void logRealTimeEvent( String pName, String pValue) {
      
      // The third argument true marks the event as real time. logEvent and logStandardEvent pass
      // false.
      if (isSDKInitialised())
         AlnoliaEventManager.getInstance().logEvent(pName, pValue, true);
   }

   public void logRealTimeEvent( String pName, JSONObject pValue) {
      if (isSDKInitialised())
         AlnoliaEventManager.getInstance().logEvent(pName, String.valueOf(pValue),true);
   }

   /**
    *
    * @param pPushData
    *
    * Method use to Logs the push event data
    */
   public void logPushEvent(String pPushData) {
      if (isSDKInitialised())
         AlnoliaEventManager.getInstance().logPushEvent(pPushData);
      
   }

   /**
    * The caller's pPushModel is changed in place: "payload" is added or overwritten. If put
    * throws JSONException, the stack trace is printed and no push_track event is logged.
    */
   public void sendPushTrackEvent(String pPayload, JSONObject pPushModel) {
      if (isSDKInitialised())
      {
         try
         {
            pPushModel.put("payload", pPayload);
            AlnoliaEventManager.getInstance().logEvent("push_track",String.valueOf(pPushModel),false);
         }
         catch (JSONException e)
         {
            e.printStackTrace();
         }
      }

   }

   public void onPause() {
      if (isSDKInitialised())
      AlnoliaEventManager.getInstance().onPause();
   }

   public void onResume() {
      if (isSDKInitialised())
      AlnoliaEventManager.getInstance().onResume();
   }

   public void onDestroy() {
      if (isSDKInitialised())
      AlnoliaEventManager.getInstance().onDestroy();
   }

   public void onStart() {
      if (isSDKInitialised())
      AlnoliaEventManager.getInstance().onStart();
      
   }

   public void onCreate() {
      if (isSDKInitialised())
      AlnoliaEventManager.getInstance().onCreate();
   }

   /**
    * Every public method except init goes through this gate. When AlnoliaEventManager is not
    * initialised it logs a warning and returns false, and the caller drops the call.
    */
   boolean isSDKInitialised(){
      if (!AlnoliaEventManager.isSDKInitialised()){
         Log.w(AlnoliaConstant.TAG,"Initialise Alnolia SDK event");
         return false;
      }else return true;
   }

   
 
}
