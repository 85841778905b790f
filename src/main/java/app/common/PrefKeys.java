package app.common;

/**
 * Keys of the flags stored by {@link app.config.UserPrefs}.
 */
public class PrefKeys {
    /** the device's key pair is made and the security check passed */
    public static final String KEY_SECURITY_INITIALIZED = "stored_flag_security_initialized";
    public static final String KEY_STORED_FLAG_C = "stored_flag_c";
    /** the Facebook flag */
    public static final String KEY_FACEBOOK = "stored_flag_facebook";
}
