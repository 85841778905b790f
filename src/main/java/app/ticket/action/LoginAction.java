/*
 * Logs a user in through the user web service, parses the returned user, keeps the entered
 * password on it, stores the user locally and returns it in a bundle. Server errors pass on their
 * detail text. Any other exception, including a parse failure, becomes a CustomRequestException
 * with its message.
 */
package app.ticket.action;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

import app.config.ApiUrls;
import app.error.ServerException;
import app.net.HttpClient;
import app.ticket.parse.UserParser;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService.Operation;
import no.dalletro.mobileticket.data.model.User;

/**
 * Authenticate a user using a username and password.
 */
public class LoginAction implements Operation
{

  @Override
  public Bundle execute(Context context, Request request) throws CustomRequestException
  {
    String username = request.getString("no.dalletro.mobileticket.extras.userName");
    String password = request.getString("no.dalletro.mobileticket.extras.userPwd");

    HttpClient.HttpResponse response = null;

    // Construct the request parameters
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("usr", username);
    params.put("pwd", password);
    User theUser = null;
    try
    {
      response = HttpClient.request(ApiUrls.userQueryUrl, 4, params);
      theUser = UserParser.parseUser(response.body);

      // Set the plain password of the user
      theUser.password = request.getString("no.dalletro.mobileticket.extras.userPwd");

      Bundle data = new Bundle();
      data.putParcelable("no.dalletro.mobileticket.extras.userAddEditData", theUser);

      // Store the user data
      User.updateUserData(context, theUser);

      // Local storage happens before this return, so an exception there is reported as a login
      // failure even though the server accepted the credentials.
      return data;
    }
    catch (ServerException e)
    {
      throw new CustomRequestException(e.getDetail(), e)
      {

      };
    }
    catch (Exception e)
    {
      throw new CustomRequestException(e.getMessage(), e)
      {

      };
    }
  }

}
