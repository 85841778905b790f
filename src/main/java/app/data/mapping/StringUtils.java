package app.data.mapping;

import android.util.Patterns;

public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isValidEmail(CharSequence s) {
        return s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }
}
