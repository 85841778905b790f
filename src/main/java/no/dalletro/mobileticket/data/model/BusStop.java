/*
 * Plain data record for a bus stop that can be passed between Android components as a Parcelable.
 * writeToParcel and the private Parcel constructor must handle the same fields in the same order
 * and with the same types, because a Parcel carries no field names; adding or moving a field on
 * one side only shifts every later value. CREATOR is what Android uses to rebuild instances, and
 * the public no-argument constructor leaves every field at its default for code that fills the
 * fields directly.
 */
package no.dalletro.mobileticket.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class BusStop implements Parcelable {

        public int id;
        public int ws_id;
        public int product_ws_id;

        public String name;
        public double longitude;
        public double latitude;
        public int zone_id;
        public String zone_name;
        public int fav_counter;

        public int route_id;
        public int special;
        public int line_id;
        public int entry;
        public int exit;
        public int sort_order;
        public int deleted;

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        	dest.writeInt(id);
        	dest.writeInt(ws_id);
        	dest.writeInt(product_ws_id);
        	// writeString accepts null, so name and zone_name may be null here and are read back
        	// as null.
        	dest.writeString(name);
        	// Longitude is written before latitude, and the reading constructor keeps that order.
        	dest.writeDouble(longitude);
        	dest.writeDouble(latitude);
        	dest.writeInt(zone_id);
        	dest.writeString(zone_name);
        	dest.writeInt(fav_counter);
        	dest.writeInt(route_id);
        	dest.writeInt(special);
        	dest.writeInt(line_id);
        	dest.writeInt(entry);
        	dest.writeInt(exit);
        	dest.writeInt(sort_order);
        	dest.writeInt(deleted);
        }

        /**
         * Android finds this field by the name CREATOR when unparcelling BusStop, including inside
         * Line's typed list.
         */
        public static final Parcelable.Creator<BusStop> CREATOR = new Parcelable.Creator<BusStop>() {
            public BusStop createFromParcel(Parcel in) {
                return new BusStop(in);
            }

            public BusStop[] newArray(int size) {
                        return new BusStop[size];
            }
        };

        public BusStop() {

        }

        /**
         * Reads the fields in exactly the order writeToParcel wrote them.
         */
        private BusStop(Parcel in) {
        	id = in.readInt();
        	ws_id = in.readInt();
        	product_ws_id = in.readInt();
        	name = in.readString();
        	longitude = in.readDouble();
        	latitude = in.readDouble();
        	zone_id = in.readInt();
        	zone_name = in.readString();
        	fav_counter = in.readInt();
        	route_id = in.readInt();
        	special = in.readInt();
        	line_id = in.readInt();
        	entry = in.readInt();
        	exit = in.readInt();
        	sort_order = in.readInt();
        	deleted = in.readInt();


        }

		@Override
        public int describeContents() {
                // Returns 0 because no field holds a file descriptor.
                return 0;
        }

}
