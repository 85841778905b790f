/*
 * Logs a user out by wiping the stored session settings and relaunching the start screen on a
 * fresh task. It also offers helpers to drop the stored modified-since rows and to test for a
 * connected network. clearSession is the shared first step of logoutAndRestart.
 */
package app.account;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.base.BaseActivity;
import app.config.UserPrefs;

import no.dalletro.mobileticket.data.model.User;
import no.dalletro.mobileticket.data.provider.MobileTicketContract;
import no.dalletro.mobileticket.ui.phone.ActivityStart;

public class SessionManager
{
	public static void clearSession(final Context context, final UserPrefs settings)
	{
		// Remember is switched off, and the credentials and user are overwritten with empty values
		// rather than removed.
		settings.setRemember(false);
		settings.saveCredentials("", "", "");
		settings.saveUser(new User());
	}

	public static void logoutAndRestart(final Context context, final UserPrefs settings)
	{
		// The cast comes before any work, so a context that is not a BaseActivity throws
		// ClassCastException with the session still intact.
		final BaseActivity activity = (BaseActivity) context;

		clearSession(context, settings);

		// Restart application with empty activity stack
		Intent intent = new Intent(context, ActivityStart.class);
		// CLEAR_TASK combined with NEW_TASK empties the existing task, so ActivityStart becomes
		// its only activity and Back cannot return to the earlier screens.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		activity.finish();
	}

	public static void clearCachedData(final Context context)
	{
		final ContentResolver cr = context.getContentResolver();
		// Deleting with no selection targets the whole modified-since table, so later
		// getLastModified lookups find no row and return null.
		cr.delete(MobileTicketContract.ModifiedSinceTable.MODIFIED_SINCE_URI, null, null);
	}

	public static boolean isNetworkAvailable(final Activity activity)
	{
		if (activity == null)
			return false;

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;

		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// Returns false when there is no active network or it is not connected, just as for a null
		// activity or a missing service above.
		return ((networkInfo != null) && networkInfo.isConnected());
	}
}
