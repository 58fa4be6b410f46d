// Stand-in for the SDK's two servers, which can't be had here: the credential server (the
// credentialProductionUrl and credentialStagingUrl strings) and the event endpoint it hands out.
// One in-process HTTPS server on localhost, at the port and paths that strings.xml names, doing
// their work for tests and the example: it checks each request, issues app ids and keeps the
// events it receives.
package com.alnolia.stubs;

import android.content.Context;

import com.alnolia.eventSDK.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {

    /** One credential request as received, with the status it was answered with. */
    public static class CredentialRequest {
        public final String path;
        public final JSONObject body;
        public final int status;

        CredentialRequest(String path, JSONObject body, int status) {
            this.path = path;
            this.body = body;
            this.status = status;
        }
    }

    private static final String EVENT_PATH = "/events";

    private final String mApiKey;
    private final long mValidityMillis;
    private final URI mProductionUrl;
    private final URI mStagingUrl;
    private volatile String mCredentialVersion;
    private final Map<String, String> mAppIds = new HashMap<String, String>();
    private final List<CredentialRequest> mCredentialRequests = Collections.synchronizedList(new ArrayList<CredentialRequest>());
    private final List<JSONObject> mEvents = Collections.synchronizedList(new ArrayList<JSONObject>());
    private HttpsServer mServer;

    /**
     * @param validityMillis how long the credentials it hands out stay valid (refresh_time)
     */
    public StandInServer(Context context, String apiKey, String credentialVersion, long validityMillis) {
        mApiKey = apiKey;
        mCredentialVersion = credentialVersion;
        mValidityMillis = validityMillis;
        mProductionUrl = URI.create(context.getString(R.string.credentialProductionUrl));
        mStagingUrl = URI.create(context.getString(R.string.credentialStagingUrl));
    }

    /**
     * TLS from the PKCS12 keystore that the client trusts (javax.net.ssl.trustStore). Under
     * Robolectric, Conscrypt is the first security provider and the JDK's own TLS engine fails to
     * start beside it, so the server's TLS is Conscrypt's too.
     */
    public void start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "Conscrypt");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress("localhost", mProductionUrl.getPort()), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext(mProductionUrl.getPath(), this::handleCredentials);
        mServer.createContext(mStagingUrl.getPath(), this::handleCredentials);
        mServer.createContext(EVENT_PATH, this::handleEvents);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public void setCredentialVersion(String credentialVersion) {
        mCredentialVersion = credentialVersion;
    }

    public String getEventUrl() {
        return "https://localhost:" + mProductionUrl.getPort() + EVENT_PATH;
    }

    public List<CredentialRequest> getCredentialRequests() {
        synchronized (mCredentialRequests) {
            return new ArrayList<CredentialRequest>(mCredentialRequests);
        }
    }

    /** Every event received, in arrival order. */
    public List<JSONObject> getEvents() {
        synchronized (mEvents) {
            return new ArrayList<JSONObject>(mEvents);
        }
    }

    /**
     * Answers 401 unless Authorization is the MD5 of the package and timestamp headers. The app id
     * is issued once per package and environment.
     */
    private void handleCredentials(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject body = new JSONObject(readGzipBody(exchange));
            String pkg = exchange.getRequestHeaders().getFirst("package");
            String timestamp = exchange.getRequestHeaders().getFirst("timestamp");
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            boolean authorized = pkg != null && timestamp != null && md5Hex(pkg + timestamp).equals(authorization);
            int status = authorized ? 200 : 401;
            mCredentialRequests.add(new CredentialRequest(path, body, status));
            System.out.println("stand-in server: credential request " + path + " " + body + " -> " + status);
            if (!authorized) {
                respond(exchange, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            String appId;
            synchronized (mAppIds) {
                String key = pkg + "|" + body.optString("environment");
                appId = mAppIds.get(key);
                if (appId == null) {
                    appId = UUID.randomUUID().toString();
                    mAppIds.put(key, appId);
                }
            }
            JSONObject reply = new JSONObject();
            reply.put("endPoint", getEventUrl());
            reply.put("appid", appId);
            reply.put("refresh_time", System.currentTimeMillis() + mValidityMillis);
            reply.put("version", mCredentialVersion);
            reply.put("client_ip", exchange.getRemoteAddress().getAddress().getHostAddress());
            respond(exchange, 200, reply.toString());
        } catch (Exception e) {
            respond(exchange, 400, "{\"error\":\"" + e.getMessage() + "\"}");
        }
    }

    /** Answers 401 unless appid is one it issued and api-key is the key it was started with. */
    private void handleEvents(HttpExchange exchange) throws IOException {
        try {
            String appId = exchange.getRequestHeaders().getFirst("appid");
            boolean issued;
            synchronized (mAppIds) {
                issued = mAppIds.containsValue(appId);
            }
            if (!issued || !mApiKey.equals(exchange.getRequestHeaders().getFirst("api-key"))) {
                System.out.println("stand-in server: events refused, 401");
                respond(exchange, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            JSONArray events = new JSONArray(readGzipBody(exchange));
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                mEvents.add(event);
                System.out.println("stand-in server: event " + event.optString("en") + " " + event.optString("insert_id"));
            }
            respond(exchange, 200, "{\"received\":" + events.length() + "}");
        } catch (Exception e) {
            respond(exchange, 400, "{\"error\":\"" + e.getMessage() + "\"}");
        }
    }

    private static String readGzipBody(HttpExchange exchange) throws IOException {
        try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5Hex(String input) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
