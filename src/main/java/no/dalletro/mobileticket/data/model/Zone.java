/*
 * Holds one zone record and copies it across Android parcels; writeToParcel and the private Parcel
 * constructor handle the four fields in the same order, and any new field has to be added to both
 * at the same position.
 */
package no.dalletro.mobileticket.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Zone implements Parcelable {
	public int zone_id;
	public String zone_name;
	public String county;
	public int deleted;


	public Zone() {
		super();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(zone_id);
		out.writeString(zone_name);
		out.writeString(county);
		out.writeInt(deleted);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them; ZoneIdContainer also reaches
	 * this through CREATOR in the middle of its own stream, so a mismatch would shift every
	 * following entry.
	 */
	private Zone(Parcel in) {
		zone_id = in.readInt();
		zone_name = in.readString();
		county = in.readString();
		deleted = in.readInt();
	}

	public static final Parcelable.Creator<Zone> CREATOR = new Parcelable.Creator<Zone>() {
		public Zone createFromParcel(Parcel in) {
			return new Zone(in);
		}

		public Zone[] newArray(int size) {
			return new Zone[size];
		}
	};

}
