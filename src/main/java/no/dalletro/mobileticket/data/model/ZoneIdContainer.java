package no.dalletro.mobileticket.data.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

/**
 * The Class ZoneIdContainer.<br>
 * This class is used to store local caching of Zone names<br>
 * Pair consists of zone_id as key and Zone as value
 */
public final class ZoneIdContainer implements Parcelable {

	/** The zone id to name list. */
	public SparseArray<Zone> zoneIdToNameList = new SparseArray<Zone>();

	@Override
	public int describeContents() {
		return 0;
	}

	public ZoneIdContainer() {
		super();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Layout: the entry count, then one key and one Zone per entry, in key order.
		final int count = zoneIdToNameList.size();
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			out.writeInt(zoneIdToNameList.keyAt(i));
			// A null value at any index throws here.
			zoneIdToNameList.valueAt(i).writeToParcel(out, flags);
		}
		return;
	}

	private ZoneIdContainer(Parcel in) {
		zoneIdToNameList = new SparseArray<Zone>();
		final int size = in.readInt();
		for (int i = 0; i < size; i++) {
			// append is meant for keys that rise in order. That holds because writeToParcel walks
			// keyAt, and SparseArray keeps its keys sorted.
			zoneIdToNameList.append(in.readInt(), Zone.CREATOR.createFromParcel(in));
		}
		return;
	}

	public static final Parcelable.Creator<ZoneIdContainer> CREATOR = new Parcelable.Creator<ZoneIdContainer>() {
		public ZoneIdContainer createFromParcel(Parcel in) {
			return new ZoneIdContainer(in);
		}

		public ZoneIdContainer[] newArray(int size) {
			return new ZoneIdContainer[size];
		}
	};
}
