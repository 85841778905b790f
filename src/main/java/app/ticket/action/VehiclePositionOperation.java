/*
 * Fetches live vehicle positions from an external positions web service and returns them as a
 * parcelable list. The customer id, user name and password come from the request and are sent as
 * GET parameters. The XML reply is parsed by VehicleParser. When area boundaries are configured,
 * the list is then cut down to vehicles inside at least one boundary. A parse failure leaves the
 * list null, and the Bundle then carries null under the result key.
 */
package app.ticket.action;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import app.config.AppConfig;
import app.ticket.request2.ProductLoader;
import app.ticket.parse.VehicleParser;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.google.android.gms.maps.model.LatLng;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService.Operation;
import no.dalletro.mobileticket.data.model.OnlyShowVehiclesFromThisAreaBoundariesContainer;
import no.dalletro.mobileticket.data.model.Vehicle;

import org.xmlpull.v1.XmlPullParserException;

public class VehiclePositionOperation implements Operation {
    private String tag = VehiclePositionOperation.class.getSimpleName();

    public VehiclePositionOperation() {
    }

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException {
        Bundle bundle = new Bundle();
        ArrayList<Vehicle> vehicles = null;
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("CustomerId", request.getString("no.dalletro.mobileticket.extras.saga_customer_id"));
        params.put("UserName", request.getString("no.dalletro.mobileticket.extras.saga_username"));
        params.put("Password", request.getString("no.dalletro.mobileticket.extras.saga_password"));

        String url = "https://webservices.sagasystem.net/get/positions.asmx/GetVehiclePositions";
        String message = "url = " + url;
        NetworkConnection httpRequest = new NetworkConnection(context, url);
        httpRequest.setMethod(NetworkConnection.Method.GET);
        httpRequest.setParameters(params);
        httpRequest.setHeaderList(ProductLoader.getHeaders());

        // A ConnectionException from execute is not caught here and goes straight to the caller,
        // whereas parse errors are handled just below.
        String response = httpRequest.execute().body;
        try {
            vehicles = VehicleParser.parseVehicles(response);
        } catch (XmlPullParserException e) {
            message = "Exception, Could not get vehicles: " + e.getMessage();
        } catch (IOException e) {
            message = "Exception, Could not get vehicles: " + e.getMessage();
        } catch (ParseException e) {
            message = "Exception, Could not get vehicles: " + e.getMessage();
        }

        // Only the vehicles inside the operator's areas
        if (vehicles != null && AppConfig.AreaBounds.getBoundaries() != null) {
            ArrayList<Vehicle> inside = new ArrayList<Vehicle>();
            for (Vehicle vehicle : vehicles) {
                for (OnlyShowVehiclesFromThisAreaBoundariesContainer area : AppConfig.AreaBounds.getBoundaries()) {
                    if (area.mLatLngBounds.contains(new LatLng(vehicle.lastLatitude, vehicle.lastLongitude))) {
                        inside.add(vehicle);
                        // The break stops after the first matching area, so a vehicle inside two
                        // overlapping areas is added only once.
                        break;
                    }
                }
            }
            vehicles = inside;
        }

        // The key gets either the filtered list, the full list, or null after a parse failure.
        bundle.putParcelableArrayList("no.dalletro.mobileticket.extras.saga_result", vehicles);

        return bundle;
    }
}
