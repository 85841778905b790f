/*
 * Turns a JSON array of stop objects into BusStop models for one route. Entries flagged as locked
 * are not returned; their ids go into the user preferences as start and end stop instead. Each
 * kept stop gets the caller's route id and zeroed coordinates.
 */
package app.ticket.parse;

import android.content.Context;

import java.util.ArrayList;

import app.config.UserPrefs;
import no.dalletro.mobileticket.data.model.BusStop;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusStopParser {
	
	/**
	 * Entries with "special" = "locked" are not stops of the list:
	 * the first of them is stored as the start stop, every further one as the end stop.
	 */
	public static ArrayList<BusStop> parseBusStops(String s, int route_id, Context ctx) throws JSONException {
		ArrayList<BusStop> ret = new ArrayList<BusStop>();
		JSONArray json = new JSONArray(s);
		
		final int len = json.length();
		
		UserPrefs pref = new UserPrefs(ctx);
		boolean startSaved = false;
		
		for (int i = 0; i < len; ++i) {
			JSONObject obj_busstop = json.getJSONObject(i);
			
			// Both sides are upper-cased, so "Locked" or "LOCKED" also match. A missing "special"
			// key throws JSONException and aborts the whole parse.
			if (!obj_busstop.getString("special").toUpperCase().equals("locked".toUpperCase())) {				
				final BusStop busstop = new BusStop();
			
				busstop.ws_id =		 obj_busstop.getInt("id");
				busstop.name = 		 obj_busstop.getString("name");
				// Coordinates are not read from the JSON and are always zeroed here.
				busstop.longitude =  0;
				busstop.latitude =   0;
				busstop.zone_id =    obj_busstop.getInt("zone_id");
				busstop.route_id = 	 route_id;
				// A missing "deleted" key counts as 0.
				busstop.deleted = 	 obj_busstop.optInt("deleted", 0);
				
				ret.add(busstop);
			} else {
				// With three locked entries, the first becomes the start stop, and the second and
				// then the third each overwrite the end stop, so the last one wins.
				if (!startSaved) {
					pref.setStartBusStop(obj_busstop.getInt("id"));
					startSaved = true;
				} else
					pref.setEndBusStop(obj_busstop.getInt("id"));
			}
		}
			
		return ret;
	}
	
}
