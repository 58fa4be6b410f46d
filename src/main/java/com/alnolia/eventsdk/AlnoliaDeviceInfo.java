/*
 * Gathers the device, app and last-location details that events carry, and supplies the gzip and
 * hex-hash helpers that requests use. The constructor reads the app version and the last known
 * location once, so those stay fixed for the object's life. getDeviceInfo reads build, screen,
 * settings and telephony details afresh on each call. The ip comes from the config object this one
 * shares, so it shows whatever was last set there.
 */
package com.alnolia.eventsdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.alnolia.eventSDK.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device, app and location details that events carry, plus the hashing and compression used by
 * requests.
 */
class AlnoliaDeviceInfo {

    private final Context mContext;
    private final AlnoliaEventConfig mConfig;
    /**
     * Read once at construction; empty when the package lookup fails or the version name is null.
     */
    String appVersion;
    /**
     * From the last known location when the app holds a location permission, else 0.
     */
    double _latitude = 0;
    /**
     * Set together with _latitude from the same Location, so both stay 0 unless some provider had
     * a fix.
     */
    double _longitude = 0;

    AlnoliaDeviceInfo(Context context, AlnoliaEventConfig config) {
        mContext = context;
        mConfig = config;
        appVersion = getAppVersionName(context);
        // Called only here, so a location permission granted later takes effect only for a newly
        // built object.
        loadLastKnownLocation();
    }

    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public String getAppVersionName(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getApplicationPackageName(Context context) {
        return context.getPackageName();
    }

    private void loadLastKnownLocation() {
        // Either fine or coarse permission is enough; with neither, the coordinates keep their 0
        // defaults.
        if (mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are asked, in the order the system returns them; the first
        // non-null last-known fix wins and the rest are not read.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                _latitude = location.getLatitude();
                _longitude = location.getLongitude();
                return;
            }
        }
    }

    /**
     * The full form is sent with special events; the short form holds only platform and ip.
     */
    public JSONObject getDeviceInfo(boolean full) {
        JSONObject deviceInfo = new JSONObject();
        try {
            if (full) {
                DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
                TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                deviceInfo.put(AlnoliaConstant.BRAND_KEY, Build.BRAND);
                deviceInfo.put(AlnoliaConstant.MANUFACTURER_KEY, Build.MANUFACTURER);
                deviceInfo.put(AlnoliaConstant.MODEL_KEY, Build.MODEL);
                deviceInfo.put(AlnoliaConstant.OS_VERSION_KEY, Build.VERSION.RELEASE);
                deviceInfo.put(AlnoliaConstant.PROCESSON_NAME_KEY, Build.HARDWARE);
                // Width then height in pixels, for example 1080x1920.
                deviceInfo.put(AlnoliaConstant.SCREEN_RESOLUTION_KEY, metrics.widthPixels + "x" + metrics.heightPixels);
                deviceInfo.put(AlnoliaConstant.ANDROID_ID_KEY, Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
                // Without a telephony service the operator goes out as an empty string rather than
                // failing.
                deviceInfo.put(AlnoliaConstant.OPERATOR_KEY, telephonyManager == null ? "" : telephonyManager.getNetworkOperatorName());
                deviceInfo.put(AlnoliaConstant.OS_VERSION_ABI_KEY, Build.VERSION.SDK_INT);
            }
            deviceInfo.put(AlnoliaConstant.PLATFORM_KEY, mContext.getResources().getString(R.string.Platform));
            // Empty until the config's setClientIp is called, since that field starts as an empty
            // string.
            deviceInfo.put(AlnoliaConstant.IP_KEY, mConfig.getClientIp());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return deviceInfo;
    }

    /**
     * Gzip of the UTF-8 text; requests send it with Content-Encoding gzip.
     */
    public byte[] compress(String data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(data.getBytes(StandardCharsets.UTF_8));
        // Closing before toByteArray writes the gzip trailer; reading the bytes earlier would give
        // an incomplete stream.
        gzip.close();
        return bytes.toByteArray();
    }

    public String calculateMD5Hash(String input) {
        return hash("MD5", input);
    }

    /**
     * Hex SHA-256 of the input followed by the platform.
     */
    public String getSignature(String input, String platform) {
        // The platform is appended with no separator, so input "ab" with platform "c" hashes the
        // same as input "a" with platform "bc".
        return hash("SHA-256", input + platform);
    }

    private static String hash(String algorithm, String input) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits, %02x keeping a leading zero, so SHA-256
            // gives 64 characters and MD5 gives 32.
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5 and SHA-256, so this only turns the checked
            // exception into an unchecked one.
            throw new RuntimeException(e);
        }
    }
}
