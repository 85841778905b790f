/*
 * Walks a cursor of bus-stop rows from the first row and maps each row to a BusStop. It measures
 * each stop's distance from the given location and keeps the cursor position of the closest one.
 * NearestStopResult holds the running best: it is seeded from the first row and replaced only by a
 * strictly smaller distance, so ties keep the earlier row. The method moves the cursor and leaves
 * it after the last row.
 */
package app.data.mapping;

import android.database.Cursor;
import android.location.Location;

import no.dalletro.mobileticket.data.model.BusStop;

public class NearestStopFinder {
    private static class NearestStopResult {
        private int index;
        private float distance;

        public int getIndex() {
            return index;
        }

        public float getDistance() {
            return distance;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public  void setDistance(float distance) {
            this.distance = distance;
        }

        public void setLocation(Location location) {

        }
    }
    /**
     * Returns the index of nearest cursor stop
     * @param location
     * @param cursor
     * @return index of nearest stop
     */
    public static int findNearestStopIndex(Location location, Cursor cursor) {
        // A null location returns 0 without touching the cursor.
        if (location == null) {
            return 0;
        }

        NearestStopResult nearestStopResult = null;

        // Each distanceBetween call writes the distance in metres into element 0 of this one-slot
        // array.
        float distances[] = new float[1];

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            BusStop busStop = DbMappers.BusStopMapper.fromCursor(cursor);

            Location stopLocation = new Location("");
            stopLocation.setLatitude(busStop.latitude);
            stopLocation.setLongitude(busStop.longitude);

            Location.distanceBetween(
                    location.getLatitude(),
                    location.getLongitude(),
                    stopLocation.getLatitude(),
                    stopLocation.getLongitude(),
                    distances);

            // The first row seeds the best result whatever its distance.
            if(cursor.isFirst()) {
                nearestStopResult = new NearestStopResult();
                nearestStopResult.setDistance(distances[0]);
                nearestStopResult.setLocation(stopLocation);
                nearestStopResult.setIndex(cursor.getPosition());
            } else {
                if(nearestStopResult != null) {
                    if(distances[0] < nearestStopResult.getDistance()) {
                        nearestStopResult.setDistance(distances[0]);
                        nearestStopResult.setLocation(stopLocation);
                        nearestStopResult.setIndex(cursor.getPosition());
                    }
                }
            }

            cursor.moveToNext();
        }

        if(nearestStopResult != null) {
            return nearestStopResult.getIndex();
        }
        // An empty cursor never seeds a result, so it also returns 0, the same value as a real
        // match on the first row.
        return 0; // Return the first index, default value



    }
}
