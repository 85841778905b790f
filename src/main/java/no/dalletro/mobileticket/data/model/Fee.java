/*
 * Ticket fee model: one fare type for a ticket product, with prices stored as integers that the
 * getters divide by 100, and a purchase count that the increase and decrease methods step within 0
 * to 5. getTicketPrice and getTotalCost choose the round-trip or the single price and convert it.
 * The static feeNames and feeDescriptions maps turn a fee_type_description key into string
 * resource ids. Instances travel between components as Parcelables, with writeToParcel and the
 * Parcel constructor mirroring each other field by field.
 */
package no.dalletro.mobileticket.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

import no.dalletro.mobileticket.flybuss.tide.R;

public class Fee implements Parcelable {
	@SuppressWarnings("unused")
	private static final String TAG = "Ticket";
	/**
	 * Values expected in fee_type_description; they are the keys of the feeNames and
	 * feeDescriptions maps.
	 */
	public static final String DESCRIPTION_ADULT = "adult";
	public static final String DESCRIPTION_CHILD = "child";
	public static final String DESCRIPTION_STUDENT = "student";
	public static final String DESCRIPTION_SENIOR = "senior";
	public static final String DESCRIPTION_FAMILY = "family";
	public static final String DESCRIPTION_CONSCRIPT = "conscript";
	public static final String DESCRIPTION_ARMY = "army";
	public static final String DESCRIPTION_FAMILY_1_CHILD = "family_1_adult_1_child";
	public static final String DESCRIPTION_FAMILY_4_CHILD = "family_1_adult_4_child";
	public static final String DESCRIPTION_PERIOD_TICKET = "period_ticket";

	public int wsId;
	public int ticketId;
	public int feeTypeId;
	/**
	 * Stored in hundredths; the price getters divide by 100.
	 */
	public int price = 0;
	public int price_roundtrip = 0;
	public int price_sms;
	public int price_px_card;
	public String name;
	/**
	 * Number of tickets chosen for this fee; the increase and decrease methods keep it within 0 to
	 * 5, but the setter and the constructors accept any value.
	 */
	public int count;
	public String payment;
	public String now;
	public int listPosition;
	/**
	 * setTicketSelected stores only 0 or 1, and isTicketSelected treats any non-zero value as
	 * selected.
	 */
	public int isSelected;
	public int routeId;
	public int lineWsId;
	public int productWsId;

	public String fee_type_description;
	public String fee_type_info;

	public int getRouteId() {
		return routeId;
	}

	public void setRouteId(int routeId) {
		this.routeId = routeId;
	}

	/**
	 * Sets only the ws id and the count, so the prices stay 0 and the strings stay null.
	 */
	public Fee(int ticketWsId, int count) {
		this.wsId = ticketWsId;
		this.count = count;
	}

	/**
	 * Copies prices, names, payment, time, description, route, line and product ids and info, but
	 * not ticketId, feeTypeId, count, listPosition or isSelected, so a copy starts with 0 tickets
	 * and unselected.
	 */
	public Fee(Fee feeToBeCopy) {
		this.wsId = feeToBeCopy.wsId;
		this.price = feeToBeCopy.price;
		this.price_roundtrip = feeToBeCopy.price_roundtrip;
		this.price_sms = feeToBeCopy.price_sms;
		this.price_px_card = feeToBeCopy.price_px_card;
		this.name = feeToBeCopy.name;
		this.payment = feeToBeCopy.payment;
		this.now = feeToBeCopy.now;
		this.fee_type_description = feeToBeCopy.fee_type_description;
		this.routeId = feeToBeCopy.routeId;
		this.lineWsId = feeToBeCopy.lineWsId;
		this.productWsId = feeToBeCopy.productWsId;
		this.fee_type_info = feeToBeCopy.fee_type_info;
	}

	public Fee(int wsId, int count, int price, int price_roundtrip, String name, String fee_type_description) {
		this.wsId = wsId;
		this.count = count;
		this.price = price;
		this.price_roundtrip = price_roundtrip;
		this.name = name;
		this.fee_type_description = fee_type_description;
	}

	public int getFeeTypeId() {
		return feeTypeId;
	}

	public String getFee_type_info() {
		return fee_type_info;
	}

	public int getListPosition() {
		return listPosition;
	}

	public int getTicketCounter() {
		return count;
	}

	public String getTicketPayment() {
		return payment;
	}

	public int getTicketPrice(boolean roundTrip) {
		// Integer division truncates: a stored price of 1950 returns 19, dropping the 50
		// hundredths.
		return roundTrip ? price_roundtrip / 100 : price / 100;
	}

	public int getTicketRouteId() {
		return routeId;
	}

	public String getTicketTime() {
		return now;
	}

	public String getTicketType() {
		return name;
	}

	public String getTicketTypeDescription() {
		return fee_type_description;
	}

	public int getTicketWsId() {
		return wsId;
	}

	public float getTotalCost(boolean roundTrip) {
		// Multiplies by count before a float division, so a price of 1950 with count 3 gives 58.5.
		return (roundTrip ? price_roundtrip * count : price * count) / 100f;
	}

	public boolean isTicketSelected() {
		return isSelected != 0;
	}

	public void setFee_type_info(String fee_type_info) {
		this.fee_type_info = fee_type_info;
	}

	public void setListPosition(int position) {
		this.listPosition = position;
	}

	public void setTicketCounter(int ticketCounter) {
		this.count = ticketCounter;
	}

	public void setTicketSelected(boolean selected) {
		if (!selected)
			this.isSelected = 0;
		else
			this.isSelected = 1;
	}

	/**
	 * Anonymous HashMap subclass filled by an instance initializer; both family variants map to
	 * the plain family name. A key that is not listed gives null from get.
	 */
	public static HashMap<String, Integer> feeNames = new HashMap<String, Integer>() {
		{
			put(DESCRIPTION_ADULT, R.string.fee_name_adult);
			put(DESCRIPTION_ARMY, R.string.fee_name_army);
			put(DESCRIPTION_CHILD, R.string.fee_name_child);
			put(DESCRIPTION_FAMILY, R.string.fee_name_family);
			put(DESCRIPTION_FAMILY_1_CHILD, R.string.fee_name_family);
			put(DESCRIPTION_FAMILY_4_CHILD, R.string.fee_name_family);
			put(DESCRIPTION_SENIOR, R.string.fee_name_senior);
			put(DESCRIPTION_STUDENT, R.string.fee_name_student);
			put(DESCRIPTION_PERIOD_TICKET, R.string.fee_name_period);
			put(DESCRIPTION_CONSCRIPT, R.string.fee_name_conscript);
		};
	};

	// Hashmap containing fee descriptions for tickets
	public static HashMap<String, Integer> feeDescriptions = new HashMap<String, Integer>() {
		{
			put(DESCRIPTION_ADULT, R.string.fee_description_adult);
			put(DESCRIPTION_ARMY, R.string.fee_description_army);
			put(DESCRIPTION_CHILD, R.string.fee_description_child);
			put(DESCRIPTION_FAMILY, R.string.fee_description_family);
			put(DESCRIPTION_FAMILY_1_CHILD, R.string.fee_description_family);
			put(DESCRIPTION_FAMILY_4_CHILD, R.string.fee_description_family);
			put(DESCRIPTION_SENIOR, R.string.fee_description_senior);
			put(DESCRIPTION_STUDENT, R.string.fee_description_student);
			put(DESCRIPTION_PERIOD_TICKET, R.string.fee_description_period_ticket);
			put(DESCRIPTION_CONSCRIPT, R.string.fee_description_conscript);
		};
	};

	public void resetTicketCounter() {
		count = 0;
	}

	public void decreaseNumberOfTickets() {
		// At TICKET_COUNTER_MIN_VALUE (0) the call leaves count unchanged.
		if (count > TICKET_COUNTER_MIN_VALUE)
			count--;
	}

	public void increaseNumberOfTickets() {
		// At TICKET_COUNTER_MAX_VALUE an increase is ignored, so a call at 5 leaves count at 5.
		if (count < TICKET_COUNTER_MAX_VALUE)
			count++;
	}

	/**
	 * These limits are checked only by the increase and decrease methods.
	 */
	private static final int TICKET_COUNTER_MAX_VALUE = 5;
	private static final int TICKET_COUNTER_MIN_VALUE = 0;

	@Override
	public String toString() {
		// Includes all 18 instance fields; string values are quoted except fee_type_info.
		return "" + wsId + ", ticketId=" + ticketId + ", feeTypeId=" + feeTypeId + ", price=" + price + ", price_roundtrip="
				+ price_roundtrip + ", price_sms=" + price_sms
				+ ", price_px_card=" + price_px_card + ", name='" + name + '\'' + ", count=" + count + ", payment='"
				+ payment + '\'' + ", now='" + now + '\'' + ", fee_type_description='" + fee_type_description + '\''
				+ ", listPosition=" + listPosition + ", isSelected=" + isSelected + ", routeId=" + routeId
				+ ", lineWsId=" + lineWsId + ", productWsId=" + productWsId + ", fee_type_info=" + fee_type_info + '}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Eighteen values in fixed order; the Parcel constructor must read them in the same order
		// and types, or every later field is misread.
		out.writeInt(wsId);
		out.writeInt(ticketId);
		out.writeInt(feeTypeId);
		out.writeInt(price);
		out.writeInt(price_roundtrip);
		out.writeInt(price_sms);
		out.writeInt(price_px_card);
		out.writeString(name);
		out.writeInt(count);
		out.writeString(payment);
		out.writeString(now);
		out.writeInt(listPosition);
		out.writeInt(isSelected);
		out.writeInt(routeId);
		out.writeInt(lineWsId);
		out.writeInt(productWsId);
		out.writeString(fee_type_description);
		out.writeString(fee_type_info);
	}

	public Fee() {

	}

	/**
	 * Mirrors writeToParcel field for field, including the order of ints and strings.
	 */
	private Fee(Parcel in) {
		wsId = in.readInt();
		ticketId = in.readInt();
		feeTypeId = in.readInt();
		price = in.readInt();
		price_roundtrip = in.readInt();
		price_sms = in.readInt();
		price_px_card = in.readInt();
		name = in.readString();
		count = in.readInt();
		payment = in.readString();
		now =  in.readString();
		listPosition = in.readInt();
		isSelected = in.readInt();
		routeId = in.readInt();
		lineWsId = in.readInt();
		productWsId = in.readInt();
		fee_type_description = in.readString();
		fee_type_info = in.readString();
	}

	public static final Parcelable.Creator<Fee> CREATOR = new Parcelable.Creator<Fee>() {
		public Fee createFromParcel(Parcel in) {
			return new Fee(in);
		}

		public Fee[] newArray(int size) {
			return new Fee[size];
		}
	};
}
