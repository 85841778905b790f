/*
 * Bundles a ticket with its list of fees so both can travel through one Parcel.
 */
package no.dalletro.mobileticket.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class TicketDataContainer implements Parcelable {

    public Ticket ticket;
    public ArrayList<Fee> ticketFeeData;

    public TicketDataContainer() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The ticket is written inline with its own writeToParcel, not with writeParcelable, so no
        // class name is stored. The constructor must rebuild it with Ticket.CREATOR at the same
        // position. A null ticket throws NullPointerException here.
        ticket.writeToParcel(out, flags);
        out.writeTypedList(ticketFeeData);
    }

    public static final Parcelable.Creator<TicketDataContainer> CREATOR = new Parcelable.Creator<TicketDataContainer>() {

        @Override
        public TicketDataContainer createFromParcel(Parcel source) {
            return new TicketDataContainer(source);
        }

        @Override
        public TicketDataContainer[] newArray(int size) {
            return new TicketDataContainer[size];
        }
    };

    private TicketDataContainer(Parcel in) {
        ticket = Ticket.CREATOR.createFromParcel(in);
        // The fee list follows the ticket. A null list written by writeTypedList comes back as
        // null.
        ticketFeeData = in.createTypedArrayList(Fee.CREATOR);
    }

}
