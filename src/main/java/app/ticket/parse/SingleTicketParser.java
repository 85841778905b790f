/*
 * Parses one JSON object into a Ticket through Ticket.jsonToTicket with status 0 and returns the
 * newly built ticket.
 */
package app.ticket.parse;

import no.dalletro.mobileticket.data.model.Ticket;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleTicketParser {

	public static Ticket parseTicket(String s, Ticket ticket) throws JSONException {
        final JSONObject json = new JSONObject(s);
                
        ticket = Ticket.jsonToTicket(json,0);
        
        return ticket;
	}
}
