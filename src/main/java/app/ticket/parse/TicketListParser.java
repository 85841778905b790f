/*
 * Parses a JSON object holding three ticket groups, "valid", "active" and "expired", into one
 * list. The list is ordered by group, and the tickets are tagged with status 0, 1 and 2
 * respectively. For 30-day period tickets and value cards, it looks up the line name in the local
 * content provider and uses it as both stop names.
 */
package app.ticket.parse;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import app.data.mapping.DbMappers;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.provider.MobileTicketContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketListParser {
	
	public static ArrayList<Ticket> parseTickets(Context ctx, String tickets) throws JSONException {
		final JSONObject json = new JSONObject(tickets);
        
        ArrayList<Ticket> ticketsList = new ArrayList<Ticket>();
        // Each group is read as a string and re-parsed as a JSONArray; a missing group throws
        // JSONException.
        ticketsList.addAll(TicketListParser.parseTicketGroup(ctx,new JSONArray(json.getString("valid")), 0));
        ticketsList.addAll(TicketListParser.parseTicketGroup(ctx,new JSONArray(json.getString("active")), 1));
        ticketsList.addAll(TicketListParser.parseTicketGroup(ctx,new JSONArray(json.getString("expired")), 2));
        
        return ticketsList;
	}
	
    /**
     * Builds the tickets of one group in array order, all with the same status.
     */
    private static ArrayList<Ticket> parseTicketGroup(Context ctx, JSONArray ja, int status) throws JSONException {
        final ArrayList<Ticket> ticketGroup = new ArrayList<Ticket>();

        for (int i = 0; i < ja.length(); i++) {
            Ticket t = Ticket.jsonToTicket(ja.getJSONObject(i),status);
            
            // Period tickets and value cards show the line name as their stop names
            if (t.type_code.equalsIgnoreCase("period_ticket_30_day") ||
            	t.type_code.equalsIgnoreCase("value_card")) {
            	String line_name = "";
            	
            	String[] lineIdArgs = { String.valueOf(t.line_id) };
            	
            	// Queries the line table by ws_id using the name projection; the name is read from
            	// column 0 of the first row.
            	Cursor cursor = ctx.getContentResolver().query(
					MobileTicketContract.LineTable.LINE_URI,
					DbMappers.LineMapper.NAME_PROJECTION,  
					DbMappers.LineMapper.SELECTION_BY_WS_ID,
					lineIdArgs,
					null
				);
            	
            	// If the query returns null or no row, line_name stays empty, so both stop names
            	// are set to "".
            	if (cursor != null) {
			        if (cursor.getCount() > 0) {
			        	cursor.moveToFirst();
			        	if (!cursor.isAfterLast()) {
			        		line_name = cursor.getString(0);
			        	}
			        }
			        
			        // The cursor is closed whenever one was returned, including when it has zero
			        // rows.
			        cursor.close();
			    }
	        	
	        	t.from_bus_stop_name = 
	        			t.to_bus_stop_name = line_name;
	        	
            }
            
            ticketGroup.add(t);
        }

        return ticketGroup;
    }
}
