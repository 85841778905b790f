/*
 * Holds saved state and tells whether its data extra reports that no special fee was found.
 */
package app.ui.args;

import android.os.Bundle;

import com.foxykeep.datadroid.requestmanager.Request;

public class SpecialFeeArgs {

	public final Bundle bundle;

	public SpecialFeeArgs(Request model, Bundle savedInstanceState) {
		this.bundle = savedInstanceState;
	}

	public boolean isNoSpecialFee() {
		// Quotes and newlines are stripped before a case-insensitive match, so "\"No valid special
		// fee found\"\n" gives true; a null Bundle or missing extra gives false.
		String data = bundle == null ? null : bundle.getString("no.dalletro.mobileticket.extras.data");
		return data != null
		       && data.replaceAll("[\"\n]", "").equalsIgnoreCase("no valid special fee found") ;
	}

}
