/*
 * Holds one bus ticket and decides whether it can still be activated, is running or has expired. A
 * Ticket is built from server JSON (jsonToTicket), a database row (Cursor constructor), a Parcel,
 * or a partial copy of another Ticket. getValidTo works from the creation and activation date
 * strings plus the valid/active second counts. isActivated, isActive, isExpired and canBeActivated
 * work from the UTC second timestamps instead. activateTicket, expireTicket,
 * updateTodaysTicketColor and getValidTo (when asked to) write the ticket back through the content
 * resolver, matching rows by ws_id. The animation color is static, so it is shared by every
 * instance and also travels through parcels.
 */
package no.dalletro.mobileticket.data.model;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.util.Log;

import app.error.RequestException;
import app.ticket.parse.PayloadParser;
import app.data.mapping.DateUtils;
import app.data.mapping.DbMappers;
import app.data.mapping.DbMappers.TicketMapper;
import app.data.mapping.DeviceInfo;
import app.data.mapping.StringUtils;
import app.data.mapping.ToastUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import no.dalletro.mobileticket.data.provider.MobileTicketContract.TicketTable;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.TicketTable.TicketColumns;
import no.dalletro.mobileticket.flybuss.tide.R;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

/**
 * Parcelable so a ticket can be handed between components; writeToParcel and the private Parcel
 * constructor must keep the same field order.
 */
public class Ticket implements Parcelable {
        
   
    
    /**
     * Date string parsed with DateUtils.DATE_FORMAT in getValidTo when the ticket is neither
     * active nor expired.
     */
    public String creation; 
    /**
     * Set by jsonToTicket to either "MOBIL" or "WEB"; read as stored from the database or a
     * parcel.
     */
    public String purchase_type;
    
    public String from_bus_stop_name = "";
    public String to_bus_stop_name = "";
    /**
     * Row ids in the local database
     */
    private long travelFromTableRowId = -1,  travelToTableRowId = -1;
    
    public String user_id;
    public int ws_id;
    
    /**
     * Default empty string; filled from the database column or a parcel, never from JSON.
     */
    public String public_key = "";
    
    public String activation;
    /**
     * Seconds the activation lasts once started; getValidTo may shorten it when
     * activeExpirationTime comes earlier.
     */
    public int active;
    /**
     * Seconds after creation during which the ticket can still be activated
     * (creation_timestamp_utc + valid).
     */
    public int valid;
    public long counter;
    public int price = 0;
    public float tax;

    public String payload;
    public String ticket_order_lines;
    
    public int from_bus_stop_ws_id;
    public int to_bus_stop_ws_id;
    public int from_zone_id;
    public int to_zone_id;
    /**
     * Filled from the JSON key "roundtrip"; 0 when absent.
     */
    public int isRoundTrip;
    
    public String hash;
    
    /**
     * Compared with the hashed device id in isUsableOnDevice; null, empty or "null" means the
     * ticket is not bound to a device.
     */
    public String device_hash;
    
    /**
     * 0/1 flag; setTicketActivated also moves internalCurrentState, so assign it through the
     * setter.
     */
    public int isTicketActivated;
    private int isTicketExpired;
    /**
     * Held as "yyyy-MM-dd kk:mm" text after jsonToTicket, and parsed back with
     * DateUtils.ACTIVE_EXPIRATION_FORMAT in getValidTo.
     */
    public String activeExpirationTime;
    
    /**
     * Set to 1 by activateTicket; otherwise loaded from the database or a parcel.
     */
    public int ticket_is_online = 0;
    /**
     * This flag and the three ints below are only carried through parcels in this class.
     */
    private boolean isTicketTypesLoaded;
    private int ticket_state = 1;
    private int isFavoriteFrom = 1;
    private int isFavoriteTo = 1;
    /**
     * Values for ticket_state, which defaults to TICKET_STATE_TEMP_TICKET.
     */
    public static final int TICKET_STATE_TEMP_TICKET = 1;
    public static final int TICKET_STATE_CREATED_TICKET = 2;
    
    /**
     * Values kept in internalCurrentState: 0 valid (not yet activated), 1 active, 2 expired.
     */
    public static final int TICKET_TYPE_VALID = 0;
    public static final int TICKET_TYPE_ACTIVE = 1;
    public static final int TICKET_TYPE_EXPIRED = 2;
    
    /**
     * One of the TICKET_TYPE_* values; the activated/expired setters and several constructors
     * overwrite it.
     */
    public int internalCurrentState;
    
    public int product_id;
    public String type_code;
    public String sign;
    public int line_id;
    public int route_id;
    public int favorite_ticket_direction = -1;
    
    /**
     * Both are seconds since the epoch in UTC; activation_timestamp_utc of 0 means not activated
     * (see isActivated).
     */
    public int creation_timestamp_utc = 0; 
    public int activation_timestamp_utc = 0;
    
    /**
     * Defaults to empty; exposed through getCheckSum/setCheckSum and parcelled.
     */
    public String mCheckSum = ""; 
    
    /**
     * List of Fee items; only reachable through its getter and setter and parcels, never from JSON
     * or the database.
     */
    private ArrayList<Fee> ticketsData; 
    
    /**
     * Today's color for the animation
     */
    private static String mAnimationColorHex; 
    
    /**
     * Loaded from the JSON key "deleted" or the database; 0 by default.
     */
    public int deleted = 0;
    
    /**
     * Returns "" when the input is empty or DateUtils.parseDateTime fails, so callers never get
     * null from here.
     */
    public static String getActiveExpirationDateTimeFromStringTime(String activeExpirationSeconds){
        if(!StringUtils.isEmpty(activeExpirationSeconds)){
            try {
                // Re-formats the parsed instant to minute precision; the seconds part of the input
                // is dropped.
                return android.text.format.DateFormat.format("yyyy-MM-dd kk:mm", DateUtils.parseDateTime(activeExpirationSeconds)).toString();
            } catch (ParseException e) {
            }
        }
        return "";
    }
    
    /**
     * Get time until the current ticket is valid (active or non-active)
     * 
     * @param context
     * @param t
     * @return the end time, or null if the start time could not be parsed
     */
    public static Calendar getValidTo(Context context, final Ticket t, boolean finishOnError, boolean toBeUpdatedToDB, boolean hasBeenActivated){ 
        // The result is a start time plus a duration. The start is now when hasBeenActivated is
        // true, the activation string for active or expired tickets, and otherwise the creation
        // string. The duration is active seconds or valid seconds to match. Example: creation
        // 10:00:00 with valid 3600 gives 11:00:00. A parse failure makes the method return null.
        boolean errorHappened = false;
     
        int currCalendarState = t.getInternalCurrentState();
        // Forcing the active branch makes the start "now" rather than the stored activation
        // string, for a ticket that has just been activated.
        if(hasBeenActivated){
            currCalendarState = Ticket.TICKET_TYPE_ACTIVE;
        }
        
        Date ticketsActivatedAtDate = null;
        try {
            if((currCalendarState == Ticket.TICKET_TYPE_ACTIVE) || (currCalendarState == Ticket.TICKET_TYPE_EXPIRED) ){
                if(hasBeenActivated){
                    ticketsActivatedAtDate = new Date();
                }else{
                    // For active and expired tickets the stored activation string is the start, so
                    // it must be in DATE_FORMAT's pattern or this branch fails.
                    ticketsActivatedAtDate = DateUtils.DATE_FORMAT.parse(t.getActivationTime());
                }
            }else{
                ticketsActivatedAtDate = DateUtils.DATE_FORMAT.parse(t.getCreationTime());
            }
        } catch (ParseException e) {
            // The flag skips all calendar work below and leads to the null return.
            errorHappened = true;
            
            // No error is shown for expired tickets
            if(currCalendarState != Ticket.TICKET_TYPE_EXPIRED){ 
                ToastUtil.showToast(
                    context,
                    context.getString(R.string.title_general_error),
                    context.getString(R.string.dialog_error_application_security_error_message),
                    context.getResources().getDrawable(R.drawable.ic_warning)
                );
                
    
                // With finishOnError the context must be an Activity, since it is cast to one to
                // finish it.
                if(finishOnError){
                    ((Activity)context).finish();
                }
            }
        }
        
        
        if(!errorHappened){
            Calendar validTill = Calendar.getInstance();
            
            validTill.setTime(ticketsActivatedAtDate);
            if((currCalendarState == Ticket.TICKET_TYPE_ACTIVE) || (currCalendarState == Ticket.TICKET_TYPE_EXPIRED) ){ 
                String activeExpirationSeconds = t.activeExpirationTime;
                if(!StringUtils.isEmpty(activeExpirationSeconds)){
                    Calendar exp = Calendar.getInstance();
                    SimpleDateFormat expFormat = DateUtils.ACTIVE_EXPIRATION_FORMAT; 
                    try {
                        exp.setTime(expFormat.parse(activeExpirationSeconds));
                        // Seconds between the start and the expiration time; this is negative if
                        // the expiration is before the start.
                        int expirationDiff = (int) TimeUnit.MILLISECONDS.toSeconds(exp.getTimeInMillis() - validTill.getTimeInMillis());
                        
                        // Example: start 12:00, active 7200, expiration 13:00 gives a diff of
                        // 3600, so active becomes 3600 and validTill ends at 13:00. The field on t
                        // is changed even when toBeUpdatedToDB is false.
                        if(expirationDiff < t.active){ // shorten the active time if the expiration time comes earlier
                            t.active = expirationDiff;
                            
                            // Persists the shortened active value to the rows whose ws_id matches
                            // this ticket.
                            if(toBeUpdatedToDB){
                                ContentValues ticketCV = TicketMapper.toContentValues(t);
                                context.getContentResolver().update(
                                        TicketTable.TICKET_URI,
                                        ticketCV,
                                        TicketMapper.SELECTION_BY_WS_ID, 
                                        new String[] { Integer.toString(t.ws_id) });
                            }
                        }
                    } catch (ParseException e) {
                        //Unable to parse the expiration time
                    }
                }
                // Adds the possibly shortened active seconds, so an earlier expiration time caps
                // the result.
                DateUtils.addSeconds(validTill, t.getTicketsActiveToTime());
            }else{
                // A ticket not yet activated stays valid for valid seconds from its creation time.
                DateUtils.addSeconds(validTill, t.getTicketsValidToTime());
            }
            
            return validTill;
        }else{
            return null;
        }
    }
    
    public String getCheckSum(){
        return mCheckSum;
    }
    
    public void setCheckSum(String cs){
        mCheckSum = cs;
    }
    
    /**
     * Match JSON String to the POJO ticket
     * @param ticket
     * @param current_state
     * @return
     */
    public static Ticket jsonToTicket(JSONObject ticket, int current_state){
        // Fills a new Ticket from the server JSON. Missing int keys become 0 and missing string
        // keys become "", except the nullable ones read through DbMappers.optNullableString.
        final Ticket t = new Ticket();
        // Set first; the flag setters further down may move it again.
        t.setInternalCurrentState(current_state);
        t.activation = DbMappers.optNullableString(ticket,"activation");
        t.device_hash = DbMappers.optNullableString(ticket,"device_hash");
        t.hash = DbMappers.optNullableString(ticket,"hash");
        // The server's "id" becomes ws_id, the key used by every database update in this class.
        t.ws_id = ticket.optInt("id");
        t.creation = ticket.optString("creation");
        t.user_id = ticket.optString("user_id");
        t.valid = ticket.optInt("valid");
        t.active = ticket.optInt("active");

        t.price = ticket.optInt("price"); 
        
        // Tax defaults to 0 when absent, then is narrowed from double to float.
        t.tax = (float) ticket.optDouble("tax",0);
        
        t.from_zone_id = ticket.optInt("from_zone_id");
        t.to_zone_id = ticket.optInt("to_zone_id");
        t.from_bus_stop_ws_id = ticket.optInt("from_bus_stop_id");
        t.from_bus_stop_name = ticket.optString("from_stop");
        t.to_bus_stop_ws_id = ticket.optInt("to_bus_stop_id");
        t.to_bus_stop_name = ticket.optString("to_stop");
        t.payload = ticket.optString("payload");
        t.ticket_order_lines = ticket.optString("ticket_order_lines","");
        
        t.product_id = ticket.optInt("product_id");
        t.type_code = ticket.optString("type_code");
        
        t.sign = ticket.optString("sign");
        
        t.isRoundTrip = ticket.optInt("roundtrip");
        // Read as an int although the field is a long.
        t.counter = ticket.optInt("counter");
        
        t.line_id = ticket.optInt("line_id");
        
        // Only "mobile", in any case, maps to "MOBIL"; any other value, including a missing key,
        // maps to "WEB".
        t.purchase_type = (ticket.optString("purchase_type").equalsIgnoreCase("mobile")) ? "MOBIL" : "WEB";
        t.deleted = ticket.optInt("deleted");
        
        // Make sure default values are set
        t.creation_timestamp_utc = ticket.optInt("creation_timestamp_utc", 0);
        t.activation_timestamp_utc = ticket.optInt("activation_timestamp_utc", 0);
        
        // The reset must come before the expired/activated calls below. For current_state 2:
        // setTicketExpired(1) sets the state to 2, then setTicketActivated(1) sees isTicketExpired
        // == 1 and leaves it at 2. For state 1 the state is set to 1. For state 0 both flags stay
        // 0 and the state stays 0.
        t.setTicketActivated(0);
        t.setTicketExpired(0);
        
        if(Ticket.TICKET_TYPE_EXPIRED == current_state){
            t.setTicketExpired(1);
        }

        if((Ticket.TICKET_TYPE_EXPIRED == current_state) || (Ticket.TICKET_TYPE_ACTIVE == current_state)){
            t.setTicketActivated(1);
        }
        

        // The server may send "false" or "null" as text for no expiration; those, and an empty
        // value, leave activeExpirationTime null.
        String activeExpirationTimeValue = ticket.optString("active_expiration_time","");
        
        //Only set the expiration time if a real value was sent
        if(!StringUtils.isEmpty(activeExpirationTimeValue) && !activeExpirationTimeValue.equalsIgnoreCase("false") && !activeExpirationTimeValue.equalsIgnoreCase("null") ){
            t.activeExpirationTime = Ticket.getActiveExpirationDateTimeFromStringTime(activeExpirationTimeValue);
        }


        return t;
    }
    
    /**
     * Get the color for today's ticket to be displayed on the dashboard screen.
     *
     * @return
     */
    public String getTodaysAnimationColor() {
        // Static value, so every Ticket returns the same color.
        return mAnimationColorHex;
    }
    
    /**
     * Set the color for today's ticket to be displayed on the dashboard screen.
     *
     * @param color
     */
    public void setTodaysAnimationColor(String color) throws RequestException {
        // Null or empty input throws RequestException and keeps the previous color. A good value
        // replaces the static color for all tickets at once.
        if (color == null || color.isEmpty()) {
            //Don't set a blank color. Fail and show the error.
            throw new RequestException("The color string was null or empty");
        }
        else {
            //Good to go -- its ok to set it
            mAnimationColorHex = color;
        }
    }
    
    public int getProductId(){
        return product_id;
    }
    
    public int getTicketsTotalPrice() {
        return price;
    }
    
    public String getTravelFrom(){
    	return from_bus_stop_name;
    }
    
    public String getTravelTo(){
    	return to_bus_stop_name;
    }
    
    public String getCreationTime(){
        return creation;
    }
    
    public String getActivationTime(){
        return activation;
    }
    
    public int getInternalCurrentState(){
        return internalCurrentState;
    }
    
    public String getTypeCode(){
        return type_code;
    }
    
    public int getTicketsActiveToTime(){
        return active;
    }
    
    public int getTicketsValidToTime(){
        return valid;
    }
    
    /**
     * Only a value of 1 moves internalCurrentState (to 2); 0 changes the flag alone.
     */
    public void setTicketExpired(int isExpired){
        if(1 == isExpired){
            setInternalCurrentState(2);
        }
        isTicketExpired = isExpired;
    }
    
    public int isTicketExpired(){
        return isTicketExpired;
    }

    public int isTicketActivated(){
        return isTicketActivated;
    }
    
    public void setTicketActivated(int isActivated){
        // An already expired ticket keeps state 2 even when marked activated; 0 never changes the
        // state.
        if((1 == isActivated) && (isTicketExpired == 0)){
            setInternalCurrentState(1);
        }
        isTicketActivated = isActivated;
    }
    
    /**
     * Makes a 40-character SHA-1 hex string from a fixed prefix plus the current milliseconds, so
     * two calls in the same millisecond give the same hash.
     */
    public void generateHash(){
        long nowMillis = System.currentTimeMillis()+1;
        hash = DigestUtils.shaHex("mobileticket"+nowMillis);
    }
    
    

    
    /**
     * Gets the seconds left before a ticket expires or -1, if the ticket was not activated previously
     * @return - Seconds left before a ticket expires or -1, if the ticket was not activated previously
     */
    public int getActivationRemainingInSeconds(){
        // Example: activated at 1000 with active 600 expires at 1600; at now = 1500 this returns
        // 100, and after 1600 it goes negative.
        if(!isActivated()){
            return -1;
        }else{
            Calendar cal = Calendar.getInstance();
            int activationExpiresUTC = getActivationExpiresTimestampUTC();
            int secondsLeft = (int) (activationExpiresUTC - (cal.getTimeInMillis() / 1000));
            return secondsLeft;            
        }
    }
    
    /**
     * Gets when ticket activation is to expire or -1, if not activated at all
     * @return - When ticket activation expires or -1, if not activated previously
     */
    public int getActivationExpiresTimestampUTC() {
        if(!isActivated()){
            return -1;
        }
        else{
            // The int sum of activation seconds and active seconds; returns -1 when
            // activation_timestamp_utc is 0.
            return (activation_timestamp_utc + this.active);
        }
    }
    
    /**
     * Get the last time the ticket can be activated
     * @return - Creation time plus the valid period
     */
    public int getFinalActivatableTimestampUTC() {
        // Example: created at 5000 with valid 86400 gives 91400. This does not depend on
        // activation.
        return (creation_timestamp_utc + this.valid);
    }
    
    /**
     * Is it possible to use the ticket for transportation
     * @return - False if the device hash does not match the hash stored with the ticket in the server 
     */
    public boolean isUsableOnDevice(){
        // The string checks run left to right, so a null device_hash returns true before any
        // method is called on it. The hash comparison ignores case.
        if((null == this.device_hash) || (this.device_hash.equalsIgnoreCase("null")) || (this.device_hash.equals("")) || (this.device_hash.equalsIgnoreCase(DeviceInfo.getHashedDeviceId()))){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Is ticket expired
     * @return - True if activation expired if it has been activated, othervise if the valid period has passed
     */
    public boolean isExpired(){
        // The order of checks matters. A ticket bound to another device counts as expired. An
        // activated ticket is expired once its activation ends. Otherwise the ticket expires when
        // creation + valid is in the past.
        if(!isUsableOnDevice()){
            return true;
        }
        else if(isActivated()){
            return !isActive();
        }
        else{
            Calendar now = Calendar.getInstance();
            Calendar exp = Calendar.getInstance();
            // Multiplying in long avoids the int overflow that seconds * 1000 would hit for any
            // current timestamp.
            long creationTimeInMillis = (1000L * ((long) creation_timestamp_utc));
            exp.setTimeInMillis(creationTimeInMillis);
            exp.add(Calendar.SECOND,this.valid);
            
            // Returns false at the exact expiry instant and true only once now is after it.
            return exp.before(now);
        }
    }
    
    /**
     * Is ticket activation still running
     * @return True if activated and the activation has not expired
     */
    public boolean isActive(){
        // Not activated means not active, whatever isTicketActivated or internalCurrentState hold.
        if(!isActivated()){
            return false;
        }
        else{
            Calendar now = Calendar.getInstance();
            Calendar exp = Calendar.getInstance();
            long activationtimeInMillis = (1000L * ((long) activation_timestamp_utc));
            exp.setTimeInMillis(activationtimeInMillis);
            exp.add(Calendar.SECOND,this.active);
            
            // Active while activation_timestamp_utc + active lies in the future. Example: 1000 +
            // 600 is active up to second 1600.
            return exp.after(now);
        }
    }
    
    /**
     * Has the ticket been activated
     * @return True if activated
     */
    public boolean isActivated(){
        // Only the timestamp decides this. activateTicket does not change
        // activation_timestamp_utc, so that call does not by itself change this result.
        return (activation_timestamp_utc > 0);
    }
    
    public boolean canBeActivated(){
        // Requires a ticket that has not been activated, is usable on this device, and whose
        // creation + valid window is still in the future.
        if((!isActivated()) && (isUsableOnDevice())){
            Calendar now = Calendar.getInstance();
            Calendar exp = Calendar.getInstance();
            // creation_timestamp_utc * 1000L is computed in long for the same overflow reason as
            // in isExpired.
            exp.setTimeInMillis(creation_timestamp_utc * 1000L);
            exp.add(Calendar.SECOND, this.valid);
            return exp.after(now);
        }
        return false;
    }

    /**
     * Parse the ticket data and decrypt the payload
     * @param context - Application context
     * @return The payload contained in the ticket data
     * @param tag the caller's tag. This will be used for logging
     */
    public Payload decryptAndGetPayload(Context context, String tag){
        // Any exception from decoding is logged under tag + "-Decrypt" and turned into null, so
        // callers must check for null.
        try {
            return PayloadParser.decodePayload(context, this);
        } catch (Exception e) {
            String logTag = tag + "-Decrypt";
            String logMsg = "Decrypt failed: " + e.getMessage();
            Log.e(logTag, logMsg);
            return null;
        }
    }
    
    /**
     * Field initializers still apply: stop names and public_key are "", row ids -1, ticket_state
     * and the favorite flags 1, and favorite_ticket_direction -1.
     */
    public Ticket(){
    }
    
    /**
     * Copies only the fields listed here. ws_id, user_id, creation, hash, device_hash, payload,
     * price, tax, ticket_is_online and ticketsData keep their defaults in the copy.
     */
    public Ticket(final Ticket t){
        this.from_zone_id = t.from_zone_id;
        this.to_zone_id = t.to_zone_id;
        this.from_bus_stop_ws_id = t.from_bus_stop_ws_id;
        this.to_bus_stop_ws_id = t.to_bus_stop_ws_id;
        this.ticket_order_lines = t.ticket_order_lines;

        this.from_bus_stop_name = t.from_bus_stop_name;
        this.to_bus_stop_name = t.to_bus_stop_name;
        this.travelFromTableRowId = t.travelFromTableRowId;
        this.travelToTableRowId = t.travelToTableRowId;
        
        this.internalCurrentState = t.internalCurrentState;
        this.product_id = t.product_id;
        this.type_code = t.type_code;
        this.line_id = t.line_id;
        this.route_id = t.route_id;
        this.valid = t.valid;
        this.active = t.active;
        this.activation = t.activation;
        this.sign = t.sign;
        this.isRoundTrip = t.isRoundTrip;
        this.counter = t.counter;
        this.creation_timestamp_utc = t.creation_timestamp_utc; 
        this.activation_timestamp_utc = t.activation_timestamp_utc;
        
        this.isTicketActivated = t.isTicketActivated;
        this.isTicketExpired = t.isTicketExpired;
        this.activeExpirationTime = t.activeExpirationTime;
        this.purchase_type = t.purchase_type;
        this.favorite_ticket_direction = t.favorite_ticket_direction;
        this.deleted = t.deleted;
        this.mCheckSum = t.mCheckSum;
        Ticket.mAnimationColorHex = Ticket.mAnimationColorHex;
    }   
    
    //  If the cursor's position is pointing to the correct row, creates a ticket. To move to the correct position, use: cursor.moveToPosition(rownumber).
    public Ticket(Cursor cursor){
        // Columns are read by the fixed indexes from TicketColumns, so these must match the
        // projection the cursor was queried with.
        this.ws_id = cursor.getInt(TicketColumns.WS_ID.getIndex());
        this.creation = cursor.getString(TicketColumns.CREATION.getIndex());
        this.public_key = cursor.getString(TicketColumns.PUBLIC_KEY.getIndex());
        this.user_id = cursor.getString(TicketColumns.USER_ID.getIndex());
        this.activation = cursor.getString(TicketColumns.ACTIVATION.getIndex());
        this.hash = cursor.getString(TicketColumns.HASH.getIndex());
        this.device_hash = cursor.getString(TicketColumns.DEVICE_HASH.getIndex());
        this.price = cursor.getInt(TicketColumns.PRICE.getIndex());
        this.tax = cursor.getFloat(TicketColumns.TAX.getIndex());
        this.from_zone_id = cursor.getInt(TicketColumns.FROM_ZONE_ID.getIndex());
        this.to_zone_id = cursor.getInt(TicketColumns.TO_ZONE_ID.getIndex());
        this.from_bus_stop_ws_id = cursor.getInt(TicketColumns.FROM_BUS_STOP_WS_ID.getIndex());
        this.to_bus_stop_ws_id = cursor.getInt(TicketColumns.TO_BUS_STOP_WS_ID.getIndex());
        this.payload = cursor.getString(TicketColumns.PAYLOAD.getIndex());
        this.ticket_order_lines = cursor.getString(TicketColumns.ORDER_LINES.getIndex());
        this.from_bus_stop_name = cursor.getString(TicketColumns.FROM_BUS_STOP_NAME.getIndex());
        this.to_bus_stop_name = cursor.getString(TicketColumns.TO_BUS_STOP_NAME.getIndex());
        this.valid = cursor.getInt(TicketColumns.VALID.getIndex());
        this.active = cursor.getInt(TicketColumns.ACTIVE.getIndex());
        this.ticket_is_online = cursor.getInt(TicketColumns.TICKET_IS_ONLINE.getIndex());
        this.internalCurrentState = cursor.getInt(TicketColumns.INTERNAL_CURRENT_STATE.getIndex());
        this.product_id = cursor.getInt(TicketColumns.PRODUCT_ID.getIndex());
        this.type_code = cursor.getString(TicketColumns.TYPE_CODE.getIndex());
        this.line_id = cursor.getInt(TicketColumns.LINE_ID.getIndex());
        this.route_id = cursor.getInt(TicketColumns.ROUTE_ID.getIndex());
        this.sign = cursor.getString(TicketColumns.SIGN.getIndex());
        this.isRoundTrip = cursor.getInt(TicketColumns.IS_ROUNDTRIP.getIndex());
        this.counter = cursor.getLong(TicketColumns.COUNTER.getIndex());
        // Order matters. setTicketActivated runs while isTicketExpired is still 0, so a stored 1
        // sets the state to 1. setTicketExpired(1) then sets it to 2. When both flags are 0, the
        // state read from its column stays.
        this.setTicketActivated(cursor.getInt(TicketColumns.IS_TICKET_ACTIVATED.getIndex()));
        this.setTicketExpired(cursor.getInt(TicketColumns.IS_TICKET_EXPIRED.getIndex()));
        this.activeExpirationTime = cursor.getString(TicketColumns.ACTIVE_EXPIRATION_TIME.getIndex());
        this.purchase_type = cursor.getString(TicketColumns.PURCHASE_TYPE.getIndex());
        this.deleted = cursor.getInt(TicketColumns.DELETED.getIndex());
        this.creation_timestamp_utc = cursor.getInt(TicketColumns.CREATION_TIMESTAMP_UTC.getIndex());
        this.activation_timestamp_utc = cursor.getInt(TicketColumns.ACTIVATION_TIMESTAMP_UTC.getIndex());
    }
    
    /**
     * Reads must follow writeToParcel field for field; one mismatch shifts every later value.
     */
    private Ticket(Parcel source){
        this.ws_id = source.readInt();
        this.creation = source.readString();
        this.public_key = source.readString();
        this.user_id = source.readString();
        this.activation = source.readString();
        this.hash = source.readString();
        this.price = source.readInt();
        this.tax = source.readFloat();
        this.from_zone_id = source.readInt();
        this.to_zone_id = source.readInt();
        this.from_bus_stop_ws_id = source.readInt();
        this.to_bus_stop_ws_id = source.readInt();
        this.payload = source.readString();
        this.ticket_order_lines = source.readString();
        this.from_bus_stop_name = source.readString();
        this.to_bus_stop_name = source.readString();
        this.travelFromTableRowId = source.readLong();
        this.travelToTableRowId = source.readLong();
        this.ticket_is_online = source.readInt();
        this.device_hash = source.readString();
        this.isTicketActivated = source.readInt();
        this.isTicketExpired = source.readInt();
        // The boolean was written as an int, so any non-zero value reads back as true.
        this.isTicketTypesLoaded = (source.readInt() != 0);
        this.ticket_state = source.readInt();
        this.isFavoriteFrom = source.readInt();
        this.isFavoriteTo = source.readInt();
        this.internalCurrentState = source.readInt();
        this.product_id = source.readInt();
        this.type_code = source.readString();
        this.line_id = source.readInt();
        this.route_id = source.readInt();
        this.valid = source.readInt();
        this.active = source.readInt();
        this.sign = source.readString();
        this.isRoundTrip = source.readInt();
        this.counter = source.readLong();
        this.activeExpirationTime = source.readString();
        this.purchase_type = source.readString();
        this.favorite_ticket_direction = source.readInt();
        // Uses the class loader of the Fee creator's class to rebuild the list items.
        this.ticketsData = source.readArrayList(Fee.CREATOR.getClass().getClassLoader());
        this.deleted = source.readInt();
        this.mCheckSum = source.readString();
        // Reading a parcel replaces the static color shared by all tickets.
        Ticket.mAnimationColorHex = source.readString();
        this.creation_timestamp_utc = source.readInt();
        this.activation_timestamp_utc = source.readInt();
    }
    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }
    
    /**
     * Macro method to:
     * <ul>
     *     <li>Mark the ticket as activated</li>
     *     <li>Set the expired ticket flag to false</li>
     *     <li>Set the internal current state to activated</li>
     *     <li>Mark the ticket as being created online</li>
     * </ul>
     *
     * @param context
     * @param response
     */
    public void activateTicket(Context context, String response, String todaysTicketColor) throws RequestException {
        //Mark as activated
        this.setTicketActivated(1);
        //Mark as not expired 
        this.setTicketExpired(0);
        //Set internal type
        this.setInternalCurrentState(Ticket.TICKET_TYPE_ACTIVE);
        //Set the web response string
        this.setActivation(response);
        // Fields above are changed before setTodaysAnimationColor. If it throws, this object stays
        // activated in memory but the database update below is skipped.
        this.ticket_is_online = 1;

        //Set the new today's ticket color
        this.setTodaysAnimationColor(todaysTicketColor);
        
        //Update the ticket's activation time and status
        ContentValues ticketCV = TicketMapper.toContentValues(this);
        // Writes the new flags, state and activation string to the rows matching ws_id.
        context.getContentResolver().update(
                TicketTable.TICKET_URI,
                ticketCV,
                TicketMapper.SELECTION_BY_WS_ID, 
                new String[] { Integer.toString(this.ws_id) });
    }
    
    /**
     * The stored string is what getValidTo later parses with DateUtils.DATE_FORMAT for active
     * tickets, so it must follow that pattern.
     */
    public void setActivation(String response) {
    	this.activation = response;
        
    }
    
    /**
     * Macro method to:
     * <ul>
     *     <li>Mark the ticket as not activated</li>
     *     <li>Set the expired ticket flag to true</li>
     *     <li>Set the internal current state to expired</li>
     *     <li>Clear it's payload</li>
     * </ul>
     *
     * @param context
     */
    public void expireTicket(Context context) {
        //Mark as expired
        this.setTicketExpired(1);
        //Deactivate ticket
        this.setTicketActivated(0);
        //Set internal type
        this.setInternalCurrentState(Ticket.TICKET_TYPE_EXPIRED);
        //Clear it's payload
        this.payload = null;
        
        //Update the ticket's activation time and status
        ContentValues ticketCV = TicketMapper.toContentValues(this);
        // The flags, state and cleared payload are set in memory first, then written to the rows
        // matching ws_id.
        context.getContentResolver().update(
                TicketTable.TICKET_URI,
                ticketCV,
                TicketMapper.SELECTION_BY_WS_ID, 
                new String[] { Integer.toString(this.ws_id) });
    }
    
    /**
     * Zone ids are returned as text (0 when unset), while the bus stop ids below stay ints.
     */
    public String getTravelToZoneId() {
        return String.valueOf(this.to_zone_id);
    }

    public String getTravelFromZoneId() {
        return String.valueOf(this.from_zone_id);
    }

    public int getTravelFromBusStopServerId() {
        return this.from_bus_stop_ws_id;
    }

    public int getTravelToBusStopServerId() {
        return this.to_bus_stop_ws_id;
    }
    
    @Override
    public String toString() {
        // One "label: value" pair per line. payload, sign, tax, the checksum and ticketsData are
        // left out.
        StringBuilder ticketBuilder = new StringBuilder();
        ticketBuilder.append("user_id: ").append(this.user_id).append("\n");
        ticketBuilder.append("Device hash: ").append(this.device_hash).append("\n");
        ticketBuilder.append("ticket_id: ").append(this.ws_id).append("\n");
        ticketBuilder.append("public_key: ").append(this.public_key).append("\n");
        ticketBuilder.append("Activation: ").append(this.activation).append("\n");
        ticketBuilder.append("Active: ").append(this.active).append("\n");
        ticketBuilder.append("valid: ").append(this.valid).append("\n");
        ticketBuilder.append("Counter: ").append(this.counter).append("\n");
        ticketBuilder.append("Creation: ").append(this.creation).append("\n");
        ticketBuilder.append("From bus stop name: ").append(this.from_bus_stop_name).append("\n");
        ticketBuilder.append("From bus stop id: ").append(this.from_bus_stop_ws_id).append("\n");
        ticketBuilder.append("To bus stop name: ").append(this.to_bus_stop_name).append("\n");
        ticketBuilder.append("To bus stop id: ").append(this.to_bus_stop_ws_id).append("\n");
        ticketBuilder.append("hash: ").append(this.hash).append("\n");
        // The label spells out the TICKET_TYPE_* meaning of each state value.
        ticketBuilder.append("internalCurrentState(0-valid,1-active,2-expired): ").append(this.internalCurrentState).append("\n");
        ticketBuilder.append("isRoundTrip: ").append(this.isRoundTrip).append("\n");
        ticketBuilder.append("isTicketActivated: ").append(this.isTicketActivated).append("\n");
        ticketBuilder.append("isTicketExpired: ").append(this.isTicketExpired).append("\n");
        ticketBuilder.append("product_id: ").append(this.product_id).append("\n");
        ticketBuilder.append("line_id: ").append(this.line_id).append("\n");
        ticketBuilder.append("route_id: ").append(this.route_id).append("\n");
        ticketBuilder.append("type_code: ").append(this.type_code).append("\n");
        ticketBuilder.append("price: ").append(this.price).append("\n");
        ticketBuilder.append("ticket_is_online: ").append(this.ticket_is_online).append("\n");
        ticketBuilder.append("ticket_order_lines: ").append(this.ticket_order_lines).append("\n");
        ticketBuilder.append("ticket_active_expiration_time: ").append(this.activeExpirationTime).append("\n");
        ticketBuilder.append("Creation, UTC: ").append(this.creation_timestamp_utc).append("\n");
        ticketBuilder.append("Activation, UTC: ").append(this.activation_timestamp_utc).append("\n");
        return ticketBuilder.toString();
    }

    /**
     * Sets the state directly, with none of the flag handling done by setTicketActivated or
     * setTicketExpired.
     */
    public void setInternalCurrentState(int newInternalCurrentState) {
        this.internalCurrentState = newInternalCurrentState;
    }
    
    public int getProduct_id() {
        return product_id;
    }
    public void setProduct_id(int iProduct_id){
        this.product_id = iProduct_id;
    }
    
    /**
     * Returns the list itself (null unless set or parcelled), so changes made by the caller show
     * up in this ticket.
     */
    public ArrayList<Fee> getTicketTypeData() {
        return ticketsData;
    }

    public void setTicketsData(ArrayList<Fee> tickets) {
        this.ticketsData = tickets;
    }
    
    /**
     * Stores the text as given, unlike jsonToTicket which re-formats it. getValidTo expects it in
     * DateUtils.ACTIVE_EXPIRATION_FORMAT.
     */
    public void setTicketsActiveExpirationTime(String tickets) {
        this.activeExpirationTime = tickets;
    }

    /**
     * Update the ticket's today color and store it in the database.
     *
     * @param context
     * @param colorHexString
     */
    public void updateTodaysTicketColor(Context context, String colorHexString) throws RequestException {
        //Update the color for this ticket
        setTodaysAnimationColor(colorHexString);
        //Update the todaysAnimationColor with the color
        ContentValues ticketCV = TicketMapper.toContentValues(this);
        // Reached only when the color was non-empty, since the setter throws otherwise.
        context.getContentResolver().update(
                TicketTable.TICKET_URI,
                ticketCV,
                TicketMapper.SELECTION_BY_WS_ID,
                new String[]{Integer.toString(this.ws_id)});
    }

    /**
     * Used to write data to the {@link android.os.Parcel}, which will be passed to the
     * {@link android.os.Parcelable.Creator} when unparcelling for further usage.
     *
     * If more attributes is added to this class, remember add them here too!         
     * 
     * @param dest parcel to write data to
     * @param flags flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the contract with the Parcel constructor; add any new field at the same
        // position in both.
        dest.writeInt(this.ws_id);
        dest.writeString(this.creation);
        dest.writeString(this.public_key);
        dest.writeString(this.user_id);
        dest.writeString(this.activation);
        dest.writeString(this.hash);
        dest.writeInt(this.price);
        dest.writeFloat(this.tax);
        dest.writeInt(this.from_zone_id);
        dest.writeInt(this.to_zone_id);
        dest.writeInt(this.from_bus_stop_ws_id);
        dest.writeInt(this.to_bus_stop_ws_id);
        dest.writeString(this.payload);
        dest.writeString(this.ticket_order_lines);
        dest.writeString(this.from_bus_stop_name);
        dest.writeString(this.to_bus_stop_name);
        dest.writeLong(this.travelFromTableRowId);
        dest.writeLong(this.travelToTableRowId);
        dest.writeInt(this.ticket_is_online);
        dest.writeString(this.device_hash);
        dest.writeInt(this.isTicketActivated);
        dest.writeInt(this.isTicketExpired);
        // Parcel here stores the boolean as 1/0.
        dest.writeInt(this.isTicketTypesLoaded ? 1 : 0);
        dest.writeInt(this.ticket_state);
        dest.writeInt(this.isFavoriteFrom);
        dest.writeInt(this.isFavoriteTo);
        dest.writeInt(this.internalCurrentState);
        dest.writeInt(this.product_id);
        dest.writeString(this.type_code);
        dest.writeInt(this.line_id);
        dest.writeInt(this.route_id);
        dest.writeInt(this.valid);
        dest.writeInt(this.active);
        dest.writeString(this.sign);
        dest.writeInt(this.isRoundTrip);
        dest.writeLong(this.counter);
        dest.writeString(this.activeExpirationTime);
        dest.writeString(this.purchase_type);
        dest.writeInt(this.favorite_ticket_direction);
        // Nullable list of Fee items, read back with readArrayList.
        dest.writeList(this.ticketsData);
        dest.writeInt(this.deleted);
        dest.writeString(this.mCheckSum);
        // The static color is sent with every ticket and overwrites the receiver's shared value on
        // read.
        dest.writeString(Ticket.mAnimationColorHex);
        dest.writeInt(this.creation_timestamp_utc);
        dest.writeInt(this.activation_timestamp_utc);
    }
    
    /**
     * Public static final Creator of Ticket instances from the Parcel, to obey the
     * {@link android.os.Parcelable} contract.
     */
    public static final Creator<Ticket> CREATOR = new Creator<Ticket>(){
        @Override
        public Ticket createFromParcel(Parcel source) {
            // Delegates to the private Parcel constructor, which reads the fields in write order.
            return new Ticket(source);
        }
        @Override
        public Ticket[] newArray(int size) {
            // Array of nulls of the requested size, as the Creator contract requires.
            return new Ticket[size];
        }};
    
    /**
     * Splits active seconds into days, hours, minutes and seconds and joins their plural strings
     * with no separator. Example: 90061 gives 1 day, 1 hour, 1 minute and 1 second. Zero parts are
     * omitted, so active = 0 returns "".
     */
    public String getActiveTimeString(Context context){
        int totalTimeSeconds = active;
        int seconds = totalTimeSeconds % 60;
        int minutes = (totalTimeSeconds/60) % 60;
        // Hours are taken modulo 24 because whole days are counted separately.
        int hours = (totalTimeSeconds/3600) % 24;
        int days = (totalTimeSeconds/86400);

        String ndays = "";
        String nhours = "";
        String nminutes = "";
        String nseconds = "";

        if (days>0) {
            ndays = context.getResources().getQuantityString(R.plurals.days, days, days) + "";
        }
        if (hours>0) {
            nhours = context.getResources().getQuantityString(R.plurals.hours, hours, hours) + "";
        }
        if (minutes>0) {
            nminutes = context.getResources().getQuantityString(R.plurals.minutes, minutes, minutes);
        }
        if (seconds>0) {
            nseconds = context.getResources().getQuantityString(R.plurals.seconds, seconds, seconds) + "";
        }

        String durationTxt = ndays+nhours+nminutes+nseconds;
        
        return durationTxt;
    }

}
