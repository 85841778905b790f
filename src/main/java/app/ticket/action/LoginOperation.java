/*
 * Sends the user name and password from the request to the card query endpoint, using the HTTP
 * method type also taken from the request. The result Bundle holds the response text and echoes
 * the method type, so the receiver can tell which kind of call finished. Transport failures become
 * DataException and server errors become CustomRequestException.
 */
package app.ticket.action;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;

import app.net.HttpClient;
import app.config.ApiUrls;
import app.error.ServerException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService.Operation;

public class LoginOperation implements Operation {

    @Override
    public Bundle execute(Context context, Request request) throws DataException, CustomRequestException {
        // The credentials travel as the "usr" and "pwd" parameters. HttpClient decides how they
        // are encoded for the given method type.
        HashMap<String, String> user_cred = new HashMap<String, String>();

        String userName = request.getString("no.dalletro.mobileticket.extras.userName");
        String userPwd = request.getString("no.dalletro.mobileticket.extras.userPwd");
        int type = request.getInt("no.dalletro.mobileticket.extras.http.method");
        // The response starts out as the empty string, so the Bundle never carries null for it.
        String response = "";

        user_cred.put("usr", userName);
        user_cred.put("pwd", userPwd);

        try {
            response = HttpClient.request(
                    ApiUrls.cardQueryUrl,
                    type, user_cred).body;
            // only method type 7 passes the response body on
            if (type != 7) {
                response = "";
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
        }

        Bundle bundle = new Bundle();
        bundle.putString("no.dalletro.mobileticket.extras.response", response);
        // The method type is echoed back because the response text alone is empty for every type
        // except 7.
        bundle.putInt("no.dalletro.mobileticket.extras.http.method", type);

        return bundle;
    }
}
