/*
 * Sends the selected ticket to the cart rules endpoint and returns the server's priced fee lines
 * as a new Ticket. The request JSON holds a single ticket object with trip, product, line, route
 * and device fields plus one order line per fee whose count is at least one. It is sent as the
 * "tickets" parameter along with lang, user id and discount code. The reply's first ticket's order
 * lines are turned into Fee objects. Any exception on the way is caught and logged, and the Bundle
 * then holds only "success" = false.
 */
package app.ticket.action;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import app.net.HttpClient;
import app.config.ApiUrls;
import app.config.UserPrefs;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService.Operation;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.model.User;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendCartOperation implements Operation {

    @Override
    public Bundle execute(Context context, Request request) {


        HashMap<String, String> params = new HashMap<String, String>();
        Bundle bundle = new Bundle();
        ArrayList<Fee> fees = new ArrayList<Fee>();
        UserPrefs userPrefs = new UserPrefs(context);
        try {
            params.put("lang", request.getString("lang"));

            User user = userPrefs.getUser();
            params.put("user_id", user.ws_id);
            // The discount code is sent as "special" even when it is empty. The fee list
            // operation, by contrast, adds it only when it is not empty.
            params.put("special", user.discountCodeId);

            JSONObject ticketToSend = new JSONObject();

            Ticket ticketFromRequest = (Ticket) request.getParcelable("ticketToSend");

            ticketToSend.put("from_zone_id", ticketFromRequest.getTravelFromZoneId());
            ticketToSend.put("to_zone_id", ticketFromRequest.getTravelToZoneId());
            ticketToSend.put("from_bus_stop_id", ticketFromRequest.getTravelFromBusStopServerId());
            ticketToSend.put("to_bus_stop_id", ticketFromRequest.getTravelToBusStopServerId());
            ticketToSend.put("product_id", ticketFromRequest.product_id);
            ticketToSend.put("line_id", ticketFromRequest.line_id);
            ticketToSend.put("route_id", ticketFromRequest.route_id);
            ticketToSend.put("returntrip", ticketFromRequest.isRoundTrip);
            ticketToSend.put("device_hash", ticketFromRequest.device_hash);

            // company_id is added only when the request carries that extra, so the key is left out
            // instead of being sent with a default value.
            if (request.contains("request_extra_company_id")) {
                ticketToSend.put("company_id", request.getInt("request_extra_company_id"));
            }

            JSONArray ja = new JSONArray();

            ArrayList<Fee> fee = ticketFromRequest.getTicketTypeData();
            JSONObject ticketOrderLineFee;
            Fee singleFee;
            int counter;
            for (int i = 0, len = fee.size(); i < len; i++) {
                ticketOrderLineFee = new JSONObject();
                singleFee = fee.get(i);
                counter = singleFee.getTicketCounter();
                // Fees with a count below one are skipped. For counters 2, 0 and 1, the array gets
                // two entries, with counts "2" and "1".
                if (counter < 1) {
                    continue;
                }
                // The fee id and count are sent as strings, while the reply below is read with
                // getInt.
                ticketOrderLineFee.put("fee_id", String.valueOf(singleFee.wsId));
                ticketOrderLineFee.put("count", String.valueOf(counter));
                ja.put(ticketOrderLineFee);
            }

            ticketToSend.put("ticket_order_lines", ja);

            JSONArray tickets = new JSONArray();
            // The server takes an array of tickets even though this operation always sends exactly
            // one.
            tickets.put(ticketToSend);
            params.put("tickets", tickets.toString());


            String response = HttpClient.request(ApiUrls.cartRulesQueryUrl, 1, params).body;
            JSONObject jsonObject = new JSONObject(response);
            // Only the first ticket of the reply is read, matching the single ticket that was
            // sent. A missing key throws a JSONException, which ends in the failure branch.
            jsonObject = jsonObject.getJSONObject("data").getJSONArray("tickets").getJSONObject(0);

            JSONArray ticketOrderLines = jsonObject.getJSONArray("ticket_order_lines");
            int numberOfLines = ticketOrderLines.length();

            for (int i = 0; i < numberOfLines; i++) {
                int fee_id = ticketOrderLines.getJSONObject(i).getInt("fee_id");
                int count = ticketOrderLines.getJSONObject(i).getInt("count");
                int price = ticketOrderLines.getJSONObject(i).getInt("price");
                int price_roundtrip = ticketOrderLines.getJSONObject(i).getInt("price_roundtrip");
                String fee_description = ticketOrderLines.getJSONObject(i).getString("name");
                String fee_type_description = ticketOrderLines.getJSONObject(i).getString("fee_type_description");
                // Each returned line has its own price and round-trip price, so the caller gets
                // server-calculated amounts instead of reusing the fees it sent.
                Fee newFee = new Fee(fee_id, count, price, price_roundtrip, fee_description, fee_type_description);
                fees.add(newFee);
            }

            Ticket ticketToSendBack = new Ticket();
            ticketToSendBack.setTicketsData(fees);
            bundle.putParcelable("ticketToSendBack", ticketToSendBack);
            bundle.putBoolean("success", true);
        } catch (Exception e) {
            String message = "Exception in SendCartToServerOperation: " + e;
            Log.e("SendCartOperation", message);
            bundle.putBoolean("success", false);
        }
        return bundle;
    }
}
