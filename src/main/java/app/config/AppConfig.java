/*
 * Holds the app's fixed configuration: connection addresses, feature toggles, tab layout, the
 * preferences file name and map defaults, nearly all as constants or as methods that return
 * constants. ApiUrls and UserPrefs read the Settings values when they load, so changing a returned
 * address here changes every endpoint built from it. AreaBounds supplies the map area boundaries,
 * and current is a shared instance for the one setting held at instance level.
 */
package app.config;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import no.dalletro.mobileticket.data.model.OnlyShowVehiclesFromThisAreaBoundariesContainer;

public class AppConfig {

    public static class Settings {

        /**
         * Names the SharedPreferences file that UserPrefs opens.
         */
        public static final String prefsName = TextUtils.isEmpty("no.dalletro.mobileticketTide.config.sharedprefs") ? "no.dalletro.mobileticket.flybuss.tide_preferences" : "no.dalletro.mobileticketTide.config.sharedprefs";

        public static String getPlayStoreUrl() {
            return "https://play.google.com/store/apps/details?id=";
        }

        public static String getBaseUrl() {
            return "https://app.coachline.example/";
        }

        /**
         * Returns the base URL, so addresses built on the server URL and on the base URL share one
         * host.
         */
        public static String getServerUrl() {
            return getBaseUrl();
        }

        public static String getPaymentProvider() {
            return "DIBS";
        }

        public static String getEmbeddedTimetableUrl() {
            return "https://www.coachline.example/ruter/bergen?embedded=true";
        }

        public static String getFallbackUrl() {
            return "";
        }

        /**
         * Returns tab names as array
         * @return Array of strings
         */
        public static String[] getTabNames() {
            // Entries are split on commas, then trimmed and upper-cased, so " map ,
            // custom_timetable_url" would also give MAP and CUSTOM_TIMETABLE_URL; this list gives
            // two tabs.
            String tabNames = "MAP,CUSTOM_TIMETABLE_URL";

            String[] tabNamesArray = tabNames.split(",");

            for (int i = 0; i < tabNamesArray.length; i++) {
                tabNamesArray[i] = tabNamesArray[i].trim().toUpperCase();
            }

            return tabNamesArray;
        }

        // Feature toggles
        public static boolean isActivationConfirmationEnabled() {
            return true;
        }

        public static boolean isDirectionChooserEnabled() {
            return false;
        }

        public static boolean isLineChooserEnabled() {
            return true;
        }

        public static boolean isFeatureFour() {
            return true;
        }

        public static boolean isFeatureFive() {
            return false;
        }

        public static boolean isFeatureSix() {
            return true;
        }

        public static boolean isFeatureSeven() {
            return true;
        }

        public static boolean isFeatureEight() {
            return true;
        }

        public static boolean isFeatureNine() {
            return true;
        }

        public static boolean isProfileDetailsOnly() {
            return true;
        }

        public static boolean isDiscountCodeEnabled() {
            return true;
        }

        public static boolean isEurobonusEnabled() {
            return false;
        }


    }

    public static class AreaBounds {
        /**
         * One area only; LatLngBounds takes the south-west corner first, and here both coordinates
         * of the first point are smaller than those of the second.
         */
        private static final OnlyShowVehiclesFromThisAreaBoundariesContainer[] boundaries = new OnlyShowVehiclesFromThisAreaBoundariesContainer[]{new OnlyShowVehiclesFromThisAreaBoundariesContainer("Bergen - Coachline", new LatLngBounds(new LatLng(60.28838, 5.226102), new LatLng(60.464158, 5.344377)))};

        /**
         * Returns an array of areas, null if there are no bounds
         *
         * @return Returns an array of areas, null if there are no bounds
         */
        public static final OnlyShowVehiclesFromThisAreaBoundariesContainer[] getBoundaries() {
            // Returns null rather than an empty array when no areas are set, so callers must check
            // for null; with the single area above it returns the array.
            return boundaries.length > 0 ? boundaries : null;
        }
    }

    // Default map center
    public static final LatLng defaultCenter = new LatLng(60.288926, 5.228215);

    // Arrow symbol variants
    public static String[] arrowSymbols = {"\u2194", "<=>", "\\u2194"};

    /**
     * Can be changed at run time, unlike the other settings.
     */
    public static boolean debugEnabled = false;

    // The configuration in force
    public static final AppConfig current = new AppConfig();

    /**
     * An instance method that always returns true, read through the shared current instance.
     */
    public boolean isPurchaseTypeVisible() {
        return true;
    }
}
