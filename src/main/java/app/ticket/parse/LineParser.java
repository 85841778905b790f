/*
 * Parses a JSON array of lines for one product into Line models. For route types stop_stop and
 * zone_zone_simple it also appends the stops of both directions to each line's alBusstops through
 * the BusStop mapper.
 */
package app.ticket.parse;

import java.util.ArrayList;

import app.data.mapping.DbMappers;
import no.dalletro.mobileticket.data.model.BusStop;
import no.dalletro.mobileticket.data.model.Line;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineParser {

	public static ArrayList<Line> parseLines(String s, int product_ws_id, String routeType) throws JSONException {
		ArrayList<Line> ret = new ArrayList<Line>();
		JSONArray json = new JSONArray(s);
		
		final int len = json.length();
		
		for (int i = 0; i < len; ++i) {
			final JSONObject obj_line = json.getJSONObject(i);
			
			final Line line = new Line();
			
			line.ws_id = 		obj_line.getInt("id");
			line.name =  		obj_line.getString("line_name");
			// Missing route ids default to 0, and that 0 is then passed on as the route id of the
			// stops of that direction.
			line.from_route_id =obj_line.optInt("from_route_id", 0);
			line.to_route_id =  obj_line.optInt("to_route_id", 0);
			line.product_ws_id = product_ws_id;
			line.deleted = 		obj_line.optInt("deleted", 0);
			line.company_id = 	obj_line.optInt("company_id", 0);
			
			// The stops of the routes are only read for stop_stop and zone_zone_simple
			if (routeType.equalsIgnoreCase("stop_stop")
					|| routeType.equalsIgnoreCase("zone_zone_simple")) {
				// For the two route types, both "to_route" and "from_route" are required and a
				// missing one throws. The from_route stops are appended first, so alBusstops holds
				// them before the to_route stops.
				final JSONArray obj_BusstopsTo   = obj_line.getJSONArray("to_route");
				
				addStops(obj_line.getJSONArray("from_route"),
						line,line.from_route_id,line.ws_id,product_ws_id);
				addStops(obj_BusstopsTo, 
						line, line.to_route_id, line.ws_id, product_ws_id);
			}
			ret.add(line);
		}
		
		return ret;
	}
	
	/**
	 * Maps each object in json to a BusStop tagged with the given product, route and line ids and
	 * appends it to line.alBusstops in array order, then returns the same line it was given.
	 */
	private static Line addStops(JSONArray json, Line line, int routeId, int lineWsId, int productWsId) throws JSONException {
		
		int length = json.length();
		
		for (int j = 0; j < length; j++) {
			BusStop busstop = DbMappers.BusStopMapper.fromJson(json.getJSONObject(j),productWsId,routeId,lineWsId);
			line.alBusstops.add(busstop);
   		}
		
   		return line;
	}
}
