/*
 * Maps the app's transport data (lines, products, timetable departures, tickets, bus stops and
 * fees) between model objects, JSON and the rows of the ticket content provider. Each nested
 * mapper holds the projections, selection strings and sort clauses for one table, plus static
 * methods that read a Cursor into a model or turn a model into ContentValues. Most cursor readers
 * take each column from the fixed position its column enum reports, so they need cursors that
 * carry every column in that layout; loadAllStops instead looks columns up by name. Helpers that
 * run their own query close the cursor themselves, while readAll, the fromCursor methods and
 * readAt with close set to false leave closing to the caller.
 */
package app.data.mapping;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import app.error.RequestException;
import app.model.special.SpecialType;
import app.ticket.parse.TimetableParser.TimetableEntry;
import app.ticket.parse.TimetableParser.TimetableStop;
import no.dalletro.mobileticket.data.model.BusStop;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.Line;
import no.dalletro.mobileticket.data.model.Product;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.provider.MobileTicketContract;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.BusStopTable;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.BusStopTable.BusStopColumns;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.FeeTypeTable.FeeTypeColumns;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.LineTable;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.ProductTable;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.TicketTable;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.TimetableTable;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.TimetableTable.TimetableColumns;
import no.dalletro.mobileticket.data.provider.query.SelectionBuilder;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class DbMappers {

    /**
     * Returns null when the key is absent or holds JSON null, since isNull covers both cases.
     * Otherwise optString gives the value as text, so a number such as 12 comes back as "12".
     */
    public static String optNullableString(JSONObject json, String key) {

        if (json.isNull(key)) {
            return null;
        } else {
            return json.optString(key);
        }
    }

    /**
     * Reads and writes rows of the line table; each row ties a line to one product through
     * PRODUCT_WS_ID.
     */
    public static class LineMapper {

        /**
         * A one-column projection holding only NAME. It does not fit fromCursor, which reads
         * columns at fixed positions beyond the first.
         */
        public static final String[] NAME_PROJECTION = new String[]{MobileTicketContract.LineTable.LineColumns.NAME.getName()};
        /**
         * Needs one argument, the product's ws id as a string, bound to the placeholder.
         */
        public static final String SELECTION_BY_PRODUCT = MobileTicketContract.LineTable.LineColumns.PRODUCT_WS_ID.getName() + " = ?";

        /**
         * Returns the first line found for the product. If the query yields no cursor or no rows,
         * it returns a freshly constructed Line instead of null, so callers must tell "not found"
         * apart by its default field values.
         */
        public static Line loadByProduct(Context context, int product_ws_id) {

            Line line = new Line();
            ContentResolver resolver = context.getContentResolver();

            // The null projection returns all columns, which fromCursor needs because it reads
            // each column by position rather than by name.
            Cursor cursor = resolver.query(MobileTicketContract.LineTable.LINE_URI, null, SELECTION_BY_PRODUCT, new String[]{Integer.toString(product_ws_id)}, null);

            if (cursor != null) {

                // Only the first matching row is used; any further lines for the same product are
                // ignored.
                if (cursor.moveToFirst()) {

                    line = LineMapper.fromCursor(cursor);
                }
                cursor.close();
            }
            return line;
        }

        /**
         * Equality filter on WS_ID that takes one string argument.
         */
        public static final String SELECTION_BY_WS_ID = MobileTicketContract.LineTable.LineColumns.WS_ID.getName() + " = ?";

        /**
         * Reads the row the cursor currently points at and does not move it. Each value is taken
         * at the index given by getIndex(), so the cursor must carry the full column set in that
         * order.
         */
        public static Line fromCursor(Cursor cursor) {

            Line line = new Line();
            line.id = cursor.getInt(LineTable.LineColumns._ID.getIndex());
            line.ws_id = cursor.getInt(LineTable.LineColumns.WS_ID.getIndex());
            line.from_route_id = cursor.getInt(LineTable.LineColumns.FROM_ROUTE_ID.getIndex());
            line.to_route_id = cursor.getInt(LineTable.LineColumns.TO_ROUTE_ID.getIndex());
            line.name = cursor.getString(LineTable.LineColumns.NAME.getIndex());
            line.product_ws_id = cursor.getInt(LineTable.LineColumns.PRODUCT_WS_ID.getIndex());
            line.deleted = cursor.getInt(LineTable.LineColumns.DELETED.getIndex());
            line.company_id = cursor.getInt(LineTable.LineColumns.COMPANY_ID.getIndex());
            return line;
        }

        /**
         * Leaves out _ID, so an insert with these values lets the provider assign the row id. The
         * column set is otherwise the same one that fromCursor reads back.
         */
        public static ContentValues toContentValues(Line line) {

            ContentValues values = new ContentValues();
            values.put(LineTable.LineColumns.WS_ID.getName(), line.ws_id);
            values.put(LineTable.LineColumns.NAME.getName(), line.name);
            values.put(LineTable.LineColumns.FROM_ROUTE_ID.getName(), line.from_route_id);
            values.put(LineTable.LineColumns.TO_ROUTE_ID.getName(), line.to_route_id);
            values.put(LineTable.LineColumns.PRODUCT_WS_ID.getName(), line.product_ws_id);
            values.put(LineTable.LineColumns.DELETED.getName(), line.deleted);
            values.put(LineTable.LineColumns.COMPANY_ID.getName(), line.company_id);
            return values;
        }
    }

    /**
     * Reads product rows; fromCursor here positions the cursor itself, unlike the line and
     * bus-stop readers.
     */
    public static class ProductMapper {

        /**
         * Lists every column fromCursor reads, in the order whose positions getIndex() is expected
         * to match.
         */
        public static final String[] PROJECTION = new String[]{
                ProductTable.ProductColumns._ID.getName(),
                ProductTable.ProductColumns.MODIFIED.getName(),
                ProductTable.ProductColumns.WS_ID.getName(),
                ProductTable.ProductColumns.WS_PRODUCT_TYPE_ID.getName(),
                ProductTable.ProductColumns.TYPE_CODE.getName(),
                ProductTable.ProductColumns.WS_TOPOLOGY_ID.getName(),
                ProductTable.ProductColumns.TOPOLOGY_NAME.getName(),
                ProductTable.ProductColumns.TOPOLOGY_TYPE.getName(),
                ProductTable.ProductColumns.IMAGE_URL.getName(),
                ProductTable.ProductColumns.RETURN_TICKET.getName()
        };

        /**
         * Narrow projection pairing a product's ws id with its topology type. It is meant for
         * lookups, not for fromCursor.
         */
        public static final String[] TYPE_PROJECTION = new String[]{
                ProductTable.ProductColumns.WS_ID.getName(),
                ProductTable.ProductColumns.TOPOLOGY_TYPE.getName()
        };

        /**
         * Matches rows whose RETURN_TICKET flag is 0. It takes no arguments.
         */
        public static final String SELECTION_RETURN_TICKET = ProductTable.ProductColumns.RETURN_TICKET.getName() + " = 0 ";

        /**
         * Builds the WS_ID filter with SelectionBuilder, queries all columns and hands the cursor
         * to fromCursor. The result is null when there is no cursor or no matching row.
         */
        public static Product queryByWsId(Context context, int ws_id) {

            SelectionBuilder builder = new SelectionBuilder();
            builder.where(ProductTable.ProductColumns.WS_ID, ws_id);
            ContentResolver resolver = context.getContentResolver();
            // The sort argument also carries "LIMIT 1", so the provider returns at most one row,
            // the one with the lowest ws id among matches.
            Cursor cursor = resolver.query(ProductTable.PRODUCT_URI, null, builder.getSelection(), builder.getSelectionArgs(), ProductTable.ProductColumns.WS_ID.getName() + " LIMIT 1");
            Product product = fromCursor(cursor);
            if (cursor != null) cursor.close();
            return product;
        }

        /**
         * Always reads the first row, because it calls moveToFirst, whatever position the cursor
         * had. It returns null for a null or empty cursor and never closes the cursor.
         */
        public static Product fromCursor(Cursor cursor) {

            if (cursor != null) {

                if (cursor.moveToFirst()) {

                    Product product = new Product();
                    product.wsId = cursor.getInt(ProductTable.ProductColumns.WS_ID.getIndex());
                    product.imageUri = cursor.getString(ProductTable.ProductColumns.IMAGE_URL.getIndex());
                    product.modified = cursor.getString(ProductTable.ProductColumns.MODIFIED.getIndex());
                    product.typeCode = cursor.getString(ProductTable.ProductColumns.TYPE_CODE.getIndex());
                    product.wsTopologyId = cursor.getInt(ProductTable.ProductColumns.WS_TOPOLOGY_ID.getIndex());
                    product.topologyName = cursor.getString(ProductTable.ProductColumns.TOPOLOGY_NAME.getIndex());
                    product.topologyType = cursor.getString(ProductTable.ProductColumns.TOPOLOGY_TYPE.getIndex());
                    product.typeCode = cursor.getString(ProductTable.ProductColumns.TYPE_CODE.getIndex());
                    product.wsProductTypeId = cursor.getInt(ProductTable.ProductColumns.WS_PRODUCT_TYPE_ID.getIndex());
                    product.returnTicket = cursor.getInt(ProductTable.ProductColumns.RETURN_TICKET.getIndex());

                    return product;
                }
            }
            return null;
        }
    }

    /**
     * Turns parsed timetable stops into departure rows and supplies the selections and sort orders
     * used to read them back.
     */
    public static class TimetableMapper {

        /**
         * Sorts departures by the millisecond value that buildDepartureValues stores. Departures
         * before 03:00 therefore sort after the late-evening ones.
         */
        public static final String ORDER_BY_TIME = TimetableColumns.TIME.getName() + " ASC";
        public static final String ORDER_BY_STOP = TimetableColumns.STOP_ID.getName() + " ASC";
        /**
         * Excludes rows whose DAY_TYPE is exactly '67', '6' or '7'. LIKE with no wildcard compares
         * the whole value, and in SQLite it ignores ASCII case.
         */
        public static final String SELECTION_NORMAL_DAYS = TimetableColumns.DAY_TYPE.getName() + " NOT LIKE '67' AND " + TimetableColumns.DAY_TYPE.getName() + " NOT LIKE '6'  AND " + TimetableColumns.DAY_TYPE.getName() + " NOT LIKE '7'";
        /**
         * Excludes DAY_TYPE values starting with 'DX6' and the exact value '7'.
         */
        public static final String SELECTION_SATURDAYS = TimetableColumns.DAY_TYPE.getName() + " NOT LIKE 'DX6%' AND " + TimetableColumns.DAY_TYPE.getName() + " NOT LIKE '7'";
        /**
         * Excludes DAY_TYPE values that start with 'DX' and end with '7', and the exact value '6'.
         */
        public static final String SELECTION_SUNDAYS = TimetableColumns.DAY_TYPE.getName() + " NOT LIKE 'DX%7' AND " + TimetableColumns.DAY_TYPE.getName() + " NOT LIKE '6'";
        public static final String[] PROJECTION_DISTINCT_STOPS = new String[]{
                "DISTINCT " + TimetableColumns.STOP_ID + "," + TimetableColumns.NAME.getName()};

        /**
         * Builds one row per timetable entry of every stop. The stop's id, name, direction and
         * trip type are copied into each of its rows, and each row is marked not deleted. Map
         * order decides the row order, so readers should sort with ORDER_BY_TIME or ORDER_BY_STOP.
         */
        public static ContentValues[] buildDepartureValues(HashMap<Integer, TimetableStop> stops) {

            Calendar instance = Calendar.getInstance();
            // All departures are placed on one fixed base day. Their TIME values then differ only
            // by time of day, and only hour, minute and day of month change from row to row.
            instance.set(2012, 1, 1);

            ArrayList<ContentValues> all = new ArrayList<>();

            for (Map.Entry<Integer, TimetableStop> entry : stops.entrySet()) {

                TimetableStop value = entry.getValue();

                String stop_name = value.getName();
                int stop_id = value.getId();

                int direction = value.getDirection();
                int trip_type = value.getType();

                if (value.entries.size() > 0) {

                    // one row per timetable entry (day type and departure time)

                    for (TimetableEntry day : value.entries) {

                        ContentValues values = new ContentValues();
                        values.put(TimetableTable.TimetableColumns.STOP_ID.getName(), stop_id);
                        values.put(TimetableTable.TimetableColumns.NAME.getName(), stop_name);
                        values.put(TimetableTable.TimetableColumns.DIRECTION.getName(), direction);
                        values.put(TimetableTable.TimetableColumns.TRIP_TYPE.getName(), trip_type);
                        values.put(TimetableTable.TimetableColumns.DAY_TYPE.getName(), day.getDaytype());
                        values.put(TimetableTable.TimetableColumns.DELETED.getName(), 0);

                        // The entry's content must look like "HH:mm". A value without ':' makes
                        // the minute lookup throw ArrayIndexOutOfBoundsException, and a
                        // non-numeric part throws NumberFormatException. Either error aborts the
                        // whole build, and any parts after the minutes are ignored.
                        String[] timeOfDepartures = day.getContent().split(":");

                        instance.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeOfDepartures[0]));
                        instance.set(Calendar.MINUTE, Integer.parseInt(timeOfDepartures[1]));

                        // Hours 0 to 2 are moved to the next day so they count as later than the
                        // same evening. For example, "23:45" stays on day 1 while "01:10" goes to
                        // day 2, so 01:10 sorts after 23:45. An entry at "02:59" is moved as well,
                        // but "03:00" is not.
                        if (instance.get(Calendar.HOUR_OF_DAY) >= 0 && instance.get(Calendar.HOUR_OF_DAY) <= 2) {

                            instance.set(Calendar.DAY_OF_MONTH, 2);
                        }

                        values.put(TimetableTable.TimetableColumns.TIME.getName(), instance.getTimeInMillis());

                        // Resets to day 1 because the shared Calendar is reused. Without this,
                        // every entry after an early-morning one would stay on day 2.
                        instance.set(Calendar.DAY_OF_MONTH, 1);

                        all.add(values);
                    }
                }
            }

            // Returns an empty array when no stop has entries. The array suits bulk inserts into
            // the timetable table.
            return all.toArray(new ContentValues[all.size()]);
        }

    }

    /**
     * Maps tickets to and from the ticket table, and holds the per-user selections used to list
     * and filter them.
     */
    public static class TicketMapper {

        public static final String[] PROJECTION = new String[]{
                TicketTable.TicketColumns._ID.getName(),
                TicketTable.TicketColumns.WS_ID.getName()
        };

        /**
         * Writes the full ticket row without _ID. The expired and activated flags come from the
         * ticket's accessor methods, not from raw fields.
         */
        public static ContentValues toContentValues(Ticket ticket) {

            ContentValues values = new ContentValues();
            values.put(TicketTable.TicketColumns.WS_ID.getName(), ticket.ws_id);
            values.put(TicketTable.TicketColumns.CREATION.getName(), ticket.creation);
            values.put(TicketTable.TicketColumns.PUBLIC_KEY.getName(), ticket.public_key);
            values.put(TicketTable.TicketColumns.USER_ID.getName(), ticket.user_id);
            values.put(TicketTable.TicketColumns.ACTIVATION.getName(), ticket.activation);
            values.put(TicketTable.TicketColumns.HASH.getName(), ticket.hash);
            values.put(TicketTable.TicketColumns.DEVICE_HASH.getName(), ticket.device_hash);
            values.put(TicketTable.TicketColumns.PRICE.getName(), ticket.price);
            values.put(TicketTable.TicketColumns.TAX.getName(), ticket.tax);
            values.put(TicketTable.TicketColumns.FROM_ZONE_ID.getName(), ticket.from_zone_id);
            values.put(TicketTable.TicketColumns.TO_ZONE_ID.getName(), ticket.to_zone_id);
            values.put(TicketTable.TicketColumns.FROM_BUS_STOP_WS_ID.getName(), ticket.from_bus_stop_ws_id);
            values.put(TicketTable.TicketColumns.TO_BUS_STOP_WS_ID.getName(), ticket.to_bus_stop_ws_id);
            // PAYLOAD stores whatever getTodaysAnimationColor returns. readTicket restores it
            // through setTodaysAnimationColor, so the two must stay symmetric.
            values.put(TicketTable.TicketColumns.PAYLOAD.getName(), ticket.getTodaysAnimationColor());
            values.put(TicketTable.TicketColumns.ORDER_LINES.getName(), ticket.ticket_order_lines);
            values.put(TicketTable.TicketColumns.FROM_BUS_STOP_NAME.getName(), ticket.from_bus_stop_name);
            values.put(TicketTable.TicketColumns.TO_BUS_STOP_NAME.getName(), ticket.to_bus_stop_name);
            values.put(TicketTable.TicketColumns.VALID.getName(), ticket.valid);
            values.put(TicketTable.TicketColumns.ACTIVE.getName(), ticket.active);
            values.put(TicketTable.TicketColumns.TICKET_IS_ONLINE.getName(), ticket.ticket_is_online);
            values.put(TicketTable.TicketColumns.INTERNAL_CURRENT_STATE.getName(), ticket.internalCurrentState);
            values.put(TicketTable.TicketColumns.PRODUCT_ID.getName(), ticket.product_id);
            values.put(TicketTable.TicketColumns.TYPE_CODE.getName(), ticket.type_code);
            values.put(TicketTable.TicketColumns.LINE_ID.getName(), ticket.line_id);
            values.put(TicketTable.TicketColumns.ROUTE_ID.getName(), ticket.route_id);
            values.put(TicketTable.TicketColumns.SIGN.getName(), ticket.sign);
            values.put(TicketTable.TicketColumns.IS_ROUNDTRIP.getName(), ticket.isRoundTrip);
            values.put(TicketTable.TicketColumns.COUNTER.getName(), ticket.counter);
            values.put(TicketTable.TicketColumns.IS_TICKET_EXPIRED.getName(), ticket.isTicketExpired());
            values.put(TicketTable.TicketColumns.IS_TICKET_ACTIVATED.getName(), ticket.isTicketActivated());
            values.put(TicketTable.TicketColumns.ACTIVE_EXPIRATION_TIME.getName(), ticket.activeExpirationTime);
            values.put(TicketTable.TicketColumns.PURCHASE_TYPE.getName(), ticket.purchase_type);
            values.put(TicketTable.TicketColumns.DELETED.getName(), ticket.deleted);
            values.put(TicketTable.TicketColumns.CREATION_TIMESTAMP_UTC.getName(), ticket.creation_timestamp_utc);
            values.put(TicketTable.TicketColumns.ACTIVATION_TIMESTAMP_UTC.getName(), ticket.activation_timestamp_utc);
            return values;
        }

        /**
         * Holds only the columns that change when a ticket is activated: activation, state, the
         * activated flag, the online flag and the payload. It suits an update that leaves the rest
         * of the row as it is.
         */
        public static ContentValues toActivationValues(Ticket ticket) {

            ContentValues values = new ContentValues();
            values.put(TicketTable.TicketColumns.ACTIVATION.getName(), ticket.activation);
            values.put(TicketTable.TicketColumns.INTERNAL_CURRENT_STATE.getName(), ticket.internalCurrentState);
            values.put(TicketTable.TicketColumns.IS_TICKET_ACTIVATED.getName(), ticket.isTicketActivated);
            values.put(TicketTable.TicketColumns.TICKET_IS_ONLINE.getName(), ticket.ticket_is_online);
            values.put(TicketTable.TicketColumns.PAYLOAD.getName(), ticket.getTodaysAnimationColor());
            return values;
        }

        /**
         * One argument, the ticket ws id. SQLite accepts "==" as equality.
         */
        public static final String SELECTION_BY_WS_ID = TicketTable.TicketColumns.WS_ID.getName() + " == ?";

        /**
         * Matches tickets that have a non-empty, non-null payload and belong to the user id bound
         * to the single placeholder.
         */
        private static final String WITH_PAYLOAD_AND_USER = TicketTable.TicketColumns.PAYLOAD.getName() + " <> '' AND " + TicketTable.TicketColumns.PAYLOAD.getName() + " NOT LIKE '' AND " + TicketTable.TicketColumns.PAYLOAD.getName() + " NOT NULL" + " AND " + TicketTable.TicketColumns.USER_ID.getName() + " == ?";
        private static final String WITHOUT_PAYLOAD_AND_USER = TicketTable.TicketColumns.PAYLOAD.getName() + " = '' OR " + TicketTable.TicketColumns.PAYLOAD.getName() + " LIKE '' OR " + TicketTable.TicketColumns.PAYLOAD.getName() + " IS NULL" + " AND " + TicketTable.TicketColumns.USER_ID.getName() + " == ?";
        /**
         * Takes two arguments in order: the internal state value, then the user id.
         */
        private static final String ACTIVE_TICKETS_AND_USER = TicketTable.TicketColumns.INTERNAL_CURRENT_STATE + " = ? AND " + TicketTable.TicketColumns.USER_ID.getName() + " == ?";
        /**
         * Matches tickets in state 1 that have a non-empty activation and a TICKET_IS_ONLINE of 0,
         * for the user id passed as the only argument.
         */
        private static final String CHECK_FOR_ACTIVATED_TICKETS = TicketTable.TicketColumns.INTERNAL_CURRENT_STATE + " = 1 AND " + TicketTable.TicketColumns.ACTIVATION.getName() + " != \"\" AND " + TicketTable.TicketColumns.TICKET_IS_ONLINE + "= 0 AND " + TicketTable.TicketColumns.USER_ID.getName() + " == ?";
        /**
         * Like ACTIVE_TICKETS_AND_USER but with the state fixed at 1, so only the user id is
         * bound.
         */
        public static final String SELECTION_ACTIVE_BY_USER = TicketTable.TicketColumns.INTERNAL_CURRENT_STATE.getName() + " = 1 AND " + TicketTable.TicketColumns.USER_ID.getName() + " == ?";
        /**
         * Used as a sort order, but it also caps the result at the 50 tickets with the latest
         * CREATION values.
         */
        public static final String ORDER_BY_TIME = TicketTable.TicketColumns.CREATION.getName() + " DESC Limit 50";
        public static final String ORDER_BY_COLUMN_WS_ID = TicketTable.TicketColumns.WS_ID.getName() + " DESC";
        /**
         * A sort clause that keeps only the row with the smallest _ID.
         */
        public static final String LIMIT_ONE = TicketTable.TicketColumns._ID + " LIMIT 1";

        /**
         * Returns null only when the resolver gives no cursor. An empty table yields an empty
         * list, and the cursor is closed after reading.
         */
        public static ArrayList<Ticket> queryAll(ContentResolver resolver) {

            Cursor cursor = resolver.query(MobileTicketContract.TicketTable.TICKET_URI, null, null, null, null);
            // Callers must handle the null result.
            if (cursor == null) return null;

            ArrayList<Ticket> all = readAll(cursor);
            cursor.close();
            return all;
        }

        /**
         * Reads the current row by fixed column positions. It does not restore _ID, PUBLIC_KEY,
         * COUNTER or DELETED, so those fields keep whatever a new Ticket holds.
         */
        private static Ticket readTicket(Cursor cursor) {

            Ticket ticket = new Ticket();
            ticket.ws_id = cursor.getInt(TicketTable.TicketColumns.WS_ID.getIndex());
            ticket.creation = cursor.getString(TicketTable.TicketColumns.CREATION.getIndex());
            ticket.user_id = cursor.getString(TicketTable.TicketColumns.USER_ID.getIndex());
            ticket.activation = cursor.getString(TicketTable.TicketColumns.ACTIVATION.getIndex());
            ticket.valid = cursor.getInt(TicketTable.TicketColumns.VALID.getIndex());
            ticket.active = cursor.getInt(TicketTable.TicketColumns.ACTIVE.getIndex());
            ticket.hash = cursor.getString(TicketTable.TicketColumns.HASH.getIndex());
            ticket.device_hash = cursor.getString(TicketTable.TicketColumns.DEVICE_HASH.getIndex());
            ticket.price = cursor.getInt(TicketTable.TicketColumns.PRICE.getIndex());
            ticket.tax = cursor.getLong(TicketTable.TicketColumns.TAX.getIndex());
            ticket.from_zone_id = cursor.getInt(TicketTable.TicketColumns.FROM_ZONE_ID.getIndex());
            ticket.to_zone_id = cursor.getInt(TicketTable.TicketColumns.TO_ZONE_ID.getIndex());
            ticket.from_bus_stop_ws_id = cursor.getInt(TicketTable.TicketColumns.FROM_BUS_STOP_WS_ID.getIndex());
            ticket.to_bus_stop_ws_id = cursor.getInt(TicketTable.TicketColumns.TO_BUS_STOP_WS_ID.getIndex());
            ticket.ticket_order_lines = cursor.getString(TicketTable.TicketColumns.ORDER_LINES.getIndex());
            ticket.internalCurrentState = cursor.getInt(TicketTable.TicketColumns.INTERNAL_CURRENT_STATE.getIndex());
            ticket.product_id = cursor.getInt(TicketTable.TicketColumns.PRODUCT_ID.getIndex());
            ticket.type_code = cursor.getString(TicketTable.TicketColumns.TYPE_CODE.getIndex());
            ticket.from_bus_stop_name = cursor.getString(TicketTable.TicketColumns.FROM_BUS_STOP_NAME.getIndex());
            ticket.to_bus_stop_name = cursor.getString(TicketTable.TicketColumns.TO_BUS_STOP_NAME.getIndex());
            ticket.sign = cursor.getString(TicketTable.TicketColumns.SIGN.getIndex());
            ticket.isRoundTrip = cursor.getInt(TicketTable.TicketColumns.IS_ROUNDTRIP.getIndex());
            ticket.setTicketExpired(cursor.getInt(TicketTable.TicketColumns.IS_TICKET_EXPIRED.getIndex()));
            ticket.setTicketActivated(cursor.getInt(TicketTable.TicketColumns.IS_TICKET_ACTIVATED.getIndex()));
            ticket.setTicketsActiveExpirationTime(cursor.getString(TicketTable.TicketColumns.ACTIVE_EXPIRATION_TIME.getIndex()));
            ticket.ticket_is_online = cursor.getInt(TicketTable.TicketColumns.TICKET_IS_ONLINE.getIndex());
            ticket.purchase_type = cursor.getString(TicketTable.TicketColumns.PURCHASE_TYPE.getIndex());
            ticket.creation_timestamp_utc = cursor.getInt(TicketTable.TicketColumns.CREATION_TIMESTAMP_UTC.getIndex());
            ticket.activation_timestamp_utc = cursor.getInt(TicketTable.TicketColumns.ACTIVATION_TIMESTAMP_UTC.getIndex());

            // If the stored payload cannot be applied, the RequestException is dropped. The ticket
            // is still returned with every other field filled, so one bad payload does not fail
            // the whole list.
            try {
                ticket.setTodaysAnimationColor(cursor.getString(TicketTable.TicketColumns.PAYLOAD.getIndex()));
            } catch (RequestException ignored) {
            }
            return ticket;
        }

        /**
         * Walks the cursor from its first row to the end, one ticket per row. On an empty cursor
         * moveToFirst leaves it after the last row, so the result is an empty list. The cursor
         * stays open for the caller to close.
         */
        public static ArrayList<Ticket> readAll(Cursor cursor) {

            ArrayList<Ticket> all = new ArrayList<>();

            // This call resets any earlier position, so every call reads all rows again.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                all.add(readTicket(cursor));
                cursor.moveToNext();
            }

            return all;
        }

        /**
         * Passes an empty selection with no arguments, so the provider gets no row filter. The
         * return value is the row count the provider reports.
         */
        public static int deleteAll(ContentResolver resolver) {

            String[] whereArgs = new String[0];
            return resolver.delete(MobileTicketContract.TicketTable.TICKET_URI, "", whereArgs);
        }
    }

    /**
     * Maps bus stops between JSON, content-provider rows and model objects, and holds the
     * selections used by the stop pickers, search and filters.
     */
    public static class BusStopMapper {

        public static final String[] PROJECTION = new String[]{
                BusStopTable.BusStopColumns._ID.getName(),
                BusStopTable.BusStopColumns.ENTRY.getName(),
                BusStopTable.BusStopColumns.EXIT.getName(),
                BusStopTable.BusStopColumns.FAV_COUNTER.getName(),
                BusStopTable.BusStopColumns.LATITUDE.getName(),
                BusStopTable.BusStopColumns.LINE_ID.getName(),
                BusStopTable.BusStopColumns.LONGITUDE.getName(),
                BusStopTable.BusStopColumns.NAME.getName(),
                BusStopTable.BusStopColumns.PRODUCT_WS_ID.getName(),
                BusStopTable.BusStopColumns.ROUTE_ID.getName(),
                BusStopTable.BusStopColumns.SORT_ORDER.getName(),
                BusStopTable.BusStopColumns.SPECIAL.getName(),
                BusStopTable.BusStopColumns.WS_ID.getName(),
                BusStopTable.BusStopColumns.ZONE_ID.getName(),
                BusStopTable.BusStopColumns.ZONE_NAME.getName(),
                BusStopTable.BusStopColumns.DELETED.getName(),
        };

        /**
         * Passed as a selection, this injects a GROUP BY into the WHERE clause. Rows that share a
         * ws id collapse into one, and rows with a null ws id are dropped.
         */
        public static final String GROUP_BY_WS_ID = BusStopTable.BusStopColumns.WS_ID.getName() + " IS NOT NULL GROUP BY " + BusStopTable.BusStopColumns.WS_ID.getName();

        /**
         * Columns for the stop picker list. It does not fit fromCursor, which expects the full
         * column layout.
         */
        public static final String[] PICKER_PROJECTION = new String[]{
                BusStopTable.BusStopColumns._ID.getName(),
                BusStopTable.BusStopColumns.NAME.getName(),
                BusStopTable.BusStopColumns.FAV_COUNTER.getName(),
        };

        public static final String[] AUTO_COMPLETE_PROJECTION = new String[]{
                BusStopTable.BusStopColumns._ID.getName(),
                BusStopTable.BusStopColumns.NAME.getName()
        };

        /**
         * Column set used by loadAllStops, which reads these three columns by name.
         */
        public static final String[] POP_UP_PROJECTION = new String[]{
                BusStopTable.BusStopColumns._ID.getName(),
                BusStopTable.BusStopColumns.WS_ID.getName(),
                BusStopTable.BusStopColumns.NAME.getName()
        };

        /**
         * Moves to the given row and reads it with fromCursor. On a null cursor, or a position
         * past the end, it returns an empty BusStop rather than null. The close flag lets the
         * caller choose whether the cursor is finished here.
         */
        public static BusStop readAt(Cursor cursor, int position, boolean close) {

            BusStop stop = new BusStop();

            if (cursor != null) {

                // The return value of moveToPosition is not checked. The isAfterLast test below is
                // what guards against a position beyond the rows.
                cursor.moveToPosition(position);

                if (!cursor.isAfterLast()) {
                    stop = BusStopMapper.fromCursor(cursor);
                }

                // When there is no cursor, nothing is closed and the empty stop is returned.
                if (close) cursor.close();
            }

            return stop;
        }

        public static final String[] FILTER_PROJECTION = new String[]{BusStopTable.BusStopColumns._ID.getName()};
        /**
         * Three arguments in order: route id, line id, product ws id.
         */
        public static final String SELECTION_BY_ROUTE_LINE = BusStopTable.BusStopColumns.ROUTE_ID.getName() + " = ? AND " + BusStopTable.BusStopColumns.LINE_ID.getName() + " = ? AND " + BusStopTable.BusStopColumns.PRODUCT_WS_ID.getName() + " = ?";
        /**
         * Same three arguments as SELECTION_BY_ROUTE_LINE, and it also drops rows whose SPECIAL
         * value is 1.
         */
        public static final String SELECTION_NON_SPECIAL = BusStopTable.BusStopColumns.ROUTE_ID.getName() + " = ? AND " + BusStopTable.BusStopColumns.LINE_ID.getName() + " = ? AND " + BusStopTable.BusStopColumns.PRODUCT_WS_ID.getName() + " = ? AND " + BusStopTable.BusStopColumns.SPECIAL.getName() + " != 1";
        /**
         * Two arguments, route id then line id. Unlike the other route selections, it does not
         * filter by product.
         */
        public static final String SELECTION_SPECIAL = BusStopTable.BusStopColumns.ROUTE_ID.getName() + " = ? AND " + BusStopTable.BusStopColumns.LINE_ID.getName() + " = ? AND " + BusStopTable.BusStopColumns.SPECIAL.getName() + " = 1";
        public static final String SELECTION_BY_PRODUCT = BusStopTable.BusStopColumns.PRODUCT_WS_ID.getName() + " = ?";
        public static final String ORDER_BY_FAV_COUNTER = BusStopTable.BusStopColumns.FAV_COUNTER.getName() + " DESC";
        /**
         * Pair these "greater than" selections with ARGS_ZERO to keep only stops with a positive
         * longitude, latitude or favorite count.
         */
        public static final String SELECTION_HIGH_LONG = BusStopTable.BusStopColumns.LONGITUDE.getName() + " > ?";
        public static final String SELECTION_HIGH_LAT = BusStopTable.BusStopColumns.LATITUDE.getName() + " > ?";
        public static final String SELECTION_HIGH_FAV = BusStopTable.BusStopColumns.FAV_COUNTER.getName() + " > ?";
        public static final String[] ARGS_ZERO = new String[]{"0"};
        /**
         * Two placeholders. Each pattern is matched against the upper-cased and the lower-cased
         * name, so callers usually bind the same pattern in both cases, for example "%OSL%" and
         * "%osl%".
         */
        public static final String SELECTION_STOP_NAME = "UPPER(" + BusStopTable.BusStopColumns.NAME.getName() + ") LIKE ? OR LOWER(" + BusStopTable.BusStopColumns.NAME.getName() + ") LIKE ?";
        /**
         * ASC applies to the zone id; the name part sorts ascending by default.
         */
        public static final String ORDER_BY_NAME_AND_ZONE = BusStopTable.BusStopColumns.NAME + "," + BusStopTable.BusStopColumns.ZONE_ID.getName() + " ASC";
        public static final String SELECTION_BY_WS_ID = BusStopTable.BusStopColumns.WS_ID.getName() + " == ?";

        /**
         * Returns the special stop with the lowest _id for the route and line. If none exists, it
         * returns an empty BusStop, and the cursor is always closed.
         */
        public static BusStop loadSpecialStop(Context context, int route_id, int line_id) {

            ContentResolver resolver = context.getContentResolver();

            // The sort argument "_id limit 1" also limits the result to one row.
            Cursor cursor = resolver.query(MobileTicketContract.BusStopTable.BUS_STOP_URI, null, SELECTION_SPECIAL, new String[]{Integer.toString(route_id), Integer.toString(line_id)}, "_id limit 1");

            return readAt(cursor, 0, true);
        }

        /**
         * Builds a lookup from stop ws id to a light BusStop that holds only id, ws id and name.
         * On a null cursor it returns an empty map.
         */
        public static SparseArray<BusStop> loadAllStops(ContentResolver resolver) {

            SparseArray<BusStop> map = new SparseArray<>();
            // Because this projection holds only three columns, the loop looks each column up by
            // name instead of using fromCursor's fixed positions.
            Cursor cursor = resolver.query(BusStopTable.BUS_STOP_URI, POP_UP_PROJECTION, null, null, null);

            if (cursor != null) {

                BusStop stop;

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    stop = new BusStop();
                    stop.id = cursor.getInt(cursor.getColumnIndex(BusStopColumns._ID.getName()));
                    stop.ws_id = cursor.getInt(cursor.getColumnIndex(BusStopColumns.WS_ID.getName()));
                    stop.name = cursor.getString(cursor.getColumnIndex(BusStopColumns.NAME.getName()));
                    // Keyed by ws id. If two rows share a ws id, the row read later replaces the
                    // earlier one, so two rows with ws id 42 leave only the second in the map.
                    map.put(stop.ws_id, stop);

                    cursor.moveToNext();
                }

                cursor.close();
            }

            return map;
        }

        /**
         * The product, route and line come from the caller, not from the JSON. fav_counter and
         * zone_name are not set here, so they keep the BusStop defaults.
         */
        public static BusStop fromJson(JSONObject object, int product_ws_id, int route_id, int line_id) throws JSONException {

            BusStop stop = new BusStop();
            stop.product_ws_id = product_ws_id;
            stop.route_id = route_id;
            stop.line_id = line_id;
            // "id" and "name" are required, and getInt or getString throws JSONException when
            // either is missing or of the wrong type.
            stop.ws_id = object.getInt("id");
            // optDouble yields NaN when a coordinate is missing, and that NaN is what
            // toContentValues would then store.
            stop.longitude = object.optDouble("longitude");
            stop.latitude = object.optDouble("latitude");
            stop.name = object.getString("name");
            stop.zone_id = object.optInt("zone_id");
            // Entry and exit default to 1 when absent, while zone_id, sort_order and deleted
            // default to 0.
            stop.entry = object.optInt("entry", 1);
            stop.exit = object.optInt("exit", 1);
            stop.sort_order = object.optInt("sort_order");
            stop.deleted = object.optInt("deleted", 0);

            // optString gives an empty string for a missing key, which is then passed to
            // SpecialType.fromValue.
            SpecialType special = SpecialType.fromValue(object.optString("special"));

            // No match, or SPECIAL_NONE, is stored as 0. Any other type is stored as its ordinal,
            // so reordering SpecialType's constants changes the meaning of stored rows and of the
            // "= 1" tests in the selections.
            if (special == null || special.equals(SpecialType.SPECIAL_NONE)) {
                stop.special = 0;
            } else {
                stop.special = special.ordinal();
            }
            return stop;
        }

        /**
         * Reads the cursor's current row by fixed column positions, so the cursor needs the full
         * column layout, for example from a null projection. fav_counter is not read.
         */
        public static BusStop fromCursor(Cursor cursor) {

            BusStop stop = new BusStop();
            stop.id = cursor.getInt(BusStopTable.BusStopColumns._ID.getIndex());
            stop.ws_id = cursor.getInt(BusStopTable.BusStopColumns.WS_ID.getIndex());
            stop.product_ws_id = cursor.getInt(BusStopTable.BusStopColumns.PRODUCT_WS_ID.getIndex());
            stop.name = cursor.getString(BusStopTable.BusStopColumns.NAME.getIndex());
            stop.longitude = cursor.getDouble(BusStopTable.BusStopColumns.LONGITUDE.getIndex());
            stop.latitude = cursor.getDouble(BusStopTable.BusStopColumns.LATITUDE.getIndex());
            stop.route_id = cursor.getInt(BusStopTable.BusStopColumns.ROUTE_ID.getIndex());
            stop.line_id = cursor.getInt(BusStopTable.BusStopColumns.LINE_ID.getIndex());
            stop.zone_id = cursor.getInt(BusStopTable.BusStopColumns.ZONE_ID.getIndex());
            stop.zone_name = cursor.getString(BusStopTable.BusStopColumns.ZONE_NAME.getIndex());
            stop.special = cursor.getInt(BusStopTable.BusStopColumns.SPECIAL.getIndex());
            stop.entry = cursor.getInt(BusStopTable.BusStopColumns.ENTRY.getIndex());
            stop.exit = cursor.getInt(BusStopTable.BusStopColumns.EXIT.getIndex());
            stop.sort_order = cursor.getInt(BusStopTable.BusStopColumns.SORT_ORDER.getIndex());
            stop.deleted = cursor.getInt(BusStopTable.BusStopColumns.DELETED.getIndex());
            return stop;
        }

        /**
         * Omits _ID, so inserts get a row id from the provider. Unlike fromCursor, it writes
         * fav_counter.
         */
        public static ContentValues toContentValues(BusStop stop) {

            ContentValues values = new ContentValues();
            values.put(BusStopTable.BusStopColumns.WS_ID.getName(), stop.ws_id);
            values.put(BusStopTable.BusStopColumns.NAME.getName(), stop.name);
            values.put(BusStopTable.BusStopColumns.LONGITUDE.getName(), stop.longitude);
            values.put(BusStopTable.BusStopColumns.LATITUDE.getName(), stop.latitude);
            values.put(BusStopTable.BusStopColumns.ZONE_ID.getName(), stop.zone_id);
            values.put(BusStopTable.BusStopColumns.ZONE_NAME.getName(), stop.zone_name);
            values.put(BusStopTable.BusStopColumns.FAV_COUNTER.getName(), stop.fav_counter);
            values.put(BusStopTable.BusStopColumns.ROUTE_ID.getName(), stop.route_id);
            values.put(BusStopTable.BusStopColumns.LINE_ID.getName(), stop.line_id);
            values.put(BusStopTable.BusStopColumns.SPECIAL.getName(), stop.special);
            values.put(BusStopTable.BusStopColumns.PRODUCT_WS_ID.getName(), stop.product_ws_id);
            values.put(BusStopTable.BusStopColumns.ENTRY.getName(), stop.entry);
            values.put(BusStopTable.BusStopColumns.EXIT.getName(), stop.exit);
            values.put(BusStopTable.BusStopColumns.SORT_ORDER.getName(), stop.sort_order);
            values.put(BusStopTable.BusStopColumns.DELETED.getName(), stop.deleted);
            return values;
        }
    }

    /**
     * Maps fee rows, which are keyed by route, line ws id and product ws id, to and from Fee
     * objects.
     */
    public static class FeeMapper {

        public static final String[] PROJECTION = new String[]{
                FeeTypeColumns._ID.getName(),
                FeeTypeColumns.WS_ID.getName(),
                FeeTypeColumns.ROUTE_ID.getName(),
                FeeTypeColumns.FEE_TYPE_ID.getName(),
                FeeTypeColumns.NAME.getName(),
                FeeTypeColumns.PRICE.getName(),
                FeeTypeColumns.PRICE_ROUNDTRIP.getName(),
                FeeTypeColumns.NOW.getName(),
                FeeTypeColumns.LINE_WS_ID.getName(),
                FeeTypeColumns.PRODUCT_WS_ID.getName(),
                FeeTypeColumns.FEE_TYPE_DESCRIPTION.getName(),
                FeeTypeColumns.FEE_TYPE_INFO.getName()
        };

        /**
         * Three arguments in order: route id, line ws id, product ws id.
         */
        public static final String SELECTION_BY_KEYS = FeeTypeColumns.ROUTE_ID.getName() + " = ?"
                + " AND " + FeeTypeColumns.LINE_WS_ID.getName() + " = ?"
                + " AND " + FeeTypeColumns.PRODUCT_WS_ID.getName() + " = ?";

        /**
         * Reads the current row by fixed column positions. The route column is not copied into the
         * Fee.
         */
        public static Fee fromCursor(Cursor cursor) {

            Fee fee = new Fee();
            fee.wsId = cursor.getInt(FeeTypeColumns.WS_ID.getIndex());
            fee.feeTypeId = cursor.getInt(FeeTypeColumns.FEE_TYPE_ID.getIndex());
            fee.name = cursor.getString(FeeTypeColumns.NAME.getIndex());
            fee.price = cursor.getInt(FeeTypeColumns.PRICE.getIndex());
            fee.price_roundtrip = cursor.getInt(FeeTypeColumns.PRICE_ROUNDTRIP.getIndex());
            fee.now = cursor.getString(FeeTypeColumns.NOW.getIndex());
            fee.lineWsId = cursor.getInt(FeeTypeColumns.LINE_WS_ID.getIndex());
            fee.productWsId = cursor.getInt(FeeTypeColumns.PRODUCT_WS_ID.getIndex());
            fee.fee_type_description = cursor.getString(FeeTypeColumns.FEE_TYPE_DESCRIPTION.getIndex());
            fee.fee_type_info = cursor.getString(FeeTypeColumns.FEE_TYPE_INFO.getIndex());
            return fee;
        }

        /**
         * Fills the row from the Fee's getters and fields. Values are taken as they stand, so the
         * fee's own lineWsId and productWsId should be set before calling.
         */
        public static ContentValues toContentValues(Fee fee, int line_ws_id, int product_ws_id) {

            ContentValues values = new ContentValues();
            values.put(FeeTypeColumns.WS_ID.getName(), fee.getTicketWsId());
            values.put(FeeTypeColumns.ROUTE_ID.getName(), fee.getTicketRouteId());
            values.put(FeeTypeColumns.FEE_TYPE_ID.getName(), fee.getFeeTypeId());
            values.put(FeeTypeColumns.NAME.getName(), fee.getTicketType());
            values.put(FeeTypeColumns.PRICE.getName(), fee.price);
            values.put(FeeTypeColumns.PRICE_ROUNDTRIP.getName(), fee.price_roundtrip);
            values.put(FeeTypeColumns.ROUTE_ID.getName(), fee.getRouteId());
            values.put(FeeTypeColumns.NOW.getName(), fee.getTicketTime());
            values.put(FeeTypeColumns.LINE_WS_ID.getName(), fee.lineWsId);
            values.put(FeeTypeColumns.PRODUCT_WS_ID.getName(), fee.productWsId);
            values.put(FeeTypeColumns.FEE_TYPE_DESCRIPTION.getName(), fee.fee_type_description);
            values.put(FeeTypeColumns.FEE_TYPE_INFO.getName(), fee.fee_type_info);
            return values;
        }
    }
}
