/*
 * Holds one timetable entry for a stop: ids, name, direction, day type, a list of time strings and
 * the closest time with its stop position, plus trip type and a deleted flag. It is a Parcelable
 * so Android can pass it between components. writeToParcel and the private Parcel constructor must
 * handle the fields in exactly the same order, because a Parcel stores values by position, not by
 * name.
 */
package no.dalletro.mobileticket.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class NbTimetableElement implements Parcelable {

    public int id;
    public int stop_id;
    public String name;
    public int direction;
    public String day_type;
    public String closest_time;
    public ArrayList<String> alTimes;
    public int databaseStopPosition;
    public int closest_time_databaseStopPosition;
    public int tripType;
    public int deleted;

    public NbTimetableElement() {
        // alTimes starts as an empty list so callers can add times without a null check.
        this.alTimes = new ArrayList<String>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(id);
        dest.writeInt(stop_id);
        dest.writeString(name);
        dest.writeInt(direction);
        dest.writeString(day_type);
        dest.writeString(closest_time);
        // The list is written as a string list and read back with createStringArrayList at the
        // same position.
        dest.writeStringList(alTimes);
        dest.writeInt(databaseStopPosition);
        dest.writeInt(closest_time_databaseStopPosition);
        dest.writeInt(tripType);
        dest.writeInt(deleted);

    }

    private NbTimetableElement(Parcel in) {

        id = in.readInt();
        stop_id = in.readInt();
        name = in.readString();
        direction = in.readInt();
        day_type = in.readString();
        closest_time = in.readString();
        // createStringArrayList returns null when a null list was written, so alTimes can be null
        // after unparcelling even though the public constructor never leaves it so.
        alTimes = in.createStringArrayList();
        databaseStopPosition = in.readInt();
        closest_time_databaseStopPosition = in.readInt();
        tripType = in.readInt();
        deleted = in.readInt();

    }

    /**
     * Android calls CREATOR to rebuild instances from a Parcel; it must be public static and named
     * exactly CREATOR.
     */
    public static final Parcelable.Creator<NbTimetableElement> CREATOR = new Parcelable.Creator<NbTimetableElement>() {

        @Override
        public NbTimetableElement createFromParcel(Parcel source) {
            return new NbTimetableElement(source);
        }

        @Override
        public NbTimetableElement[] newArray(int size) {
            return new NbTimetableElement[size];
        }
    };

}
