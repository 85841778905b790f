/*
 * Holds the device identity and a user agent string in static fields that initDeviceId fills in
 * one pass. It picks an identifier, hashes it with SHA-1 through CryptoUtil.hash, and then builds
 * the user agent. Until initDeviceId has run, getDeviceId and getHashedDeviceId return null and
 * getUserAgent returns "Unknown". getScreenSize is a separate helper that reads a display's size
 * into a new Point.
 */
package app.data.mapping;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;

import app.config.UserPrefs;

import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class DeviceInfo {
    /**
     * The raw identifier: a value read from preferences, a platform ID, or a generated one. Only
     * initDeviceId sets it.
     */
    private static String deviceId;
    /**
     * The lowercase hex SHA-1 of deviceId, always 40 characters, because toHex zero-pads to twice
     * the digest length.
     */
    private static String hashedDeviceId;
    private static String userAgent = "Unknown";
    private static void buildUserAgent(Context context) {
        // Builds a user agent header value from the platform, locale, model, build id,
        // package name and version code.
        StringBuilder builder = new StringBuilder();
        builder.append("Mozilla/5.0 (Linux; U; Android ");
        builder.append(Build.VERSION.RELEASE);
        builder.append("; ");
        builder.append(Locale.getDefault().toString());
        String model = Build.MODEL;
        if (!TextUtils.isEmpty(model)) {
            builder.append("; ");
            builder.append(model);
        }
        String id = Build.ID;
        if (!TextUtils.isEmpty(id)) {
            builder.append("; Build/");
            builder.append(id);
        }
        builder.append(") ");
        // With release 13, locale en_US, model ModelX and build ABC123, the text so far ends in
        // "Android 13; en_US; ModelX; Build/ABC123) ". An empty model or build id is dropped
        // together with its separator.
        final String packageName = context.getPackageName();
        builder.append(packageName).append("/");
        int version = 0;
        try {
            // If the package lookup fails, version stays 0 and the string ends in "/0" instead of
            // throwing.
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // no way of recovering
        }
        builder.append(version);
        userAgent = builder.toString();
    }


    /**
     * Reads the device/phone id (stored value, Android id, IMEI or device id),
     * hashes it and builds the user agent.
     *
     * @param context
     * @throws Exception if the TelephonyManager is unavailable
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static void initDeviceId(Context context) throws Exception {
        SharedPreferences sharedPreferences = context.getSharedPreferences(UserPrefs.PREFS_NAME, Context.MODE_PRIVATE);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The telephony service is required even when the branch chosen below does not call it.
        // Without it nothing is set, and the user agent stays "Unknown".
        if (telephonyManager == null)
            throw new Exception("Unable to fetch TelephonyManager");

        // A value stored under "device_id_hashed" takes precedence over every platform source. It
        // is used as the raw id, so it is hashed again below.
        deviceId = sharedPreferences.getString("device_id_hashed", null);
        if (deviceId == null) {
            // From Android 10 the secure Android ID is read. Android 8 and 9 use getImei, and
            // older versions use getDeviceId.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
               deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                deviceId = telephonyManager.getImei();
            } else {
                deviceId = telephonyManager.getDeviceId();
            }


            // When the chosen source returns null, DeviceIdGenerator.generate supplies the id.
            if (deviceId == null)
                deviceId = DeviceIdGenerator.generate(context);
        }

        // A NoSuchAlgorithmException from hashing propagates out of initDeviceId before
        // buildUserAgent runs.
        hashedDeviceId = hashString(deviceId);

        buildUserAgent(context);

    }

    public static String getUserAgent() {
        return userAgent;
    }

    /**
     * Static device ID in string format.
     * Make sure initDeviceId is called before attempting to read this.
     *
     * @return id of the device
     */
    public static String getDeviceId() {
        return deviceId;
    }

    /**
     * Writes the display's width into x and its height into y of a new Point.
     */
    public static Point getScreenSize(final Display display) {
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    private static String hashString(String string) throws NoSuchAlgorithmException {
        return CryptoUtil.hash(string, 0);
    }

    public static String getHashedDeviceId(){
        return hashedDeviceId;
    }

}
