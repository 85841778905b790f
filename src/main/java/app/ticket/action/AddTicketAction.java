/*
 * Orders a new ticket from the ticket web service and inserts it into the local ticket table when
 * it belongs to this device. The ticket, its fees and the payment type come from the request. They
 * are packed into a JSON order and sent with the user's credentials. The reply is parsed into a
 * Ticket and also read as raw JSON for a payment terminal URL. The created ticket is returned in a
 * bundle, with the terminal URL for some payment types, and failures are rethrown as
 * ConnectionException or CustomRequestException.
 */
package app.ticket.action;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;

import app.config.ApiUrls;
import app.data.mapping.DbMappers.TicketMapper;
import app.data.mapping.DeviceInfo;
import app.error.ServerException;
import app.net.HttpClient;
import app.ticket.parse.SingleTicketParser;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService.Operation;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.model.TicketDataContainer;
import no.dalletro.mobileticket.data.provider.MobileTicketContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a ticket by communicating with the ticket web service.
 */
public class AddTicketAction implements Operation
{

  @Override
  public Bundle execute(Context context, Request request)
  {

    String username = request.getString("no.dalletro.mobileticket.extras.crudTicketUsername");
    String userPwd = request.getString("no.dalletro.mobileticket.extras.crudTicketPwd");
    String deviceHash = request.getString("no.dalletro.mobileticket.extras.deviceHash");
    String paymentType = request.getString("PAYMENT_TYPE_TO_SERVER");

    Bundle data = new Bundle();

    TicketDataContainer ticketContainer = (TicketDataContainer)request.getParcelable("no.dalletro.mobileticket.extras.crudTicketAddTicketData");

    Ticket ticket = ticketContainer.ticket;

    // json becomes the single "ticket" form parameter and holds the zone, stop, product, line and
    // route data of the order.
    JSONObject json = new JSONObject();
    HashMap<String, String> params = new HashMap<String, String>();

    Ticket createdTicket;
    try
    {
      json.put("hash", ticket.hash);
      json.put("from_zone_id", ticket.getTravelFromZoneId());
      json.put("to_zone_id", ticket.getTravelToZoneId());
      json.put("from_bus_stop_id", ticket.getTravelFromBusStopServerId());
      json.put("to_bus_stop_id", ticket.getTravelToBusStopServerId());
      json.put("public_key", ticket.public_key);
      json.put("product_id", ticket.product_id);
      json.put("line_id", ticket.line_id);
      json.put("route_id", ticket.route_id);
      json.put("roundtrip", ticket.isRoundTrip);
      json.put("device_hash", ticket.device_hash);
      // company_id is only sent when the caller supplied it; otherwise the key is absent from the
      // order.
      if (request.contains("request_extra_company_id"))
      {
        json.put("company_id", request.getInt("request_extra_company_id"));
      }

      // Fee information
      JSONArray feeOrderArray = new JSONArray();
      for (Fee fee : ticketContainer.ticketFeeData)
      {
        // Fees with a counter below one are left out. For example, counters 2, 0 and 1 produce two
        // order lines with counts "2" and "1". Ids and counts are sent as strings.
        if (fee.getTicketCounter() < 1)
        {
          continue;
        }

        JSONObject feeOrder = new JSONObject();
        feeOrder.put("fee_id", String.valueOf(fee.wsId));
        feeOrder.put("count", String.valueOf(fee.getTicketCounter()));
        feeOrderArray.put(feeOrder);
      }
      json.put("ticket_order_lines", feeOrderArray);
      // End of Fee information

      params.put("public_key", ticket.public_key);
      params.put("device_hash", deviceHash);
      params.put("usr", username);
      params.put("pwd", userPwd);
      params.put("ticket", json.toString());

      // Any value other than exactly "CARD" is sent as sPaymentType and later requires a terminal
      // URL in the reply.
      if (!paymentType.equals("CARD"))
      {
        // Payment types other than card are sent to the server
        params.put("sPaymentType", paymentType);

        // Only VIPPS_INAPP adds payment_extra_fields, a JSON object whose fallBack entry is the
        // request's fallbackurl string.
        if (paymentType.equals("VIPPS_INAPP"))
        {
          JSONObject jsonPaymentExtra = new JSONObject();

          jsonPaymentExtra.put("fallBack", request.getString("fallbackurl"));

          params.put("payment_extra_fields", jsonPaymentExtra.toString());
        }
      }

      // Make WS call and parse from webservice
      HttpClient.HttpResponse httpResponse = HttpClient.request(ApiUrls.ticketQueryUrl, 5, params);
      // The parser receives the original ticket along with the body. The same body is parsed again
      // below to read terminal_url.
      createdTicket = SingleTicketParser.parseTicket(httpResponse.body, ticket);

      String terminalUrl = "";
      JSONObject jsonResponse = new JSONObject(httpResponse.body);
      if (!paymentType.equals("CARD"))
      {
        terminalUrl = jsonResponse.optString("terminal_url");

        // optString gives an empty string for a missing key, and the text "null" is rejected as
        // well. Throwing ServerException here lands in the catch below, so a non-card order
        // without a URL fails before the ticket is stored or returned.
        if (terminalUrl.isEmpty() || terminalUrl.equals("null"))
        {
          throw new ServerException("Terminal url empty or null!");
        }
      }

      // Store ticket if it belongs to this device
      if ((createdTicket.device_hash != null) && createdTicket.device_hash.equals(DeviceInfo.getHashedDeviceId()))
      {
        // A created ticket with no device hash, or a hash that differs from this device's hashed
        // id, is returned to the caller but not stored.
        context.getContentResolver().insert(MobileTicketContract.TicketTable.TICKET_URI, TicketMapper.toContentValues(createdTicket));
      }

      data.putParcelable("no.dalletro.mobileticket.extras.ticketAddEditData", createdTicket);

      // Only these two types get terminal_url in the bundle. Other non-card types still had it
      // checked above, but it is not returned.
      if (paymentType.equals("VIPPS_INAPP")
        || paymentType.equals("dibs_masterpass"))
      {

        data.putString("terminal_url", terminalUrl);
      }
    }
    catch (IllegalStateException e)
    {
      throw new ConnectionException();
    }
    catch (IOException e)
    {
      // IOException keeps its message as a CustomRequestException, whereas the other
      // transport-level failures become a bare ConnectionException.
      throw new CustomRequestException(e.getMessage(), e)
      {
        private static final long serialVersionUID = 1L;
      };
    }
    catch (URISyntaxException e)
    {
      throw new ConnectionException();
    }
    catch (JSONException e)
    {
      throw new ConnectionException();
    }
    catch (ServerException e)
    {
      // The server's detail text becomes the message, including in the empty terminal URL case
      // raised above.
      throw new CustomRequestException(e.getDetail(), e)
      {
        private static final long serialVersionUID = 1L;
      };
    }

    return data;
  }

}
