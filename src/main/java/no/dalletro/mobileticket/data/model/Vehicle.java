package no.dalletro.mobileticket.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Class Vehicle.
 */
public final class Vehicle implements Parcelable {

	/** The plate. */
	public String plate;
	/** The last gps time. */
	public String lastGpsTime;
	/** The last latitude. */
	public double lastLatitude;
	/** The last longitude. */
	public double lastLongitude;
	/** The last speed. */
	public double lastSpeed;
	/** The last course. */
	public double lastCourse;

	/** The Constant DEGREE_45. */
	public static double DEGREE_45 = 45;

	/** The Constant JSON_PLATE. */
	public static String JSON_PLATE = "json_plate";
	/** The Constant JSON_LAST_GPS_TIME. */
	public static String JSON_LAST_GPS_TIME = "json_last_gps_time";
	/** The Constant JSON_LAST_LATITUDE. */
	public static String JSON_LAST_LATITUDE = "json_last_latitude";
	/** The Constant JSON_LAST_LONGITUDE. */
	public static String JSON_LAST_LONGITUDE = "json_last_longitude";
	/** The Constant JSON_LAST_SPEED. */
	public static String JSON_LAST_SPEED = "json_last_speed";
	/** The Constant JSON_LAST_COURSE. */
	public static String JSON_LAST_COURSE = "json_last_course";

	/**
	 * Instantiates a new vehicle.
	 */
	public Vehicle() {
		super();
	}

	/**
	 * Checks if is value between.
	 * 
	 * @param a
	 *            the a
	 * @param b
	 *            the b
	 * @param value
	 *            the value
	 * @return true, if is value between
	 */
	private boolean isValueBetween(double a, double b, double value) {
		// Both bounds are inclusive.
		if ((value >= a) && (value <= b)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Gets the closest icon degree by course.
	 * 
	 * @return the closest icon degree by course
	 */
	public int getClosestIconDegreeByCourse() {

		// The course is turned 90 degrees before snapping to an icon angle. For example, a course
		// of 300 gives 390, which wraps to 30 and returns 45. Only one 360 is subtracted. A course
		// below -90, or 630 and above, stays out of range and reaches the final branch, returning
		// 0.
		double value = lastCourse + 90;
		if (value > 359) {
			value = value - 360;
		}

		// Ranges include both ends, so a value on a border such as 22.5 matches the earlier
		// branch. Values above 359 and below 360 match no range and fall through to the final
		// return of 0.
		if (isValueBetween(0, 22.5, value) || isValueBetween(337.5, 359, value)) {
			return 0;
		} else if (isValueBetween(22.5, 22.5 + DEGREE_45, value)) {
			return 45;
		} else if (isValueBetween(67.5, 67.5 + DEGREE_45, value)) {
			return 90;
		} else if (isValueBetween(112.5, 112.5 + DEGREE_45, value)) {
			return 135;
		} else if (isValueBetween(157.5, 157.5 + DEGREE_45, value)) {
			return 180;
		} else if (isValueBetween(202.5, 202.5 + DEGREE_45, value)) {
			return 225;
		} else if (isValueBetween(247.5, 247.5 + DEGREE_45, value)) {
			return 270;
		} else if (isValueBetween(292.5, 292.5 + DEGREE_45, value)) {
			return 315;
		} else {
			return 0;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the plate is hashed, which keeps this consistent with equals.
		result = prime * result + ((plate == null) ? 0 : plate.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Equality rests on the plate alone. Two vehicles with the same plate are equal whatever
		// their position, and two null plates are equal.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Vehicle other = (Vehicle) obj;
		if (plate == null) {
			if (other.plate != null)
				return false;
		} else if (!plate.equals(other.plate))
			return false;
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor.
		dest.writeString(plate);
		dest.writeString(lastGpsTime);
		dest.writeDouble(lastLatitude);
		dest.writeDouble(lastLongitude);
		dest.writeDouble(lastSpeed);
		dest.writeDouble(lastCourse);

	}

	/**
	 * Instantiates a new vehicle.
	 * 
	 * @param in
	 *            the in
	 */
	private Vehicle(Parcel in) {
		// Reads the fields in the same order writeToParcel wrote them.
		plate = in.readString();
		lastGpsTime = in.readString();
		lastLatitude = in.readDouble();
		lastLongitude = in.readDouble();
		lastSpeed = in.readDouble();
		lastCourse = in.readDouble();
	}

	/** The Constant CREATOR. */
	public static final Parcelable.Creator<Vehicle> CREATOR = new Parcelable.Creator<Vehicle>() {
		public Vehicle createFromParcel(Parcel in) {
			return new Vehicle(in);
		}

		public Vehicle[] newArray(int size) {
			return new Vehicle[size];
		}
	};

}
