/*
 * Describes one ticket product: its web service ids, product type, type code, topology and image,
 * plus a return-ticket value. toContentValues turns it into a row keyed by the product table
 * column names in MobileTicketContract. As a Parcelable it can also move between Android
 * components. The class also defines string constants for three topology kinds and four ticket
 * kinds.
 */
package no.dalletro.mobileticket.data.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import no.dalletro.mobileticket.data.provider.MobileTicketContract;

public final class Product implements Parcelable {
    
    /**
     * Topology kinds as plain strings; they are matched by exact text.
     */
    public static final String TOPOLOGY_LINE = "line";
    public static final String TOPOLOGY_STOP_STOP = "stop_stop";
    public static final String TOPOLOGY_ZONE_ZONE_SIMPLE = "zone_zone_simple";

    /**
     * Ticket kind codes as plain strings.
     */
    public static final String SINGLE_TICKET = "single_ticket";
    public static final String PERIOD_TICKET_30_DAY = "period_ticket_30_day";
    public static final String TRANSFER_TICKET = "transfer_ticket";
    public static final String VALUE_CARD = "value_card";

    public int wsId;
    public String modified;
    public int wsProductTypeId;
    public String typeCode;
    public int wsTopologyId;
    public String topologyName;
    public String topologyType;
    public String imageUri;
    public int returnTicket;

    public Product() {}

    /**
     * Each key comes from the contract column's getName(), so renaming a column there changes the
     * key here. Note that imageUri goes into the IMAGE_URL column. A null string field is stored
     * as a null value, and int fields are always present.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
    
        values.put(MobileTicketContract.ProductTable.ProductColumns.WS_ID.getName(), wsId);
        values.put(MobileTicketContract.ProductTable.ProductColumns.MODIFIED.getName(), modified);
        values.put(MobileTicketContract.ProductTable.ProductColumns.WS_PRODUCT_TYPE_ID.getName(), wsProductTypeId);
        values.put(MobileTicketContract.ProductTable.ProductColumns.TYPE_CODE.getName(), typeCode);
        values.put(MobileTicketContract.ProductTable.ProductColumns.WS_TOPOLOGY_ID.getName(), wsTopologyId);
        values.put(MobileTicketContract.ProductTable.ProductColumns.TOPOLOGY_NAME.getName(), topologyName);
        values.put(MobileTicketContract.ProductTable.ProductColumns.TOPOLOGY_TYPE.getName(), topologyType);
        values.put(MobileTicketContract.ProductTable.ProductColumns.IMAGE_URL.getName(), imageUri);
        values.put(MobileTicketContract.ProductTable.ProductColumns.RETURN_TICKET.getName(), returnTicket);
    
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match the private Parcel constructor field by field. Adding a field
        // means adding it at the same position in both places.
        out.writeInt(wsId);
        out.writeString(modified);
        out.writeInt(wsProductTypeId);
        out.writeString(typeCode);
        out.writeInt(wsTopologyId);
        out.writeString(topologyName);
        out.writeString(topologyType);
        out.writeString(imageUri);
        out.writeInt(returnTicket);
    }

    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {

        @Override
        public Product createFromParcel(Parcel source) {
            return new Product(source);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    /**
     * Reads in the same order as writeToParcel; a mismatch would shift every later value into the
     * wrong field.
     */
    private Product(Parcel in) {
        wsId = in.readInt();
        modified = in.readString();
        wsProductTypeId = in.readInt();
        typeCode = in.readString();
        wsTopologyId = in.readInt();
        topologyName = in.readString();
        topologyType = in.readString();
        imageUri = in.readString();
        returnTicket = in.readInt();
    }
}
