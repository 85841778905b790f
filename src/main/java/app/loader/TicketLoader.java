/*
 * Runs one credentialed HTTP request off the main thread through the androidx loader framework and
 * turns the reply into a Result. onStartLoading hands back any cached Result at once and starts
 * loadInBackground only when needed, deliverResult stores each new Result for later reuse, and
 * onReset clears both the cache and its timestamp. loadInBackground catches its exceptions and
 * turns each into a Result, so callers receive a Result instead of an error from those failures.
 */
package app.loader;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import app.error.ServerException;
import app.net.HttpClient;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's credentials to the given URI and reads the redirect URL from the reply.
 * A loaded result is reused for up to 10 minutes.
 */
public class TicketLoader extends AsyncTaskLoader<TicketLoader.Result> {

	/**
	 * A null uri makes loadInBackground return an empty Result without sending a request; args
	 * must hold the user name and password extras.
	 */
	private Uri uri;
	private Bundle args;
	private Result result;
	private HttpMethod method;

	/**
	 * Set when a load is started, not when it finishes; 0 after a reset, which forces the next
	 * start to load.
	 */
	private long lastLoadTime;

	/**
	 * The no-argument constructor leaves both strings null and code 0; failures and a null uri
	 * produce that form.
	 */
	public static class Result {
		private String redirectUrl;
		private String extra;
		private int code;

		private String status;

		
		public Result() {
		}
		
		public String getExtra() {
			return extra;
		}

		public String getStatus() { return status; }
		
		public String getRedirectUrl() {
			return redirectUrl;
		}
		
		public int getCode() {
			return code;
		}
		

		public Result(String redirectUrl, String extra, int code, String status) {
			this.redirectUrl = redirectUrl;
			this.extra = extra;
			this.code = code;
			this.status = status;
		}
	}
	
	public enum HttpMethod {
		GET, POST, PUT, DELETE
	}

	public TicketLoader(Context context, HttpMethod method, Uri uri, Bundle args) {
		super(context);
		this.uri = uri;
		this.args = args;
		this.method = method;
	}

    @Override
    public void deliverResult(Result data) {
        // Caching here lets onStartLoading redeliver the last Result without another network call.
        this.result = data;
        super.deliverResult(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any load still running before the cache and timestamp are cleared, so a stale
        // result is not stored after the reset.
        onStopLoading();
        result = null;
		lastLoadTime = 0;
    }

    @Override
    protected void onStartLoading() {
        // The cached Result is shown at once even if a reload follows, so the caller may receive
        // two results: cached first, then fresh.
        if (result != null) super.deliverResult(result);

        // Example: a result loaded 3 minutes ago is only redelivered; one from 12 minutes ago is
        // redelivered and then reloaded.
        if (result == null || (System.currentTimeMillis() - lastLoadTime) >= 10*60*1000) {
            forceLoad(); //  only force a load when result is empty or last load triggered more than 10 minutes ago
            lastLoadTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
	public Result loadInBackground() {
		Result result;
		try {
			// These defaults survive whenever the response code matches none of the cases below:
			// empty redirect, status "OK".
			String redirectUrl = "";
			HttpClient.HttpResponse response = null;
			String status = "OK";

			if (this.uri == null) {
				return new Result();
			}
			// The same two credential fields are sent for every method; a null args Bundle would
			// throw here.
			HashMap<String, String> postParams = new HashMap<>();
			postParams.put("usr", args.getString("no.dalletro.mobileticket.extras.userName"));
			postParams.put("pwd", args.getString("no.dalletro.mobileticket.extras.userPwd"));

			// GET and POST treat responses identically and differ only in the mode number passed
			// to HttpClient.request; DELETE only records the code, and PUT sends nothing.
			switch (this.method) {
				case GET:
					response = HttpClient.request(this.uri.toString(), 4, postParams);
					switch (response.code) {
						case 200: {
							// A 200 with reason phrase "OK" must have a JSON body containing
							// redirectUrl, or JSONException is thrown and an empty Result is
							// returned; any other phrase leaves the redirect empty.
							if (response.message.equals("OK")) {
								JSONObject jsonObject = new JSONObject(response.body);
								redirectUrl = jsonObject.getString("redirectUrl");
							} else {
								redirectUrl = "";
							}
							break;
						}
						case 202: {
							// For 202 and 405 the raw body becomes the status text in place of
							// "OK".
							status = response.body;
							break;
						}
						case 405: {

							status = response.body;
							break;
						}
						default:
							break;
					}
					break;
				case POST:
					response = HttpClient.request(this.uri.toString(), 1, postParams);
					switch (response.code) {
						case 200: {
							if (response.message.equals("OK")) {
								JSONObject jsonObject = new JSONObject(response.body);
								redirectUrl = jsonObject.getString("redirectUrl");
							} else {
								redirectUrl = "";
							}
							break;
						}
						case 202: {
							status = response.body;
							break;
						}
						case 405: {

							status = response.body;
							break;
						}
						default:
							break;
					}
					break;
				case DELETE:
					response = HttpClient.request(this.uri.toString(), 7, postParams);
				default:
					break;
			}
			// When no request was made (PUT), the code reported is 500.
			result = new Result(redirectUrl, "", (response == null ? 500 : response.code), status);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			result = new Result();
		} catch (IOException e) {
			e.printStackTrace();
			result = new Result();
		} catch (URISyntaxException e) {
			e.printStackTrace();
			result = new Result();
		} catch (ServerException e) {
			e.printStackTrace();
			result = new Result(e.getBody(), null, e.getCode(), e.getDetail());
		} catch (JSONException e) {
			e.printStackTrace();
			result = new Result();
		}
		return result;
	}
}
