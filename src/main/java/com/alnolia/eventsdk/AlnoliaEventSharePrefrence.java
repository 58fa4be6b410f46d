/*
 * Keeps the SDK's persistent state in one private SharedPreferences file: login, install and
 * authentication flags, the last user id and push token, per-environment configuration and
 * credential version, and two queues of pending events, regular and real-time, each stored as one
 * JSON array string. Events are appended by addEvent or addSessionEndEvent, read from the front by
 * getJsonArrayStringOfElements, removed from the front by deleteEvent, and put back in front by
 * restoreEvents. Every queue operation reads the whole array, changes it and writes the whole
 * string back with apply. The session id and the two counters live only in memory and start fresh
 * with each instance.
 */
package com.alnolia.eventsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.alnolia.eventSDK.R;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * class to Save data in local prefrences
 * save SDK Config Data
 * save events trigrred.
 */
class AlnoliaEventSharePrefrence
{
   /**
    * Stamped as "sess_id" on every event built by addEvent; it stays the empty string until
    * setSessionId is called.
    */
   private String mSessionId;
   private final Context mContext;
   private SharedPreferences mSharedPref;
   private AlnoliaDeviceInfo mDeviceInfo;
   private AlnoliaEventConfig mConfig;
   private AlnoliaLogger mLogger;
   /**
    * Counters for the regular and real-time queues, read and written only through
    * get/setCountingSemaphore; they are not persisted, so a new instance starts both at zero.
    */
   private int countingSemaphore;
   private int realTimeCountingSemaphore;


   /**
    * mEventsKey and mRealTimeEventsKey pick which queue a call works on; every queue method maps
    * pRealTime to one of them the same way.
    */
   private final String mFileName = "alnoliaEventPrefrences";
   private final String mEventsKey = "alnolia_saved_events";
   private final String mRealTimeEventsKey = "alnolia_realTime_saved_events";
   private long mSessionStartTime;
   /**
    * The staging keys are chosen only when the environment string equals "staging"; any other
    * value uses the plain keys, and a null environment throws NullPointerException at the equals
    * call.
    */
   private final String mStagingSdkConfiguration = "SDK_Configuration_Staging";
   private final String mSdkConfiguration = "SDK_Configuration";
   private final String mSdkConfigurationVersion = "SDK_Configuration_Version";
   private final String mStagingSdkConfigurationVersion = "SDK_Configuration_Version_Staging";

   public AlnoliaEventSharePrefrence(Context pContext, AlnoliaDeviceInfo pDeviceInfo, AlnoliaEventConfig pConfig, AlnoliaLogger pLogger)
   {
      mSessionStartTime = 0;
      mSessionId = "";
      this.mDeviceInfo = pDeviceInfo;
      this.mConfig = pConfig;
      this.mContext = pContext;
      this.mLogger = pLogger;
      realTimeCountingSemaphore = 0;
      countingSemaphore = 0;
      // Must run here because every other method reads mSharedPref, which stays null until this
      // opens the file.
      loadSharedPrefrenceData();
   }
   /**
    * pRealTime selects the counter: true returns the real-time one, false the regular one.
    */
   public int getCountingSemaphore(boolean pRealTime){
      if (pRealTime)
      return realTimeCountingSemaphore;
      else return countingSemaphore;
   }
   public synchronized void setCountingSemaphore(int pCountingSemaphore, boolean pRealTime){
      if (pRealTime)
      this.realTimeCountingSemaphore = pCountingSemaphore;
      else
         this.countingSemaphore = pCountingSemaphore;

   }
   public void setSessionStartTime(long pSessionStartTime)
   {
      this.mSessionStartTime = pSessionStartTime;
   }
   public void setSessionId(String pSessionId)
   {
      this.mSessionId = pSessionId;
   }

   public String getSessionId()
   {
      return mSessionId;
   }


   private void loadSharedPrefrenceData()
   {
      mSharedPref = mContext.getSharedPreferences(mFileName,Context.MODE_PRIVATE);
   }

   /**
    * Defaults to false when the flag was never written.
    */
   public boolean isFirstLoggedIn() {
      return mSharedPref.getBoolean("IS_FIRST_LOGGEDIN",false);
   }

   public void setIsFirstLoggedIn(boolean pValue)
   {
      SharedPreferences.Editor edit  = mSharedPref.edit();
      edit.putBoolean("IS_FIRST_LOGGEDIN",pValue);
      edit.apply();
   }


   public boolean isAppInstalled() {
      return mSharedPref.getBoolean("IS_APP_INSTALLED",false);
   }

   public void setIsAppInstalled(boolean pValue)
   {
      SharedPreferences.Editor edit  = mSharedPref.edit();
      edit.putBoolean("IS_APP_INSTALLED",pValue);
      edit.apply();
   }

   /**
    * Getter and setter share the key "IA_APP_AUTHENTICATED"; renaming it in only one place would
    * make the stored flag unreadable.
    */
   public boolean isAppAuthenticated() {
      return mSharedPref.getBoolean("IA_APP_AUTHENTICATED",false);
   }
   public void setAppAuthenticated(boolean pValue){
      SharedPreferences.Editor edit = mSharedPref.edit();
      edit.putBoolean("IA_APP_AUTHENTICATED", pValue);
      edit.apply();
   }

   /**
    * Returns a freshly parsed copy, so changes to it are not stored until written back; an empty
    * queue parses from "[]" to length 0, and unparsable stored text is rethrown as
    * RuntimeException.
    */
   public JSONArray getAllEventsList(boolean pRealTime)
   {
      String eventsKey = pRealTime?mRealTimeEventsKey:mEventsKey;
      String list = mSharedPref.getString(eventsKey,"[]");
      JSONArray eventList = null;
      try
      {
         eventList = new JSONArray(list);
      }
      catch (JSONException e)
      {
         throw new RuntimeException(e);
      }
      return eventList;
   }

   /**
    *
    * @param pNewId
    * @return true if the user id changed
    *
    * method use to check if user id is changed or not and store the new one
    */
   public boolean checkIfUserIdIsChanged(String pNewId)
   {
      // The default "" means the first call with any non-empty id returns true and stores it,
      // while a first call with "" returns false and stores nothing.
      String oldId = mSharedPref.getString("User_id","");
      if (!oldId.equals(pNewId))
      {
         SharedPreferences.Editor edit = mSharedPref.edit();
         edit.putString("User_id", pNewId);
         edit.apply();
         return true;
      }
      return false;
   }
   
   /**
    *
    * @param pToken
    * @return true if the push token changed
    *
    * Method use to check if push key is changed or not
    */
   public boolean checkIfTokenIsChanged(String pToken)
   {
      // Same compare-and-store pattern as checkIfUserIdIsChanged, with the old and new values
      // logged first.
      String oldToken = mSharedPref.getString("Push_Token", "");
      mLogger.info("checkIfTokenIsChanged Old Token"+ oldToken+" new Value :"+pToken);
      if (!oldToken.equals(pToken))
      {
         SharedPreferences.Editor edit = mSharedPref.edit();
         edit.putString("Push_Token", pToken);
         edit.apply();
         return true;
      }
      return false;
   }

   /**
    * Builds one event record and appends it to the chosen queue. "ev" holds pParams as a nested
    * object, and the record is signed over name, time, user id, the salt resource and the package
    * name.
    */
   public void addEvent(String pName, JSONObject pParams, boolean pRealTime)
   {
      String eventsKey = pRealTime?mRealTimeEventsKey:mEventsKey;
      String oldEventsJsonArray = mSharedPref.getString(eventsKey,"[]");
      JSONObject lObject = new JSONObject();
      try
      {
         // Computed once so "et" and the signature input use the same time value.
         String etime = String.valueOf(mDeviceInfo.getCurrentTimeMillis());
         lObject.put("en",pName);
         lObject.put("ev",pParams);
         lObject.put("d_info", mDeviceInfo.getDeviceInfo(AlnoliaConstant.isSpecialEvent(pName)));
         lObject.put("src","sdk");
         lObject.put("app_ver", mDeviceInfo.appVersion);
         lObject.put("pkg", mDeviceInfo.getApplicationPackageName(mContext));
         lObject.put("et", etime);
         lObject.put("gocid", mConfig.getUserId());
         lObject.put("plat", mContext.getResources().getString(R.string.Platform));
         lObject.put("lat", mDeviceInfo._latitude);
         lObject.put("longi", mDeviceInfo._longitude);
         if (pRealTime)
         lObject.put("rt", "1");
         else lObject.put("rt", "0");
         lObject.put("sess_id", getSessionId());
         lObject.put("insert_id",UUID.randomUUID().toString());

         // Concatenated in this order with no separators; for name "open", time "1000" and user
         // "u1" the input starts "open1000u1", then the salt and package name follow.
         String signatureInput = pName + etime + mConfig.getUserId() + mContext.getResources().getString(R.string.salt) + mDeviceInfo.getApplicationPackageName(mContext);
         String sig = mDeviceInfo.getSignature(signatureInput, mContext.getResources().getString(R.string.Platform));
         lObject.put("sig", sig);

         // The queue string read at the top is parsed here, so the new record lands after
         // everything that was stored at that moment.
         JSONArray eventArray = new JSONArray(oldEventsJsonArray);
         eventArray.put(lObject);
         SharedPreferences.Editor editor = mSharedPref.edit();
         editor.putString(eventsKey,eventArray.toString());
         editor.apply();
         mLogger.info("Event Name :"+pName+" Event Value :"+eventArray);
         
      }
      catch (JSONException e)
      {
         throw new RuntimeException(e);
      }
      
   }

    /**
     * Same record as the JSONObject overload, except "ev" holds pParams as a plain string and
     * nothing is logged after storing.
     */
    public void addEvent(String pName, String pParams, boolean pRealTime)
   {
      String eventsKey = pRealTime?mRealTimeEventsKey:mEventsKey;
      String oldEventsJsonArray = mSharedPref.getString(eventsKey,"[]");
      JSONObject lObject = new JSONObject();
      try
      {
         String etime = String.valueOf(mDeviceInfo.getCurrentTimeMillis());
         lObject.put("en",pName);
         lObject.put("ev",pParams);
         lObject.put("d_info", mDeviceInfo.getDeviceInfo(AlnoliaConstant.isSpecialEvent(pName)));
         lObject.put("src","sdk");
         lObject.put("app_ver", mDeviceInfo.appVersion);
         lObject.put("pkg", mDeviceInfo.getApplicationPackageName(mContext));
         lObject.put("et", etime);
         lObject.put("gocid", mConfig.getUserId());
         lObject.put("plat", mContext.getResources().getString(R.string.Platform));
         lObject.put("lat", mDeviceInfo._latitude);
         lObject.put("longi", mDeviceInfo._longitude);
         if (pRealTime)
         lObject.put("rt", "1");
         else lObject.put("rt", "0");
         lObject.put("sess_id", getSessionId());
         lObject.put("insert_id",UUID.randomUUID().toString());

         String signatureInput = pName + etime + mConfig.getUserId() + mContext.getResources().getString(R.string.salt) + mDeviceInfo.getApplicationPackageName(mContext);
         String sig = mDeviceInfo.getSignature(signatureInput, mContext.getResources().getString(R.string.Platform));
         lObject.put("sig", sig);

         JSONArray eventArray = new JSONArray(oldEventsJsonArray);
         eventArray.put(lObject);
         SharedPreferences.Editor editor = mSharedPref.edit();
         editor.putString(eventsKey,eventArray.toString());
         editor.apply();
         
      }
      catch (JSONException e)
      {
         throw new RuntimeException(e);
      }
      
   }

   /**
    * Differs from addEvent in two fields: "et" carries pDuration instead of the current time, and
    * "sess_id" takes pSessionId instead of the current session id, so the event can name a session
    * already replaced by setSessionId.
    */
   public void addSessionEndEvent(String pName, JSONObject pEventValue, long pDuration, String pSessionId, boolean pRealTime)
   {
      String eventsKey = pRealTime?mRealTimeEventsKey:mEventsKey;
      String oldEventsJsonArray = mSharedPref.getString(eventsKey, "[]");
      JSONObject lObject = new JSONObject();



      try
      {
         String etime = String.valueOf(pDuration);
         lObject.put("en", pName);
         // String.valueOf turns a null pEventValue into the text "null".
         lObject.put("ev", String.valueOf(pEventValue));
         lObject.put("d_info", mDeviceInfo.getDeviceInfo(AlnoliaConstant.isSpecialEvent(pName)));
         lObject.put("src", "sdk");
         lObject.put("app_ver", mDeviceInfo.appVersion);
         lObject.put("pkg", mDeviceInfo.getApplicationPackageName(mContext));
         lObject.put("et", etime);
         lObject.put("gocid", mConfig.getUserId());
         lObject.put("plat", mContext.getResources().getString(R.string.Platform));
         lObject.put("lat", mDeviceInfo._latitude);
         lObject.put("longi", mDeviceInfo._longitude);
         if (pRealTime)
            lObject.put("rt", "1");
         else lObject.put("rt", "0");
         lObject.put("sess_id", pSessionId);
         lObject.put("insert_id",UUID.randomUUID().toString());

         String signatureInput = pName + etime + mConfig.getUserId() + mContext.getResources().getString(R.string.salt) + mDeviceInfo.getApplicationPackageName(mContext);
         String sig = mDeviceInfo.getSignature(signatureInput, mContext.getResources().getString(R.string.Platform));
         lObject.put("sig", sig);

         JSONArray eventArray = new JSONArray(oldEventsJsonArray);
         eventArray.put(lObject);
         SharedPreferences.Editor editor = mSharedPref.edit();
         editor.putString(eventsKey, eventArray.toString());
         editor.apply();
         mLogger.info("Session end Event Name :"+pName+" Event Value :"+pEventValue);
         
      }
      catch (JSONException e)
      {
         throw new RuntimeException(e);
      }
   }

   /**
    * Returns the first pNum queued events as a JSON array string without removing them. With 5
    * queued, pNum 3 gives elements 0 to 2, pNum 10 gives all 5, and pNum 0 or negative gives "[]";
    * a non-object element throws RuntimeException.
    */
   public String getJsonArrayStringOfElements(int pNum, boolean pRealTime)
   {
      JSONArray allEventsList = getAllEventsList(pRealTime);
      int eventSize = pNum;
      int arrayRealSize = allEventsList.length();
      if (arrayRealSize < eventSize)
         eventSize = allEventsList.length();
      JSONArray newJsonArray = new JSONArray();
      for (int i = 0; i < eventSize; i++)
      {
         try
         {

            newJsonArray.put(allEventsList.getJSONObject(i));
         }
         catch (JSONException e)
         {
            throw new RuntimeException(e);
         }
      }
      return newJsonArray.toString();
   }

   /**
    * Meant to follow getJsonArrayStringOfElements with the same pNum, dropping the same front
    * elements. Each remove(0) shifts the rest down, so 5 queued with pNum 3 leaves the former
    * elements 3 and 4.
    */
   public void deleteEvent(int pNum, boolean pRealTime)
   {
      JSONArray eventList = getAllEventsList(pRealTime);
      int length = eventList.length();
      mLogger.debug("Deleting Events Data actual Size is  :"+length+"Deleting first "+ pNum +" events");
      int eventSize = pNum;
      int arrayRealSize = eventList.length();
      if (arrayRealSize < eventSize)
         eventSize = eventList.length();
      // Below KitKat nothing is removed, but the unchanged array is still written back.
      for (int i = 0; i < eventSize; i++)
      {
         // JSONArray.remove is only available from KitKat on
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
         eventList.remove(0);
      }
      String eventsKey = pRealTime?mRealTimeEventsKey:mEventsKey;
      SharedPreferences.Editor editor = mSharedPref.edit();
      editor.putString(eventsKey, eventList.toString());
      editor.apply();
      mLogger.debug("After Deleting event array size is ", eventList.length());
   }

   /**
    * Puts a batch that failed to send back in front of what is queued now, so it is sent again.
    */
   public void restoreEvents(String pEvents, boolean pRealTime)
   {
      // The failed batch comes first, then the current queue: batch [a,b] with queue [c] becomes
      // [a,b,c]. If pEvents is not a JSON array, RuntimeException is thrown before anything is
      // written.
      try
      {
         JSONArray eventList = new JSONArray(pEvents);
         JSONArray queuedEvents = getAllEventsList(pRealTime);
         for (int i = 0; i < queuedEvents.length(); i++)
            eventList.put(queuedEvents.get(i));
         String eventsKey = pRealTime?mRealTimeEventsKey:mEventsKey;
         SharedPreferences.Editor editor = mSharedPref.edit();
         editor.putString(eventsKey, eventList.toString());
         editor.apply();
      }
      catch (JSONException e)
      {
         throw new RuntimeException(e);
      }
   }

   /**
    * Stores the version under the staging or plain key picked from pEnvironment;
    * getSDKCredentialVersion reads the same key and returns "" when nothing was saved.
    */
   public void saveSDKCredentialVersion(String pVersion, String pEnvironment)
   {
      String key = pEnvironment.equals("staging")?mStagingSdkConfigurationVersion:mSdkConfigurationVersion;
      SharedPreferences.Editor edit = mSharedPref.edit();
      edit.putString(key,pVersion);
      edit.apply();
   }

   public String getSDKCredentialVersion(String pEnvironment)
   {
      String key = pEnvironment.equals("staging")?mStagingSdkConfigurationVersion:mSdkConfigurationVersion;
      return mSharedPref.getString(key,"");
   }

   /**
    * Stored as a one-element array holding one object. pAppId goes under "appid" and the
    * timeout is kept as a string.
    */
   public void saveSdkConfigurations(String pEndPoint, String pAppId, String pTimeout, String pEnvironment)
   {
      // Overwrites any earlier configuration for that environment rather than adding to it.
      String key = pEnvironment.equals("staging")?mStagingSdkConfiguration:mSdkConfiguration;
      JSONObject object = new JSONObject();
      try
      {
         object.put("endpoint",pEndPoint);
         object.put("appid",pAppId);
         object.put("timeout",pTimeout);
         JSONArray lArray = new JSONArray();
         lArray.put(object);
         SharedPreferences.Editor editor = mSharedPref.edit();
         editor.putString(key, lArray.toString());
         editor.apply();
      }
      catch (JSONException e)
      {
         throw new RuntimeException(e);
      }
   }

   /**
    * Returns "[]" when no configuration was saved. The stored text is parsed and serialized again,
    * so malformed text throws RuntimeException instead of being returned.
    */
   public String getSDKConfigurations(String pEnvironment)
   {
      String key = pEnvironment.equals("staging")?mStagingSdkConfiguration:mSdkConfiguration;
      String configurations = mSharedPref.getString(key, "[]");
      JSONArray rootArray = null;
      try
      {
         rootArray = new JSONArray(configurations);
      }
      catch (JSONException e)
      {
         throw new RuntimeException(e);
      }
      return rootArray.toString();
   }
}
