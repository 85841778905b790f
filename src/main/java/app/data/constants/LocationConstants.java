package app.data.constants;

/**
 * How a location fix is handed to the LocationUpdateService.
 */
public class LocationConstants {
    public static final String LOCATION_DATA_EXTRA = "no.dalletro.location.LOCATION_DATA_EXTRA";
}
