/*
 * Route line record that holds its stops as a list of BusStop and is Parcelable, so a line and all
 * its stops can be passed together. writeToParcel writes the stop list as a typed list between the
 * scalar fields, and the Parcel constructor reads it back at the same position through
 * BusStop.CREATOR. BusStop's own parcel layout is therefore part of this one.
 */
package no.dalletro.mobileticket.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class Line implements Parcelable {
    // Properties
    public int id;
    public int ws_id;
    public String name;

    public int from_route_id;
    public int to_route_id;
    public int product_ws_id;
    public int deleted;

    public int company_id;

    public ArrayList<BusStop> alBusstops;

    @Override
    public String toString() {
        // Shows only the name.
        return "Line{"
                + "name='" + name + '\''
                + '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(ws_id);
        dest.writeString(name);
        dest.writeInt(from_route_id);
        dest.writeInt(to_route_id);
        dest.writeInt(product_ws_id);
        dest.writeInt(deleted);
        // writeTypedList writes a length and then each BusStop; a null list is written as length
        // -1.
        dest.writeTypedList(alBusstops);
        // company_id comes after the stop list, so it is read only after the whole list has been
        // consumed.
        dest.writeInt(company_id);
    }

    public static final Parcelable.Creator<Line> CREATOR = new Parcelable.Creator<Line>() {
        public Line createFromParcel(Parcel in) {
            return new Line(in);
        }

        public Line[] newArray(int size) {
            return new Line[size];
        }
    };

    public Line() {
        // Starts with an empty stop list, so stops can be added without a null check.
        alBusstops = new ArrayList<>();
    }

    private Line(Parcel in) {
        id = in.readInt();
        ws_id = in.readInt();
        name = in.readString();
        from_route_id = in.readInt();
        to_route_id = in.readInt();
        product_ws_id = in.readInt();
        deleted = in.readInt();
        // Rebuilds the list with BusStop.CREATOR; a list written as null comes back null, unlike
        // the empty list the public constructor creates.
        alBusstops = in.createTypedArrayList(BusStop.CREATOR);
        company_id= in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
