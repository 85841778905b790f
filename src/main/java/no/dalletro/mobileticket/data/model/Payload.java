/*
 * Holds a ticket's payload, parsed from a JSON string by parseJsonPayload: valid and active flags,
 * a creation time, a hash, an optional active expiration time and a list of dated colours. The
 * object also moves between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must keep the same field order. isPayloadTimeIsBeforeNow checks the device clock
 * against either this payload's creation time or the ticket's activation time, depending on the
 * ticket's internal state.
 */
package no.dalletro.mobileticket.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.data.mapping.DateUtils;
import app.data.mapping.StringUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Payload implements Parcelable {

    public int mTicketWsId;
    public int mValid;
    public int mActive;
    public String mCreation;
    public String mHash;
    public ArrayList<DailyColors> mDailyColors;
    /**
     * Private with a getter and setter; parseJsonPayload fills it only through a converted value,
     * and it stays null when the JSON gives no usable time.
     */
    private String mActiveExpirationTime;

    public Payload() {
        mDailyColors = new ArrayList<DailyColors>();
    }
    
    public int getActive() {
        return mActive;
    }

    public String getActiveExpirationTime() {
        return mActiveExpirationTime;
    }

    public String getCreation() {
        return mCreation;
    }

    public ArrayList<DailyColors> getDailyColors() {
        return mDailyColors;
    }

    public String getHash() {
        return mHash;
    }

    public int getTicketWsId() {
        return mTicketWsId;
    }

    public int getValid() {
        return mValid;
    }

    /**
     * Missing keys do not throw: optInt gives 0 and optString gives an empty string. Only
     * malformed JSON or a colours element that is not an object raises JSONException. mTicketWsId
     * is never set here and stays 0.
     */
    public static Payload parseJsonPayload(String payloadJsonString) throws JSONException {
        Payload payload = new Payload();
        final JSONObject payloadJsonObject = new JSONObject(payloadJsonString);
        payload.setActive(payloadJsonObject.optInt("active"));
        payload.setValid(payloadJsonObject.optInt("valid"));
        payload.setCreation(payloadJsonObject.optString("creation"));
        payload.setHash(payloadJsonObject.optString("hash"));
        String activeExpirationTime = payloadJsonObject.optString("active_expiration_time");
        // The expiration time is converted only when it holds a real value. An empty value or the
        // literal text "false" or "null", in any letter case, leaves mActiveExpirationTime null.
        if (!StringUtils.isEmpty(activeExpirationTime) && !activeExpirationTime.equalsIgnoreCase("false") && !activeExpirationTime.equalsIgnoreCase("null")) {
            payload.mActiveExpirationTime = Ticket.getActiveExpirationDateTimeFromStringTime(activeExpirationTime);
        }
        // optJSONArray returns null when the key is absent or not an array, and the colours list
        // then stays empty.
        final JSONArray dailyColors = payloadJsonObject.optJSONArray("colors");

        if (dailyColors != null) {

            JSONObject dailyColorObject;
            DailyColors dailyColor;

            for (int i = 0, nbOfDailyColors = dailyColors.length(); i < nbOfDailyColors; i++) {
                // getJSONObject throws JSONException if an element is not an object, which aborts
                // the whole parse.
                dailyColorObject = dailyColors.getJSONObject(i);
                dailyColor = new DailyColors();
                dailyColor.setDate(dailyColorObject.optString("date"));
                dailyColor.setHex(dailyColorObject.optString("hex"));
                dailyColor.setValid(dailyColorObject.optInt("valid"));
                payload.getDailyColors().add(dailyColor);
            }
        }
        return payload;
    }

    /**
     * Returns false only when the device clock reads earlier than the reference time. Example: in
     * state 1 with an activation time of 10:00, a clock at 09:59 gives false, and 10:00 exactly
     * gives true because before() is strict. Any state other than 0 or 1 returns true without
     * parsing anything.
     */
    public boolean isPayloadTimeIsBeforeNow(Ticket ticket) throws ParseException {
        Calendar time = Calendar.getInstance();
        int ticketInternalCurrentState = ticket.getInternalCurrentState();

        if (ticketInternalCurrentState == 0) {
            // make sure local device clock time is not before payload creation time
            Calendar localActivationTime = Calendar.getInstance();
            // Throws ParseException when the creation string does not match DateUtils.DATE_FORMAT.
            localActivationTime.setTime(DateUtils.DATE_FORMAT.parse(this.getCreation()));
            return !time.before(localActivationTime);
        } else if (ticketInternalCurrentState == 1) {
            // make sure local device clock time is not before ticket activation time
            Calendar activationTime = Calendar.getInstance();
            // The reference here is the ticket's activation time, not anything stored in this
            // payload.
            activationTime.setTime(DateUtils.DATE_FORMAT.parse(ticket.getActivationTime()));
            return !time.before(activationTime);
        }
        return true;
    }

    public void setActive(int mActive) {
        this.mActive = mActive;
    }

    public void setActiveExpirationTime(String activeExpirationTime) {
        this.mActiveExpirationTime = activeExpirationTime;
    }

    public void setCreation(String mCreation) {
        this.mCreation = mCreation;
    }

    public void setDailyColors(ArrayList<DailyColors> mDailyColors) {
        this.mDailyColors = mDailyColors;
    }

    public void setHash(String mHash) {
        this.mHash = mHash;
    }

    public void setTicketWsId(int mTicketWsId) {
        this.mTicketWsId = mTicketWsId;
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
        out.writeInt(mTicketWsId);
        out.writeInt(mValid);
        out.writeInt(mActive);
        out.writeString(mCreation);
        out.writeString(mHash);
        // writeTypedList needs DailyColors to be Parcelable. It is read back with
        // createTypedArrayList and DailyColors.CREATOR at the same position. A null list comes
        // back as null.
        out.writeTypedList(mDailyColors);
        // The expiration time is written last, after the list, and must also be read last.
        out.writeString(mActiveExpirationTime);
    }

    private Payload(Parcel in) {
        mTicketWsId = in.readInt();
        mValid = in.readInt();
        mActive = in.readInt();
        mCreation = in.readString();
        mHash = in.readString();
        mDailyColors = in.createTypedArrayList(DailyColors.CREATOR);
        mActiveExpirationTime = in.readString();
    }

    public static final Parcelable.Creator<Payload> CREATOR = new Parcelable.Creator<Payload>() {

        @Override
        public Payload createFromParcel(Parcel source) {
            return new Payload(source);
        }

        @Override
        public Payload[] newArray(int size) {
            return new Payload[size];
        }
    };
}
