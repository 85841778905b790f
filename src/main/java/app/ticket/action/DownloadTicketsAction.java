/*
 * Synchronizes the local ticket table with the tickets the web service lists for a device hash and
 * public key. The reply is parsed into tickets and also read for the day's color, which is applied
 * to each ticket. Each ticket is sorted into a delete, insert or update list by comparing its
 * server id with the stored tickets. The lists are then applied through the content resolver in
 * that order. The Last-Modified header is saved after all writes and sent with the next download.
 * The bundle result is null, so the outcome is seen only through the table.
 */
package app.ticket.action;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import app.config.ApiUrls;
import app.data.mapping.DbMappers.BusStopMapper;
import app.data.mapping.DbMappers.TicketMapper;
import app.favorites.PreferenceStore;
import app.data.mapping.ToastUtil;
import app.error.RequestException;
import app.error.ServerException;
import app.net.HttpClient;
import app.ticket.parse.TicketListParser;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService.Operation;
import no.dalletro.mobileticket.data.model.Ticket;
import no.dalletro.mobileticket.data.provider.MobileTicketContract;
import no.dalletro.mobileticket.flybuss.tide.R;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get the list of tickets belonging to a device.
 */
public class DownloadTicketsAction implements Operation
{

  @Override
  public Bundle execute(Context context, Request request)
  {

    String publicKey = request.getString("no.dalletro.mobileticket.extras.publicKey");

    // Prepare for the next WS call
    String url = ApiUrls.ticketQueryUrl + "device_hash/"
      + request.getString("no.dalletro.mobileticket.extras.deviceHash") + "/public_key/";
    try
    {
      // Slashes are replaced by %2f and the key is then URL-encoded twice, each pass escaping the
      // previous percent signs. For example, "a/b" becomes "a%2fb", then "a%252fb", then
      // "a%25252fb".
      url += URLEncoder.encode(URLEncoder.encode(publicKey.replace("/", "%2f"), "UTF-8"), "UTF-8") + "/";
    }
    catch (UnsupportedEncodingException e)
    {
      // This is thrown before any network call, so no ticket data is touched.
      throw new CustomRequestException("URL encoding problem")
      {

      };
    }

    ArrayList<Ticket> downloadedTickets = null;

    HashMap<String, String> params = new HashMap<String, String>();
    params.put("usr", request.getString("no.dalletro.mobileticket.extras.userName"));
    params.put("pwd", request.getString("no.dalletro.mobileticket.extras.userPwd"));

    try
    {
      // The stored Last-Modified value for "dBticket" goes with the request. It is only replaced
      // at the end of a run whose writes all completed.
      HttpClient.HttpResponse response = HttpClient.request(url, 4, params,
        PreferenceStore.getLastModified(context, "dBticket"));

      downloadedTickets = TicketListParser.parseTickets(context, response.body);

      JSONObject thisJson = new JSONObject(response.body);
      JSONArray colorsArray = thisJson.getJSONArray("colors");
      // The color is the hex field of the first colors entry. A missing or empty colors array
      // raises JSONException and aborts the sync before any database change.
      String todaysColorHex = colorsArray.getJSONObject(0).get("hex").toString();

      ContentResolver theResolver = context.getContentResolver();

      // Get all known tickets
      ArrayList<Ticket> knownTickets = TicketMapper.queryAll(theResolver);

      // Either list may be null; replacing it with an empty list keeps the loops below uniform.
      if (downloadedTickets == null)
      {
        downloadedTickets = new ArrayList<Ticket>();
      }
      if (knownTickets == null)
      {
        knownTickets = new ArrayList<Ticket>();
      }

      ArrayList<Ticket> ticketsToInsert = new ArrayList<Ticket>();
      ArrayList<Ticket> ticketsToUpdate = new ArrayList<Ticket>();
      ArrayList<Ticket> ticketsToDelete = new ArrayList<Ticket>();

      // Collect the WS ids of the downloaded tickets that are already known
      ArrayList<Integer> downloadedTicketWSIds = new ArrayList<Integer>();
      // knownTicketIds holds the server ids present both locally and in the download, and it
      // decides insert versus update below.
      ArrayList<Integer> knownTicketIds = new ArrayList<Integer>();
      for (Ticket t : downloadedTickets)
      {
        downloadedTicketWSIds.add(t.ws_id);
      }
      for (Ticket t : knownTickets)
      {
        if (downloadedTicketWSIds.contains(t.ws_id))
        {
          knownTicketIds.add(t.ws_id);
        }
      }

      // Load up all bus stops
      BusStopMapper.loadAllStops(theResolver);

      for (Ticket t : downloadedTickets)
      {
        try
        {
          // Populate the ticket with the today's color
          t.setTodaysAnimationColor(todaysColorHex);
        }
        catch (RequestException e)
        {
          // If failed we just don't set the today's animation color of the ticket
        }

        // Add to insert list if does not already exist
        if (!knownTicketIds.contains(t.ws_id) && t.deleted != 1)
        {
          ticketsToInsert.add(t);
        }
        else
        {
          // A ticket flagged deleted goes to the delete list whether or not it is stored, and an
          // unknown id simply matches no row. For example, with local ids 1 and 2 and downloaded 1
          // (deleted), 2 and 3, ticket 1 is deleted, 2 is updated and 3 is inserted.
          if (t.deleted == 1)
          {
            ticketsToDelete.add(t);
          }
          else
          {
            ticketsToUpdate.add(t);

          }
        }
      }

      // Delete the given tickets
      for (Ticket t : ticketsToDelete)
      {
        // Deletes run first, then one bulk insert, then one update per ticket, each matched by
        // server id.
        String wsId = String.valueOf(t.ws_id);
        theResolver.delete(MobileTicketContract.TicketTable.TICKET_URI, TicketMapper.SELECTION_BY_WS_ID, new String[] { wsId });
      }

      ArrayList<ContentValues> theValues = new ArrayList<ContentValues>();

      for (Ticket t : ticketsToInsert)
      {
        theValues.add(TicketMapper.toContentValues(t));
      }
      // bulkInsert is skipped when there is nothing new to add.
      if (!theValues.isEmpty())
      {
        ContentValues[] valueContainer = theValues.toArray(new ContentValues[0]);
        theResolver.bulkInsert(MobileTicketContract.TicketTable.TICKET_URI, valueContainer);
      }

      for (Ticket t : ticketsToUpdate)
      {
        ContentValues values = TicketMapper.toContentValues(t);
        String ticketServerId = String.valueOf(t.ws_id);

        theResolver.update(MobileTicketContract.TicketTable.TICKET_URI, values, TicketMapper.SELECTION_BY_WS_ID,
          new String[] { ticketServerId });
      }

      // Header names are compared case-insensitively. If several match, the last one is stored; if
      // none matches, the previous value is kept.
      for (Header h : response.headers)
      {
        if (h.getName().equalsIgnoreCase("last-modified"))
        {
          // Store the date in preferences
          PreferenceStore.setLastModified(context, "dBticket", h.getValue());
        }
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
    catch (ServerException e)
    {
      throw new ConnectionException();
    }
    catch (URISyntaxException e)
    {
      throw new ConnectionException();
    }
    catch (JSONException e)
    {
      throw new ConnectionException();
    }
    catch (RuntimeException e)
    {
      // Any other RuntimeException shows a warning toast, with 101 formatted into its message,
      // before being rethrown. IllegalStateException never reaches here because its catch comes
      // first.
      ToastUtil.showToast(context, context.getString(R.string.header_title_error),
        context.getString(R.string.error_could_not_download_all_tickets, 101),
        context.getResources().getDrawable(R.drawable.ic_warning));

      throw new CustomRequestException(e)
      {

      };
    }

    // Callers get no bundle; the updated ticket table is the result.
    return null;
  }

}
