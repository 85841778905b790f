/*
 * Pairs a display name with a map rectangle (LatLngBounds) so the two travel together as one
 * value.
 */
package no.dalletro.mobileticket.data.model;

import com.google.android.gms.maps.model.LatLngBounds;

public class OnlyShowVehiclesFromThisAreaBoundariesContainer {

    public String mName;
    public LatLngBounds mLatLngBounds;

    public OnlyShowVehiclesFromThisAreaBoundariesContainer(String name, LatLngBounds latLngBounds) {
        mName = name;
        mLatLngBounds = latLngBounds;
    }
}
