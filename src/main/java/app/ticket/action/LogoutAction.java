/*
 * Tells the user web service that a user is logging out, identified by user name alone, and then
 * clears the stored credentials. Network failures become ConnectionException, and server errors
 * become a CustomRequestException carrying the server's detail.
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
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService.Operation;
import no.dalletro.mobileticket.data.model.User;

/**
 * Performs logout for a user.
 */
public class LogoutAction implements Operation
{
  @Override
  public Bundle execute(Context context, Request request) throws ConnectionException, CustomRequestException
  {
    // Construct the request parameters
    HashMap<String, String> params = new HashMap<String, String>();
    // The user name is sent under the email key, and no password is sent.
    params.put("email", request.getString("no.dalletro.mobileticket.extras.userName"));

    try
    {
      HttpClient.request(ApiUrls.userQueryUrl, 1, params);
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
      throw new CustomRequestException(e.getDetail(), e)
      {

      };
    }

    // Credentials are cleared only after the request returns without error, so a failed logout
    // leaves the user signed in locally.
    User.clearUserCredentials(context);

    // No bundle is returned.
    return null;
  }
}
