/*
 * Reads and writes the user's details, credentials, location, map and timetable settings in one
 * private SharedPreferences file. One editor is created with each instance and reused, and every
 * setter puts its values and commits at once, so the write finishes before the method returns.
 * getUser and saveUser copy a User to and from matching keys field by field. saveCredentials
 * writes the username, phone and password keys on its own and overwrites the username and phone
 * entries that saveUser also uses.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import app.common.PrefKeys;

import no.dalletro.mobileticket.data.model.User;

/**
 * Class which saves values to SharedPreferences
 */
public class UserPrefs {
    // Preferences name to save
    public static final String PREFS_NAME = AppConfig.Settings.prefsName;

    /**
     * Both are created once in the constructor; every setter shares the editor, so values put by
     * one method are written by the next commit.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * The first entry is the default that getPaymentType returns.
     */
    private final static String[] paymentTypes = {
            "sms",
            "px_card"
    };

    public UserPrefs(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    private SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * True only when both password and username are non-empty; missing keys read as empty strings
     * and so count as absent.
     */
    public boolean hasCredentials() { return !getPassword().equals("") && !getUsername().equals(""); }

    public Boolean getRemember() {
        // Defaults to true, so a user who never made a choice is remembered.
        return getPrefs().getBoolean("remember", true);
    }

    public Boolean getTicketsCleared() {
        return getPrefs().getBoolean("SHARED_PREFS_V89_TICKETS_CLEARED", false);
    }

    public void setTicketsCleared(boolean flag) {
        editor.putBoolean("SHARED_PREFS_V89_TICKETS_CLEARED", flag);
        editor.commit();
    }

    public String getPassword() {
        return getPrefs().getString("password", "");
    }

    public String getPaymentType() {
        // Falls back to the first payment type, while getUser falls back to an empty string for
        // the same key.
        return getPrefs().getString("user_payment_type", paymentTypes[0]);
    }

    public void setPaymentCard(boolean enabled) {
        editor.putBoolean("user_payment_card", enabled);
        editor.commit();
    }

    public User getUser() {
        User user = new User();

        // A missing id reads as the string "0".
        user.ws_id = prefs.getString("userId", "0");

        user.username = prefs.getString("user_username", "");
        user.number = prefs.getString("user_phone_number", "");
        user.email = prefs.getString("email", "");
        user.paymentType = prefs.getString("user_payment_type", "");
        user.cardStatus = prefs.getString("user_card_status", "");
        user.smsStatus = prefs.getString("user_sms_status", "");
        // Both flags are stored as booleans and exposed as 1 or 0; saveUser stores true only for
        // exactly 1, so a value of 2 is read back as 0.
        user.canCard = prefs.getBoolean("user_payment_card", false) ? 1 : 0;
        user.canSms = prefs.getBoolean("user_payment_sms", false) ? 1 : 0;
        user.cardNumber = prefs.getString("shared_prefs_user_payment_card_nr", "");
        // When no receipt address is stored, the account email read above is used.
        user.emailReceipt = prefs.getString("email_receipt", user.email);
        user.discountCode = prefs.getString("discount_code", "");
        user.discountCodeName = prefs.getString("discount_code_name", "");
        user.discountCodeId = prefs.getString("discount_code_id", "");
        user.eurobonusNumber = prefs.getString("eurobonus_code", "");
        user.eurobonusTotalPoints = prefs.getString("eurobonus_total_points", "");
        // The password is read here, but saveUser never writes it; only saveCredentials and
        // setPassword do.
        user.password = prefs.getString("password", "");

        return user;
    }

    public String getUsername() {
        return getPrefs().getString("user_username", "");
    }

    public boolean shouldRemember() {
        return getRemember();
    }

    /**
     * Uses the same username and phone keys as saveUser, so whichever of the two runs last decides
     * the stored values.
     */
    public void saveCredentials(String password, String phoneNumber, String username) {
        editor.putString("user_username", username);
        editor.putString("user_phone_number", phoneNumber);
        editor.putString("password", password);
        editor.commit();
    }

    public void setLatitude(String latitude) {
        editor.putString("latitude", latitude);
        editor.commit();
    }

    public void setRemember(boolean remember) {
        editor.putBoolean("remember", remember);
        editor.commit();
    }

    public void setTime(String time) {
        editor.putString("time", time);
        editor.commit();
    }

    public void setPaymentType(String paymentType) {
        editor.putString("user_payment_type", paymentType);
        editor.commit();
    }

    public void setSecurityInitialized(boolean flag) {
        editor.putBoolean(PrefKeys.KEY_SECURITY_INITIALIZED, flag);
        editor.commit();
    }

    public boolean isSecurityInitialized() {
        return getPrefs().getBoolean(PrefKeys.KEY_SECURITY_INITIALIZED, false);
    }

    public void setStoredFlagC(boolean flag) {
        editor.putBoolean(PrefKeys.KEY_STORED_FLAG_C, flag);
        editor.commit();
    }

    public void setLongitude(String longitude) {
        editor.putString("longitude", longitude);
        editor.commit();
    }

    public String getTimetableLastModified() {
        return getPrefs().getString("nb_timetable_last_modified", "");
    }

    public void setLocation(boolean location) {
        editor.putBoolean("location", location);
        editor.commit();
    }

    /**
     * Stores the given string under the key that getTimetableLastModified reads.
     */
    public void setTimetableLastModified(String location) {
        editor.putString("nb_timetable_last_modified", location);
        editor.commit();
    }

    public void setPassword(String password) {
        editor.putString("password", password);
        editor.commit();
    }

    public void setStartBusStop(int id) {
        editor.putInt("startBusStop", (id));
        editor.commit();
    }

    public void saveUser(User user) {
        editor.putString("userId", user.ws_id);

        editor.putString("user_username", user.username);
        editor.putString("user_phone_number", user.number);
        editor.putString("email", user.email);
        editor.putString("user_payment_type", user.paymentType);
        editor.putString("user_card_status", user.cardStatus);
        editor.putString("user_sms_status", user.smsStatus);
        editor.putBoolean("user_payment_card", user.canCard == 1);
        editor.putBoolean("user_payment_sms", user.canSms == 1);
        editor.putString("shared_prefs_user_payment_card_nr", user.cardNumber);
        editor.putString("email_receipt", user.emailReceipt);
        editor.putString("discount_code", user.discountCode);
        editor.putString("discount_code_name", user.discountCodeName);
        editor.putString("discount_code_id", user.discountCodeId);
        editor.putString("eurobonus_code", user.eurobonusNumber);
        editor.putString("eurobonus_total_points", user.eurobonusTotalPoints);
        editor.commit();
    }

    public void saveMapCenter(String latitude, String longitude) {
        // Stores a JavaScript call that centers the map at the given position
        String javascript = "javascript:centerAt(" + latitude + "," + longitude + ",10)";
        editor.putString("javascript_map", javascript);

        editor.commit();
    }

    /**
     * Sets a long integer value, can be timestamp
     */
    public void setMilliseconds(long milliseconds) {
        editor.putLong("milliseconds", milliseconds);
        editor.commit();
    }

    public void setFacebook(boolean facebook) {
        editor.putBoolean(PrefKeys.KEY_FACEBOOK, facebook);
        editor.commit();
    }

    /**
     * Stored as an int, like the start stop, so it must be read back with getInt.
     */
    public void setEndBusStop(int id) {
        editor.putInt("endBusStop", id);
        editor.commit();
    }
}
