/*
 * Turns on emailed receipts for a user by sending the user's email with email_receipts set to 1 to
 * the user web service. The reply is parsed into a User and returned in a bundle. Every failure,
 * whether network, parsing or server, is rethrown as a CustomRequestException. Only server errors
 * use the server's detail text as the message.
 */
package app.ticket.action;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;

import app.config.ApiUrls;
import app.error.ServerException;
import app.net.HttpClient;
import app.ticket.parse.UserParser;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService.Operation;
import no.dalletro.mobileticket.data.model.User;

import org.json.JSONException;

/**
 * Subscribe to receipts.
 */
public class SubscribeReceiptsAction implements Operation
{

  @Override
  public Bundle execute(Context context, Request request) throws CustomRequestException
  {
    User theUser = null;

    // Construct the request parameters
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("email", request.getString("no.dalletro.mobileticket.extras.userEmail"));
    // No credentials are sent; the email alone identifies the user.
    params.put("email_receipts", "1");

    // data stays null only when the try block fails, and an exception is thrown in that case, so a
    // normal return always carries a bundle.
    Bundle data = null;
    try
    {
      HttpClient.HttpResponse httpResponse = HttpClient.request(ApiUrls.userQueryUrl, 1, params);
      theUser = UserParser.parseUser(httpResponse.body);

      data = new Bundle();
      data.putParcelable("no.dalletro.mobileticket.extras.userAddEditData", theUser);
    }
    catch (IllegalStateException e)
    {
      // These failures wrap the cause without a message of their own, unlike the server case
      // below.
      throw new CustomRequestException(e)
      {
        private static final long serialVersionUID = 1L;
      };
    }
    catch (IOException e)
    {
      throw new CustomRequestException(e)
      {
        private static final long serialVersionUID = 1L;
      };
    }
    catch (URISyntaxException e)
    {
      throw new CustomRequestException(e)
      {
        private static final long serialVersionUID = 1L;
      };
    }
    catch (JSONException e)
    {
      throw new CustomRequestException(e)
      {
        private static final long serialVersionUID = 1L;
      };
    }
    catch (ServerException e)
    {
      throw new CustomRequestException(e.getDetail(), e)
      {
        private static final long serialVersionUID = 1L;
      };
    }

    return data;
  }

}
