/*
 * Downloads the bus stops of one route, given by the request's route id, and replaces that route's
 * rows in the bus stop table through the content resolver. The steps run in order: fetch the JSON,
 * parse it into BusStop models, delete the route's old rows, then bulk insert the mapped rows.
 * Network and URL failures become DataException, and server and JSON failures become
 * CustomRequestException. Callers read the result from the provider, not from the returned Bundle.
 */
package app.ticket.action;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import app.net.HttpClient;
import app.config.ApiUrls;
import app.data.mapping.DbMappers.BusStopMapper;
import app.error.ServerException;
import app.ticket.parse.BusStopParser;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService.Operation;
import no.dalletro.mobileticket.data.model.BusStop;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.BusStopTable;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.BusStopTable.BusStopColumns;

import org.json.JSONException;

public class BusStopSyncOperation implements Operation {

    @Override
    public Bundle execute(Context context, Request request) throws DataException, CustomRequestException {
        ContentResolver contentResolver = context.getContentResolver();

        ContentValues contentValuesBusStop;
        BusStop busStop;
        ArrayList<BusStop> alBusStop;

        int routeId = request.getInt("bus_stop_list_route_id");
        HashMap<String, String> params = new HashMap<String, String>();
        // The route id sits in the path, so route 5 gives busStopRouteUrl + "5/format/json"
        // followed by the fixed client suffix. The params map stays empty.
        String url =  ApiUrls.busStopRouteUrl + routeId + "/format/json" + "/p/android/v/8/pv/93/";

        int method = 0;
        try {
            String response = HttpClient.request(url, method, params).body;

            // Parsing happens before the delete, so a failed download or parse throws before any
            // row is touched and the route's existing stops stay in place.
            alBusStop = BusStopParser.parseBusStops(response, routeId, context);

            // The delete is limited to rows whose ROUTE_ID matches, so stops cached for other
            // routes survive this sync.
            String selection = BusStopColumns.ROUTE_ID + " = ? ";
            String[] selectionArg = new String[] { String.valueOf(routeId) };
            contentResolver.delete(BusStopTable.BUS_STOP_URI, selection, selectionArg);
            int count = alBusStop.size();
            // An empty parse result still leaves the route's old rows deleted, and the route ends
            // with no stops.
            if (count > 0) {
                ContentValues item[] = new ContentValues[count];
                for (int i = 0; i < count; i++) {
                    busStop = alBusStop.get(i);
                    contentValuesBusStop = BusStopMapper.toContentValues(busStop);
                    item[i] = contentValuesBusStop;
                }
                contentResolver.bulkInsert(BusStopTable.BUS_STOP_URI, item);
            }
        } catch (IllegalStateException e) {
            throw new DataException();
        } catch (IOException e) {
            throw new DataException();
        } catch (URISyntaxException e) {
            throw new DataException();
        } catch (ServerException e) {
            // The anonymous subclass is needed to create a CustomRequestException here, and it
            // carries the server's detail text as the message.
            throw new CustomRequestException(e.getDetail(), e) {
            };
        } catch (JSONException e) {
            throw new CustomRequestException("fee list could not parse json", e) {
            };
        }

        // Nothing is returned to the caller, because the new rows are the result.
        return null;
    }
}
