/*
 * Builds Fee models from a JSON array in one of two layouts, chosen by isFeeList. The first is a
 * list of fee definitions keyed by "id". The second is fees attached to a ticket, keyed by
 * "fee_id" and carrying "ticket_id" and "count". Both branches stamp every fee with its array
 * index and with the caller's route, line and product ids.
 */
package app.ticket.parse;

import java.util.ArrayList;

import no.dalletro.mobileticket.data.model.Fee;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeeParser {
	
	public static ArrayList<Fee> parseFees(String s, 
			boolean isFeeList, int route_id,
			int line_ws_id, int product_ws_id) throws JSONException {
			
		ArrayList<Fee> fees = new ArrayList<Fee>();
		
		JSONArray json = new JSONArray(s);
		
		final int len = json.length();
		
		if (isFeeList) {
				for (int i = 0; i < len; ++i) {
					final JSONObject obj_fee = json.getJSONObject(i);
					
					Fee fee = new Fee();
						
					// In the fee-list layout only "id" is mandatory; every other field uses opt*
					// and falls back to 0 or an empty string.
					fee.wsId = 		obj_fee.getInt("id");
					fee.feeTypeId = obj_fee.optInt("fee_type_id");
					fee.name = 		obj_fee.optString("name");

					fee.price = 	obj_fee.optInt("price");
					fee.price_roundtrip = obj_fee.optInt("price_roundtrip");
					
					// "now" is assigned only when present, so otherwise fee.now keeps whatever
					// value Fee starts with.
					if (obj_fee.has("now")) {
						fee.now = obj_fee.optString("now");
					}
						
					fee.fee_type_description = 
						obj_fee.optString("fee_type_description");
					
					fee.fee_type_info = 
							obj_fee.optString("fee_type_fee_description");

					// listPosition is the array index, so the server's ordering is preserved; for
					// example, the third object gets 2.
					fee.listPosition = i;
					fee.routeId = route_id;
					fee.lineWsId = line_ws_id;
					fee.productWsId = product_ws_id;
										
					fees.add(fee);
				}
				
		} else {
			
			for (int i = 0; i < len; ++i) {
				final JSONObject obj_fee = json.getJSONObject(i);
				
				Fee fee = new Fee();
					
				// In this layout even the id is optional and becomes 0 when "fee_id" is missing.
				fee.wsId = 		obj_fee.optInt("fee_id");
				fee.ticketId = 		obj_fee.optInt("ticket_id");
				fee.name = 		obj_fee.optString("name");
				fee.count = 	obj_fee.optInt("count");

				fee.price = 	obj_fee.optInt("price");
				fee.price_roundtrip = obj_fee.optInt("price_roundtrip");
				fee.fee_type_description = obj_fee.optString("fee_type_description");
				fee.fee_type_info = 
						obj_fee.optString("fee_type_fee_description");
				fee.listPosition = i;
				fee.routeId = route_id;
				fee.lineWsId = line_ws_id;
				fee.productWsId = product_ws_id;
								
				fees.add(fee);
			}
		}
		
		return fees;
	}

}
