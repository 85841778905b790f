/*
 * Sends a user's changed profile to the user web service, authenticated with the credentials in
 * the request, and returns the HTTP status code in a bundle. After a successful call, a new
 * non-empty password on the user is saved to the local preferences. Network failures become
 * ConnectionException, and server errors become a CustomRequestException carrying the server's
 * detail.
 */
package app.ticket.action;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;

import app.config.ApiUrls;
import app.config.UserPrefs;
import app.data.mapping.StringUtils;
import app.error.ServerException;
import app.net.HttpClient;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService.Operation;
import no.dalletro.mobileticket.data.model.User;

public class UpdateUserAction implements Operation {

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException {
		HttpClient.HttpResponse httpResponse = null;

		HashMap<String, String> params = new HashMap<String, String>();

		UserPrefs prefs = new UserPrefs(context);
		// The user parcel is required, because it is dereferenced without a check when the params
		// are built below.
		User updatedUser = (User) request.getParcelable("no.dalletro.mobileticket.extras.getUserData");

		params.put("usr", request.getString("no.dalletro.mobileticket.extras.userName"));
		params.put("pwd", request.getString("no.dalletro.mobileticket.extras.userPwd"));

		// Create the user's parameters
		params = updatedUser.createWebServiceUserUpdateParams(params);

		try {
			httpResponse = HttpClient.request(ApiUrls.userQueryUrl, 6, params);

			Bundle data = new Bundle();

			// The bundle holds the status code as an int under the userAddEditData key, not a
			// User, so readers must use getInt.
			data.putInt("no.dalletro.mobileticket.extras.userAddEditData", httpResponse.code);

			// Update the stored password, if any
			if (!StringUtils.isEmpty(updatedUser.password)) {
				// The local password changes only after the server call returns. An empty or
				// missing password leaves the stored one as is.
				prefs.setPassword(updatedUser.password);
			}

			return data;
		} catch (IllegalStateException e) {
			throw new ConnectionException();
		} catch (IOException e) {
			throw new ConnectionException();
		} catch (URISyntaxException e) {
			throw new ConnectionException();
		} catch (ServerException e) {
			// Server errors pass on their detail text, while the other failures above carry no
			// message.
			throw new CustomRequestException(e.getDetail(), e) {
			};
		}
	}

}
