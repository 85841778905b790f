/*
 * Fetches the fee list for a chosen product, line, route and stop pair, and replaces the whole fee
 * type table with the parsed fees. Request extras and the saved user's discount code together
 * build a path-style URL. The response goes through FeeParser, which also receives routeId, lineId
 * and productId, then each Fee is mapped with lineId and productId and bulk inserted. Failures are
 * mapped the same way as the other sync operations: DataException for transport problems, and
 * CustomRequestException for server or JSON errors.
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
import app.config.UserPrefs;
import app.data.mapping.DbMappers.FeeMapper;
import app.data.mapping.StringUtils;
import app.error.ServerException;
import app.ticket.parse.FeeParser;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService.Operation;
import no.dalletro.mobileticket.data.model.Fee;
import no.dalletro.mobileticket.data.provider.MobileTicketContract.FeeTypeTable;

import org.json.JSONException;

public class FeeListOperation implements Operation  {

    @Override
    public Bundle execute(Context context, Request request) throws DataException, CustomRequestException {
        UserPrefs userPrefs = new UserPrefs(context);
        // The discount code of the stored user decides whether a "/special/" segment is added
        // further down.
        String accessCode = userPrefs.getUser().discountCodeId;
        int stop1 = request.getInt("fee_list_stop_1");
        int stop2 = request.getInt("fee_list_stop_2");
        int routeId = request.getInt("fee_list_route_id");
        int productId = request.getInt("chosen_product_id");
        String language = request.getString("lang");
        int lineId;
        try {
            // The line arrives as a string. Both a missing value (parseInt(null)) and a
            // non-numeric value fall back to 0, and that 0 is then sent in the URL and stored with
            // each fee.
            lineId = Integer.parseInt(request.getString("line"));
        } catch (Exception e) {
            lineId = 0;
        }

        String url = ApiUrls.feeUrl + "/product/" + productId + "/line/" + lineId + "/route/" + routeId +
                "/stop_1/" + stop1 + "/stop_2/" + stop2 + "/lang/" + language ;

        if(!StringUtils.isEmpty(accessCode))
            url += "/special/" + accessCode;


        url += "/format/json" + "/p/android/v/8/pv/93/" ;
        HashMap<String, String> params = new HashMap<String, String>();
        int method = 0;

        try {
            String response = HttpClient.request(url, method, params).body;
            // The fees are parsed before the delete, so any failure leaves the previously stored
            // fees untouched.
            ArrayList<Fee> fees = FeeParser.parseFees(response, true, routeId, lineId, productId);

            ContentResolver resolver = context.getContentResolver();
            // The null selection clears every fee row, not only the rows for this route or
            // product, so the table holds just the latest query's fees.
            resolver.delete(FeeTypeTable.FEE_TYPE_URI, null, null);
            int count = fees.size();

            if (count > 0) {
                ContentValues item[] = new ContentValues[count];
                for (int i = 0; i < count; i++) {
                    Fee fee = fees.get(i);
                    // The mapper is given lineId and productId too, so each stored row records
                    // which line and product query produced it.
                    ContentValues cv = FeeMapper.toContentValues(fee , lineId, productId );
                    item[i] = cv;
                }
                resolver.bulkInsert(FeeTypeTable.FEE_TYPE_URI, item);
            }
        } catch (IllegalStateException e) {
            throw new DataException();
        } catch (IOException e) {
            throw new DataException();
        } catch (URISyntaxException e) {
            throw new DataException();
        } catch (ServerException e) {
            throw new CustomRequestException(e.getDetail(), e) {
            };
        } catch (JSONException e) {
            throw new CustomRequestException("fee list could not parse json", e) {
            };
        }
        return null;
    }
}
