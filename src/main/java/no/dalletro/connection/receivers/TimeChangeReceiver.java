package no.dalletro.connection.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import no.dalletro.mobileticket.flybuss.tide.R;

import app.data.mapping.ToastUtil;

import no.dalletro.mobileticket.ui.phone.ActivityTicket;

/**
 * Detect if a user changed the time on their device
 * 
 */
public class TimeChangeReceiver extends BroadcastReceiver {

	public static IntentFilter intentFilter = new IntentFilter();
	
	// The intent filter information
	static {
		intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String actionString = intent.getAction();
		
		if(actionString == null)
			return;
		
		// Has the user changed the time? If so then close the ticket screen.
		if (actionString.equals(Intent.ACTION_TIME_CHANGED) || actionString.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
			// Close ticket screen
			if (context instanceof ActivityTicket) {
				ToastUtil.showToast(context, context.getString(R.string.app_name) + "" + context.getString(R.string.time), context.getString(R.string.error_now_allowed_to_change_time), null);
				((ActivityTicket) context).finish();
			}
		}
	}
}
