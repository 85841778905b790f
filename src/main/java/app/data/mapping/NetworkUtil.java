/*
 * Answers two connectivity questions about the active network: whether any network is connected or
 * connecting, and whether that network is also fast. isFastNetworkAvailable adds the
 * isFastNetworkType check. That check treats Wi-Fi as fast and sorts mobile subtypes by rough
 * throughput. Both methods return false instead of throwing when the service or active network is
 * missing, or when the lookup throws.
 */
package app.data.mapping;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtil {
    /**
     * Checks whether the network is currently available or not.
     *
     * @param context context
     * @return true if connected to network, otherwise false
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        } else {
            try {
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info == null) {
                    return false;
                } else {
                    // A network that is still connecting counts as available, so true does not
                    // promise that traffic can flow yet.
                    return info.isConnectedOrConnecting();
                }
            } catch (Exception e) {
                // Any exception, such as a SecurityException when the network-state permission is
                // missing, is turned into false.
                return false;
            }
        }
    }

    /**
     * Check if there is any fast connectivity
     *
     * @param context context
     * @return true if connected to fast network, otherwise false
     */
    public static boolean isFastNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        } else {
            try {
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info == null) {
                    return false;
                } else {
                    // Both conditions must hold. A fast type that is only connecting returns true,
                    // and a connected slow type returns false.
                    if (info.isConnectedOrConnecting() && isFastNetworkType(info.getType(), info.getSubtype())) {
                        return true;
                    }
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Maps type and subtype constants directly, with no system calls. For example, TYPE_MOBILE
     * with NETWORK_TYPE_LTE gives true and with NETWORK_TYPE_EDGE gives false.
     */
    public static boolean isFastNetworkType(int type, int subType) {
        if (type == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            // For mobile, the subtype decides. Subtypes whose comments show rates around 100 kbps
            // or below return false; the faster ones listed return true.
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false; // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false; // ~ 14-64 kbps
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false; // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return true; // ~ 400-1000 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return true; // ~ 600-1400 kbps
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false; // ~ 100 kbps
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return true; // ~ 2-14 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return true; // ~ 700-1700 kbps
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return true; // ~ 1-23 Mbps
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true; // ~ 400-7000 kbps
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return true; // ~ 1-2 Mbps
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return true; // ~ 5 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return true; // ~ 10-20 Mbps
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false; // ~25 kbps 
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return true; // ~ 10+ Mbps
                // Unknown
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                // Any subtype not listed here is treated as slow.
                default:
                    return false;
            }
        } else {
            // Types other than Wi-Fi and mobile, such as Ethernet, are never fast.
            return false;
        }
    }
}
