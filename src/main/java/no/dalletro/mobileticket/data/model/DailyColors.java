/*
 * Parcelable record of a date string, a hex string and an int validity value, with getters and
 * setters over its public fields. writeToParcel and the private Parcel constructor use the same
 * order (date, hex, valid), and the two must stay in step for CREATOR to rebuild instances
 * correctly.
 */
package no.dalletro.mobileticket.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class DailyColors implements Parcelable {

	public String mDate;
	public String mHex;
	public int mValid;

	public DailyColors() { }

	/**
	 * Reads in the order writeToParcel writes: date, hex, valid.
	 */
	private DailyColors(Parcel in) {
		mDate = in.readString();
		mHex = in.readString();
		mValid = in.readInt();
	}

	public String getDate() {
		return mDate;
	}

	public String getHex() {
		return mHex;
	}

	public int getValid() {
		return mValid;
	}

	public void setDate(String mDate) {
		this.mDate = mDate;
	}

	public void setHex(String mHex) {
		this.mHex = mHex;
	}

	public void setValid(int mValid) {
		this.mValid = mValid;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mDate);
		out.writeString(mHex);
		out.writeInt(mValid);
	}

	public static final Creator<DailyColors> CREATOR = new Creator<DailyColors>() {
		public DailyColors createFromParcel(Parcel in) {
			return new DailyColors(in);
		}

		public DailyColors[] newArray(int size) {
			return new DailyColors[size];
		}
	};

}
