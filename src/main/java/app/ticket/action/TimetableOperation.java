/*
 * Downloads the timetable XML and returns its body only if it is newer than the copy recorded in
 * user preferences. The server's Last-Modified header is compared with the stored timestamp. If
 * either is missing or cannot be parsed, the download counts as newer. The Bundle carries the body
 * and the header value so the receiver can store both. It comes back empty when the data is not
 * newer or the body is empty.
 */
package app.ticket.action;

import android.content.Context;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.ticket.request2.ProductLoader;
import app.config.UserPrefs;
import app.data.mapping.StringUtils;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.network.NetworkConnection;
import com.foxykeep.datadroid.network.NetworkConnection.ConnectionResult;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService.Operation;

public class TimetableOperation implements Operation {

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException {
        UserPrefs userPrefs = new UserPrefs(context);

        Bundle bundle = new Bundle();
        String url = "http://app.timetable.example/timetable.xml";
        NetworkConnection httpRequest = new NetworkConnection(context, url);
        httpRequest.setMethod(NetworkConnection.Method.GET);
        httpRequest.setHeaderList(ProductLoader.getHeaders());
        ConnectionResult result = httpRequest.execute();
        Map<String, List<String>> headers = result.headerMap;
        String lastModified = null;
        // The default of true makes every uncertain case return the data: no header, no stored
        // date, or a parse error.
        boolean lastModifiedIsAfter = true;
        try {
            if (headers.containsKey("Last-Modified")) {
                // The header values are a List, and toString gives "[value]". Turning the brackets
                // into spaces leaves " value " for the deprecated Date(String) parser.
                lastModified = headers.get("Last-Modified").toString().replace('[', ' ').replace(']', ' ');
                // Find which Date is older
                Calendar newModifiedDate = Calendar.getInstance();
                newModifiedDate.setTime(new Date(lastModified));
                String localModifiedDate = userPrefs.getTimetableLastModified();
                if (!StringUtils.isEmpty(localModifiedDate)) {
                    Calendar oldModifierDate = Calendar.getInstance();
                    oldModifierDate.setTime(new Date(localModifiedDate));
                    // Equal timestamps give false, so an unchanged file is not sent again.
                    lastModifiedIsAfter = newModifiedDate.after(oldModifierDate);
                }
            }
        } catch (Exception e) {
        }
        if (lastModifiedIsAfter) {
            String response = result.body;
            if (!StringUtils.isEmpty(response)) {
                bundle.putString("bundle_nb_time_table_data", response);
                // lastModified is null when the server sent no header, and then the stored value
                // would be cleared by a receiver that saves it as-is.
                bundle.putString("bundle_nb_time_table_last_modified", lastModified);
            }
        }
        return bundle;
    }
}
