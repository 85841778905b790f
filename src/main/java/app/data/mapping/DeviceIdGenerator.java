package app.data.mapping;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.UserPrefs;

import java.util.UUID;

/**
 * A device id for devices that give none: made once and kept where DeviceInfo reads it first.
 */
public class DeviceIdGenerator {

    public static String generate(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(UserPrefs.PREFS_NAME, Context.MODE_PRIVATE);
        String id = UUID.randomUUID().toString();
        preferences.edit().putString("device_id_hashed", id).apply();
        return id;
    }
}
