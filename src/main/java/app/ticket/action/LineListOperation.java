/*
 * Downloads the lines of one product and rewrites both the line table and, for some topologies,
 * the bus stop table for that product. The response is parsed with the numeric product id and the
 * topology name, and then the product's old stops and lines are deleted. For the "stop_stop" and
 * "zone_zone_simple" topologies, each line's embedded stops are bulk inserted one line at a time,
 * and all lines are then inserted in a single bulkInsert. Errors are translated into DataException
 * or CustomRequestException.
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
import app.data.mapping.DbMappers.LineMapper;
import app.error.ServerException;
import app.ticket.parse.LineParser;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService.Operation;
import no.dalletro.mobileticket.data.model.BusStop;
import no.dalletro.mobileticket.data.model.Line;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.BusStopTable;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.LineTable;

import org.json.JSONException;

public class LineListOperation implements Operation {

    @Override
    public Bundle execute(Context context, Request request) throws DataException, CustomRequestException {
        HashMap<String, String> params = new HashMap<String, String>();
        // The product id is read as a string. It is used as-is in the URL and converted to an int
        // for the parser, so a non-numeric id ends in the NumberFormatException branch below.
        String productId = request.getString("product_id");
        String productTopologyName = request.getString("product_topology_name");
        String url = ApiUrls.lineQueryUrl + "/product/" + productId;

        int method = 0;
        try {
            String response = HttpClient.request(url, method, params).body;

            ArrayList<Line> lines = LineParser.parseLines(response, Integer.parseInt(productId), productTopologyName);
            ContentResolver resolver = context.getContentResolver();
            // Stops are cleared for the whole product before the line rows, so stops from an
            // earlier sync are gone even for topologies whose lines carry no stops.
            resolver.delete(BusStopTable.BUS_STOP_URI, BusStopMapper.SELECTION_BY_PRODUCT, new String[]{String.valueOf(productId)});
            resolver.delete(LineTable.LINE_URI, LineMapper.SELECTION_BY_PRODUCT, new String[]{String.valueOf(productId)});
            int count = lines.size();

            if (count > 0) {
                ContentValues [] item = new ContentValues[count];
                for (int i = 0; i < count; i++) {
                    Line line = lines.get(i);
                    ContentValues cv = LineMapper.toContentValues(line);
                    item[i] = cv;
                    // Only these two topology names carry stops inside each Line. For any other
                    // topology, just the line rows are written.
                    if (productTopologyName.equals("stop_stop")
                            || productTopologyName.equals("zone_zone_simple")) {
                        int bs_count = line.alBusstops.size();
                        ContentValues itemtBusStops[] = new ContentValues[bs_count];
                        for (int j = 0; j < bs_count; j++) {
                            BusStop busStop = line.alBusstops.get(j);
                            ContentValues cvBusStop = BusStopMapper.toContentValues(busStop);
                            itemtBusStops[j] = cvBusStop;
                        }
                        // The stop inserts happen per line and before the line rows are inserted
                        // at the end, so during the sync the stop rows already exist while the
                        // line rows do not yet.
                        resolver.bulkInsert(BusStopTable.BUS_STOP_URI, itemtBusStops);
                    }
                }
                resolver.bulkInsert(LineTable.LINE_URI, item);
            }

        } catch (IllegalStateException e) {
            throw new DataException();
        } catch (IOException e) {
            throw new DataException();
        } catch (URISyntaxException e) {
            throw new DataException();
        } catch (ServerException e) {
            throw new CustomRequestException(e.getDetail(), e) { };
        } catch (NumberFormatException e) {
            throw new CustomRequestException("fee list could not parse json", e) { };
        } catch (JSONException e) {
            throw new CustomRequestException("fee list could not parse json", e) { };
        }
        return null;
    }
}
