package app.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Payment by the Vipps app: whether it is offered and installed, and its return link.
 */
public class PaymentHelper {

    private static final String VIPPS_PACKAGE = "no.dnb.vipps";
    private static final String VIPPS_TEST_PACKAGE = "no.dnb.vipps.mt";

    /** Vipps is not offered in this build. */
    public static boolean isVippsAvailable() {
        return false;
    }

    public static boolean isVippsInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(getVippsPackageName(true), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getVippsPackageName(boolean production) {
        return production ? VIPPS_PACKAGE : VIPPS_TEST_PACKAGE;
    }

    /** Where Vipps sends the user back to the purchase screen. */
    public static String getFallbackUrl() {
        return "tide://vipps/result";
    }

    /** The query parameters of a link, as they stand in it. */
    public static Map<String, String> parseQueryParameters(String uri) {
        Map<String, String> parameters = new HashMap<>();
        String query = Uri.parse(uri).getEncodedQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(pair.substring(0, equals), pair.substring(equals + 1));
                }
            }
        }
        return parameters;
    }
}
