/*
 * Sends one HTTPS POST through an AsyncTask and reports the outcome to listeners. setUrl must come
 * before one of the three create methods, because each of them opens the connection from
 * urlString. addData sets the body and doExecute starts the task. doInBackground writes the body,
 * reads the response and packs it into a JSONObject with a "success" flag. onPostExecute then
 * picks the success or error callback. The connection, body and listener list are per-instance
 * state, and an AsyncTask instance runs only once.
 */
package com.alnolia.eventsdk;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-shot HTTPS POST run as an AsyncTask. The caller sets the URL, opens the connection with one
 * of the create methods, adds a body, registers listeners and then calls doExecute. The
 * outcome reaches the listeners on the main thread.
 */
class EventNetworkRequest extends AsyncTask<String, Integer, JSONObject>{

    /**
     * Vector keeps add and iterate synchronized across the caller thread and the main thread.
     */
    private Vector<AlnoliaEventSdkListener> listeners = new Vector<AlnoliaEventSdkListener>();
    private String urlString;
    /**
     * Starts as an empty string so that doInBackground can call isEmpty without a null check, and
     * skips the string body when none was set.
     */
    private String dataString = "";
    private HttpsURLConnection httpsURLConnection;

    /**
     * Optional raw body. It is written only when it is non-null and non-empty.
     */
    byte[] byteData;
    AlnoliaLogger mLogger;

    public EventNetworkRequest(AlnoliaLogger logger) {
        this.mLogger = logger;
    }

    /**
     * Null listeners and duplicates are ignored, so each listener is called at most once per
     * outcome.
     */
    public void addEventNotifyTaskListener(AlnoliaEventSdkListener listener)
    {
        if(listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setUrl(String url) {
        this.urlString = url;
    }

    /**
     * If opening the connection fails, the exception is printed and httpsURLConnection keeps its
     * earlier value, which may be null. doInBackground then fails when it uses the connection, and
     * that failure reaches the listeners as an error result.
     */
    public void createEventUrlConnection(String apiKey, String appID){
        try {
            URL url = new URL(this.urlString);
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setRequestProperty("api-key", apiKey);
            httpsURLConnection.setRequestMethod("POST");
            httpsURLConnection.setRequestProperty("appid",appID);
            httpsURLConnection.setRequestProperty("Content-Type","application/json");
            httpsURLConnection.setRequestProperty("Content-Encoding", "gzip");
            httpsURLConnection.setUseCaches(false);
            httpsURLConnection.setDoInput(true);
            // A chunk length of 0 selects the default chunk size, so the body is streamed without
            // a Content-Length header.
            httpsURLConnection.setChunkedStreamingMode(0);
            httpsURLConnection.setDoOutput(true);
            // Only header names are logged so the api key stays out of the log
            mLogger.debug("createEventUrlConnection ===> Request Properties: " + httpsURLConnection.getRequestProperties().keySet()+"URL: "+url);
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the package name, timestamp and build hash as headers. The hash travels as the
     * Authorization value.
     */
    public void createCredentialUrlConnection(String pkg, String timeStamp, String buildHash){
        try {
            URL url = new URL(this.urlString);
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setRequestProperty("package", pkg);
            httpsURLConnection.setRequestProperty("timestamp", timeStamp);
            httpsURLConnection.setRequestProperty("Authorization", buildHash);
            httpsURLConnection.setRequestMethod("POST");
            httpsURLConnection.setRequestProperty("Content-Type","application/json");
            httpsURLConnection.setRequestProperty("Content-Encoding", "gzip");
            httpsURLConnection.setUseCaches(false);
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setChunkedStreamingMode(0);
            httpsURLConnection.setDoOutput(true);
            // Only header names are logged so the authorization value stays out of the log
            mLogger.debug("JaneD API Body" + httpsURLConnection.getRequestProperties().keySet());
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Unlike the other two create methods, this one sets no Content-Encoding header.
     */
    public void createAuthUrlConnection(String username,String password, String appID, String apikey){
        try {
            URL url = new URL(this.urlString);
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setRequestProperty("user", username);
            httpsURLConnection.setRequestProperty("password", password);
            httpsURLConnection.setRequestProperty("appid",appID);
            httpsURLConnection.setRequestProperty("api-key",apikey);
            httpsURLConnection.setRequestMethod("POST");
            httpsURLConnection.setRequestProperty("Content-Type","application/json");
            httpsURLConnection.setUseCaches(false);
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setChunkedStreamingMode(0);
            httpsURLConnection.setDoOutput(true);
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any earlier string body.
     */
    public void addData(String postString) {
        this.dataString = postString;

    }
    /**
     * Replaces any earlier byte body. If both forms are set, doInBackground writes the string
     * first and then the bytes.
     */
    public void addData(byte[] postData) {
        this.byteData = postData;
    }
    /**
     * An AsyncTask can be executed only once. Any status other than PENDING (running or finished)
     * returns silently instead of letting execute throw IllegalStateException.
     */
    public void doExecute(String... params){
        Status status = getStatus();
        switch (status) {
            case PENDING:
                execute(params);
                break;
            default:
                return;
        }
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        // Carries "success" plus either "result" or "error" to onPostExecute.
        JSONObject jsonObject = new JSONObject();
        int responseCode;
        try{

            if(!dataString.isEmpty()) {
                OutputStream os = httpsURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(dataString);

                writer.flush();
                writer.close();
                os.close();
            }

            if (byteData != null && byteData.length > 0) {
                try {
                    OutputStream os = httpsURLConnection.getOutputStream();
                    os.write(byteData);
                    os.close();
                } catch (IOException e) {
                    // The wrapped IOException is caught by the outer catch, so it also ends up as
                    // an error result.
                    throw new RuntimeException(e);
                }
            }

            // getResponseCode sends the request if the body writes have not already done so.
            responseCode = httpsURLConnection.getResponseCode();
            mLogger.info("responses code = "+responseCode + "response message"+httpsURLConnection.getResponseMessage());
            // Only 200 counts as success. Other 2xx codes such as 201 or 204 take the error
            // branch.
            if (responseCode == 200) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
                StringBuffer responseBuffer = new StringBuffer();
                String line;
                while ((line = rd.readLine()) != null) {
                    responseBuffer.append(line);
                }
                rd.close();
                jsonObject.put("success",true);
                jsonObject.put("result",responseBuffer);
                 mLogger.info("responses message = "+responseBuffer.toString());
            }else{
                InputStream errorStream = httpsURLConnection.getErrorStream();
                // getErrorStream returns null when the server sent no error body, so the response
                // stream is read instead.
                if (errorStream == null) errorStream = httpsURLConnection.getInputStream();
                // Read error
                String errorResponse = readStream(errorStream);

                mLogger.error("response code = "+responseCode + "response error = "+errorResponse);

                jsonObject.put("success",false);
                jsonObject.put("error",errorResponse);

            }

        } catch (Exception e) {
            e.printStackTrace();
            mLogger.error(" error = "+e);
            // Any exception above, including a null connection, becomes success=false with the
            // exception text as the error.
            try {
                jsonObject.put("success",false);
                jsonObject.put("error",e.toString());
            } catch (JSONException ex) {
                throw new RuntimeException(ex);
            }

        }

        return jsonObject;
    }

    // Helper function to read error/input streams
    private String readStream(InputStream stream) throws IOException {
        // Joins lines without their line breaks, so multi-line bodies arrive as one string.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        reader.close();
        return response.toString();
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        try {
            // A missing key throws JSONException, which is reported through the error callback.
            if(jsonObject.getBoolean("success"))
                fireSuccessEventSdkTaskListener(jsonObject.getString("result"));
            else{
                fireErrorEventSdkTaskListener(jsonObject.getString("error"));
            }
        } catch (JSONException e) {
            fireErrorEventSdkTaskListener(e.toString());
            e.printStackTrace();
        }
        // Dropping the listeners after the single outcome stops them from being held by a finished
        // task.
        listeners.clear();
    }
    /**
     * Each listener receives the raw response text. Parsing it is left to the listener.
     */
    private void fireSuccessEventSdkTaskListener(String result)
    {
        for(AlnoliaEventSdkListener listener : listeners)
            listener.onEventSuccess(result);
    }

    /**
     * Receives the server's error text or the exception string.
     */
    private void fireErrorEventSdkTaskListener(String error)
    {
        for(AlnoliaEventSdkListener listener : listeners)
            listener.onEventError(error);
    }


}
