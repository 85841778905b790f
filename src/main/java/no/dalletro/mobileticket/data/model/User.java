/*
 * Holds a user's account fields. createUserOfJson fills them from a JSON object, and
 * createWebServiceUserUpdateParams turns a subset back into request parameters. The static helpers
 * hand credentials or the whole user to UserPrefs, and Parcelable lets the user move between
 * Android components. equals and hashCode both use all eighteen fields, including password.
 */
package no.dalletro.mobileticket.data.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.config.UserPrefs;
import app.data.mapping.StringUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data object for client user.
 */
public final class User implements Parcelable {
    public String ws_id;
    public String number;
    public String password;
    public String email;
    public String username;
    public String payment;
    public String cardStatus;
    public String smsStatus;
    public int canCard;
    public int canSms;
    public String cardNumber;
    public String emailReceipt;
    public String discountCode;
    public String discountCodeName;
    public String discountCodeId;
    public String eurobonusNumber;
    public String eurobonusTotalPoints;
    public String paymentType;

    /**
     * Overwrites the saved credentials with three empty strings instead of removing them; what
     * that means for storage is up to UserPrefs.
     */
    public static void clearUserCredentials(Context context) {
        new UserPrefs(context).saveCredentials("", "", "");
    }

    /**
     * Stores the whole user object through UserPrefs.
     */
    public static void updateUserData(Context context, User user) {
        new UserPrefs(context).saveUser(user);
    }

    /**
     * Only "id" is required, because getString throws JSONException when it is missing; every
     * other key falls back to an empty string or 0. The JSON key "payment" fills paymentType,
     * while password and payment are not touched and keep their earlier values.
     */
    public void createUserOfJson(JSONObject jUser) throws JSONException {
        this.ws_id = jUser.getString("id");
        this.number = jUser.optString("phone", "");
        this.email = jUser.optString("email", "");
        // username is always a copy of the email read just above.
        this.username = this.email;
        this.paymentType = jUser.optString("payment", "");
        this.cardStatus = jUser.optString("card_status", "");
        this.smsStatus = jUser.optString("sms_status", "");
        this.canCard = jUser.optInt("can_card", 0);
        this.canSms = jUser.optInt("can_sms", 0);
        this.cardNumber = jUser.optString("card_number", "");
        this.emailReceipt = jUser.optString("receipt_email", "");
        this.discountCode = jUser.optString("special_fee_code", "");
        this.discountCodeName = jUser.optString("fee_special_name", "");
        this.discountCodeId = jUser.optString("fee_special_id", "");
        this.eurobonusNumber = jUser.optString("sas_card", "");
        this.eurobonusTotalPoints = jUser.optString("sas_bonus_sum", "");

        // For these six fields only, the literal text "null" becomes an empty string. phone,
        // email, payment, the status fields and card_number keep such text as it is.
        if (emailReceipt.equals("null")) {
            emailReceipt = "";
        }

        if (discountCode.equals("null")) {
            discountCode = "";
        }

        if (discountCodeName.equals("null")) {
            discountCodeName = "";
        }

        if (discountCodeId.equals("null")) {
            discountCodeId = "";
        }

        if (eurobonusNumber.equals("null")) {
            eurobonusNumber = "";
        }

        if (eurobonusTotalPoints.equals("null")) {
            eurobonusTotalPoints = "";
        }

    }

    /**
     * Adds at most four entries, each only when StringUtils.isEmpty reports that field non-empty.
     * Entries already in the caller's map stay, and the same map is returned. A null map is
     * replaced by a new one. Example: if only emailReceipt is set, the result gains just
     * "receipt_email". The keys match those read in createUserOfJson, plus "password".
     */
    public HashMap<String, String> createWebServiceUserUpdateParams(HashMap<String, String> params) {

        if (params == null) {
            params = new HashMap<String, String>();
        }

        if (!StringUtils.isEmpty(this.emailReceipt)) {
            params.put("receipt_email", this.emailReceipt);
        }

        if (!StringUtils.isEmpty(this.discountCode)) {
            params.put("special_fee_code", this.discountCode);
        }

        if (!StringUtils.isEmpty(this.eurobonusNumber)) {
            params.put("sas_card", this.eurobonusNumber);
        }

        if (!StringUtils.isEmpty(this.password)) {
            params.put("password", this.password);
        }

        return params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order differs from the declaration order: username comes after cardNumber, and
        // discountCodeId comes before discountCodeName. The Parcel constructor reads in exactly
        // this order, so the two must change together.
        dest.writeString(ws_id);
        dest.writeString(number);
        dest.writeString(password);
        dest.writeString(email);
        dest.writeString(payment);
        dest.writeString(cardStatus);
        dest.writeString(smsStatus);
        dest.writeInt(canCard);
        dest.writeInt(canSms);
        dest.writeString(cardNumber);
        dest.writeString(username);
        dest.writeString(emailReceipt);
        dest.writeString(discountCode);
        dest.writeString(discountCodeId);
        dest.writeString(discountCodeName);
        dest.writeString(eurobonusNumber);
        dest.writeString(eurobonusTotalPoints);
        dest.writeString(paymentType);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Must mirror writeToParcel position by position; swapping two string reads would silently
     * exchange their values.
     */
    private User(Parcel in) {
        ws_id = in.readString();
        number = in.readString();
        password = in.readString();
        email = in.readString();
        payment = in.readString();
        cardStatus = in.readString();
        smsStatus = in.readString();
        canCard = in.readInt();
        canSms = in.readInt();
        cardNumber = in.readString();
        username = in.readString();
        emailReceipt = in.readString();
        discountCode = in.readString();
        discountCodeId = in.readString();
        discountCodeName = in.readString();
        eurobonusNumber = in.readString();
        eurobonusTotalPoints = in.readString();
        paymentType = in.readString();
    }

    /**
     * Leaves every string null and both ints 0 until createUserOfJson or direct assignment fills
     * them.
     */
    public User() {}

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        User other = (User) obj;
        if (canCard != other.canCard)
            return false;
        if (canSms != other.canSms)
            return false;
        if (cardNumber == null) {
            if (other.cardNumber != null)
                return false;
        } else if (!cardNumber.equals(other.cardNumber))
            return false;
        if (cardStatus == null) {
            if (other.cardStatus != null)
                return false;
        } else if (!cardStatus.equals(other.cardStatus))
            return false;
        if (discountCode == null) {
            if (other.discountCode != null)
                return false;
        } else if (!discountCode.equals(other.discountCode))
            return false;
        if (discountCodeId == null) {
            if (other.discountCodeId != null)
                return false;
        } else if (!discountCodeId.equals(other.discountCodeId))
            return false;
        if (discountCodeName == null) {
            if (other.discountCodeName != null)
                return false;
        } else if (!discountCodeName.equals(other.discountCodeName))
            return false;
        if (email == null) {
            if (other.email != null)
                return false;
        } else if (!email.equals(other.email))
            return false;
        if (emailReceipt == null) {
            if (other.emailReceipt != null)
                return false;
        } else if (!emailReceipt.equals(other.emailReceipt))
            return false;
        if (eurobonusNumber == null) {
            if (other.eurobonusNumber != null)
                return false;
        } else if (!eurobonusNumber.equals(other.eurobonusNumber))
            return false;
        if (eurobonusTotalPoints == null) {
            if (other.eurobonusTotalPoints != null)
                return false;
        } else if (!eurobonusTotalPoints.equals(other.eurobonusTotalPoints))
            return false;
        if (number == null) {
            if (other.number != null)
                return false;
        } else if (!number.equals(other.number))
            return false;
        if (password == null) {
            if (other.password != null)
                return false;
        } else if (!password.equals(other.password))
            return false;
        if (payment == null) {
            if (other.payment != null)
                return false;
        } else if (!payment.equals(other.payment))
            return false;
        if (paymentType == null) {
            if (other.paymentType != null)
                return false;
        } else if (!paymentType.equals(other.paymentType))
            return false;
        if (smsStatus == null) {
            if (other.smsStatus != null)
                return false;
        } else if (!smsStatus.equals(other.smsStatus))
            return false;
        if (username == null) {
            if (other.username != null)
                return false;
        } else if (!username.equals(other.username))
            return false;
        if (ws_id == null) {
            if (other.ws_id != null)
                return false;
        } else if (!ws_id.equals(other.ws_id))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same eighteen fields as equals, so equal users always hash alike. Each step
        // multiplies by 31 and adds the next field's hash, with null counting as 0. Int overflow
        // simply wraps around.
        final int prime = 31;
        int result = 1;
        result = prime * result + canCard;
        result = prime * result + canSms;
        result = prime * result + ((cardNumber == null) ? 0 : cardNumber.hashCode());
        result = prime * result + ((cardStatus == null) ? 0 : cardStatus.hashCode());
        result = prime * result + ((discountCode == null) ? 0 : discountCode.hashCode());
        result = prime * result + ((discountCodeId == null) ? 0 : discountCodeId.hashCode());
        result = prime * result + ((discountCodeName == null) ? 0 : discountCodeName.hashCode());
        result = prime * result + ((email == null) ? 0 : email.hashCode());
        result = prime * result + ((emailReceipt == null) ? 0 : emailReceipt.hashCode());
        result = prime * result + ((eurobonusNumber == null) ? 0 : eurobonusNumber.hashCode());
        result = prime * result + ((eurobonusTotalPoints == null) ? 0 : eurobonusTotalPoints.hashCode());
        result = prime * result + ((number == null) ? 0 : number.hashCode());
        result = prime * result + ((password == null) ? 0 : password.hashCode());
        result = prime * result + ((payment == null) ? 0 : payment.hashCode());
        result = prime * result + ((paymentType == null) ? 0 : paymentType.hashCode());
        result = prime * result + ((smsStatus == null) ? 0 : smsStatus.hashCode());
        result = prime * result + ((username == null) ? 0 : username.hashCode());
        result = prime * result + ((ws_id == null) ? 0 : ws_id.hashCode());
        return result;
    }
}
