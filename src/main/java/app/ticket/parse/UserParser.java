package app.ticket.parse;

import no.dalletro.mobileticket.data.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserParser {

	public static User parseUser(String s)throws JSONException {
		User user = new User();
        final JSONObject json = new JSONObject(s);
        user.createUserOfJson(json);
        return user;
	}
}
