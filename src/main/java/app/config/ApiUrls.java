/*
 * Builds every server address as a static constant when the class first loads, from the base and
 * server URLs supplied by AppConfig.Settings. Each resource has a base path under the api prefix,
 * plus a query form that appends one fixed format and platform suffix. Fields are initialised in
 * declaration order, so a constant can only be built from constants declared above it.
 */
package app.config;

public class ApiUrls {

    public static final String playStoreUrl = AppConfig.Settings.getPlayStoreUrl();

    public static final String baseUrl = AppConfig.Settings.getBaseUrl();

    public static final String serverUrl = AppConfig.Settings.getServerUrl();

    /**
     * apiUrl is built on the base URL and legacyApiUrl on the server URL; only the log endpoints
     * use the legacy prefix, and while getServerUrl returns getBaseUrl the two prefixes are equal.
     */
    public static final String apiUrl = baseUrl + "api/";
    public static final String legacyApiUrl = serverUrl + "api/";

    private static final String FACEBOOK_CALLBACK_URL = baseUrl + "portal/register/";

    // Terms
    public static final String termsUrl = apiUrl + "terms";
    private static final String termsEulaUrl = termsUrl + "/type/eula/format/json/p/android/v/8/pv/93/";

    // Map URLs
    public static final String mapUrl = baseUrl + "map/";
    private static final String phoneUrl = mapUrl + "phone/";

    // User URLs
    public static final String userUrl = apiUrl + "user/";
    public static final String userQueryUrl = userUrl + "format/json/p/android/v/8/pv/93/";

    // Cart rules URLs
    public static final String cartRulesUrl = apiUrl + "cart_rules/";
    public static final String cartRulesQueryUrl = cartRulesUrl + "format/json/p/android/v/8/pv/93/";

    // Log URLs
    public static final String logUrl = legacyApiUrl + "log/";
    public static final String logQueryUrl = logUrl + "format/json/p/android/v/8/pv/93/";

    // Card URLs
    public static final String cardUrl = apiUrl + "card/";
    public static final String cardQueryUrl = cardUrl + "format/json/p/android/v/8/pv/93/";

    // Line URLs
    public static final String lineUrl = apiUrl + "line/";
    public static final String lineQueryUrl = lineUrl + "format/json/p/android/v/8/pv/93/";

    // Product URLs
    public static final String productUrl = apiUrl + "product/";
    public static final String productQueryUrl = productUrl + "format/json/p/android/v/8/pv/93/";

    // BusStop URLs
    public static final String busStopUrl = apiUrl + "bus_stop/";
    private static final String busStopQueryUrl = busStopUrl + "format/json/p/android/v/8/pv/93/";
    /**
     * Route lookups append to the bus stop path without the query suffix.
     */
    public static final String busStopRouteUrl = busStopUrl + "route/";

    // Zone URLs
    public static final String zoneUrl = apiUrl + "zone/";
    private static final String zoneQueryUrl = zoneUrl + "format/json/p/android/v/8/pv/93/";

    // Fee URLs
    public static final String feeUrl = apiUrl + "fee/";
    private static final String feeQueryUrl = feeUrl + "format/json/p/android/v/8/pv/93/";

    // County URLs
    public static final String countyUrl = apiUrl + "county/";
    private static final String countyQueryUrl = countyUrl + "format/json/p/android/v/8/pv/93/";

    // Ticket URLs
    public static final String ticketUrl = apiUrl + "ticket/";
    public static final String ticketQueryUrl = ticketUrl + "format/json/p/android/v/8/pv/93/";
    /**
     * Callers append a ticket id, so the finished address is the ticket query suffix, then id/,
     * then the value.
     */
    public static final String ticketByIdUrl = ticketUrl + "format/json/p/android/v/8/pv/93/id/";

    // Ticket types that denote an unpaid ticket
    public static final String[] unpayedTicketTypes = {
            "NETS TICKET UNPAYED"
    };

}
