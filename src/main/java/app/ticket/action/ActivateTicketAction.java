/*
 * Activates a stored ticket through the ticket web service and returns the ticket in a result
 * bundle. The request supplies the ticket, the credentials and the device hash. These are sent
 * with the ticket checksum, the device id and a locally formatted activation time. The day's color
 * and the server activation timestamp are read from the reply, and the ticket is then activated
 * with that time and color. A 409 reply is not treated as an error: the local row is marked online
 * instead. Other failures surface as ConnectionException or CustomRequestException.
 */
package app.ticket.action;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;

import app.config.ApiUrls;
import app.data.mapping.DateUtils;
import app.data.mapping.DbMappers.TicketMapper;
import app.data.mapping.DeviceInfo;
import app.error.RequestException;
import app.error.ServerException;
import app.net.HttpClient;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService.Operation;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.model.TicketDataContainer;
import no.dalletro.mobileticket.data.provider.MobileTicketContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivateTicketAction implements Operation
{

  @SuppressWarnings("unused")
  @Override
  public Bundle execute(Context context, Request request) throws ConnectionException
  {
    Ticket ticket = ((TicketDataContainer)request.getParcelable("no.dalletro.mobileticket.extras.crudTicketAddTicketData")).ticket;
    String deviceHash = request.getString("no.dalletro.mobileticket.extras.deviceHash");
    String imei = DeviceInfo.getDeviceId();
    // The time is taken on the device before the call. This same string is sent to the server and
    // later passed to activateTicket, so both record one moment.
    String activationTime = DateUtils.formatTimestamp(System.currentTimeMillis());
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("usr", request.getString("no.dalletro.mobileticket.extras.userName"));
    params.put("pwd", request.getString("no.dalletro.mobileticket.extras.userPwd"));
    params.put("device_hash", deviceHash);
    params.put("checksum", ticket.getCheckSum());
    params.put("imei", imei);
    params.put("activation", activationTime);

    String url = ApiUrls.ticketByIdUrl + ticket.ws_id;
    HttpClient.HttpResponse httpResponse;
    try
    {
      httpResponse = HttpClient.request(url, 5, params);
      String response = httpResponse.body;
      // An empty body skips activation entirely, and the ticket is still returned in the bundle
      // unchanged.
      if (!response.isEmpty())
      {
        // hex stays empty if the reply is not a JSON array, has no first element or lacks the
        // field. That JSONException is swallowed and activation still runs with whatever was read
        // before the failure.
        String hex = "";
        try
        {
          JSONArray jsonArray = new JSONArray(response);
          JSONObject jsonObject = jsonArray.getJSONObject(0);
          if (jsonObject != null)
          {
            hex = jsonObject.getString("hex");
            ticket.setTodaysAnimationColor(hex);
            int activationTimestamp = jsonObject.getInt("activation_timestamp_utc");
            ticket.activation_timestamp_utc = activationTimestamp;
          }
        }
        catch (JSONException e)
        {
        }

        // Activate ticket with current color
        ticket.activateTicket(context, activationTime, hex);
      }
    }
    catch (IllegalStateException e)
    {
      throw new ConnectionException();
    }
    catch (IOException e)
    {
      throw new ConnectionException();
    }
    catch (URISyntaxException e)
    {
      throw new ConnectionException();
    }
    catch (ServerException e)
    {
      // On error code 409 the ticket is stored as online
      if (e.getCode() == 409)
      {
        String ticketServerId = String.valueOf(ticket.ws_id);

        // Only the activation columns from toActivationValues are written, matched by the ticket's
        // server id. Execution then continues and returns the ticket normally.
        ticket.ticket_is_online = 1;
        context.getContentResolver().update(MobileTicketContract.TicketTable.TICKET_URI,
          TicketMapper.toActivationValues(ticket), TicketMapper.SELECTION_BY_WS_ID, new String[] { ticketServerId });
      }
      else
      {
        throw new CustomRequestException(e.getDetail(), e)
        {

        };
      }
    }
    catch (RequestException e)
    {
      // ServerException is caught above, so this branch handles the remaining RequestException
      // cases, such as one raised by setTodaysAnimationColor, and passes on their message.
      throw new CustomRequestException(e.getMessage(), e)
      {

      };
    }
    Bundle data = new Bundle();
    data.putParcelable("no.dalletro.mobileticket.extras.ticketAddEditData", ticket);
    return data;
  }

}
