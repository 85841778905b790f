/*
 * Keeps only the saved-state Bundle; the Request passed in is ignored.
 */
package app.ui.args;

import android.os.Bundle;

import com.foxykeep.datadroid.requestmanager.Request;

public class BundleArgs {
	public final Bundle bundle;

	public BundleArgs(Request model, Bundle savedInstanceState) {
		this.bundle = savedInstanceState;
	}
}
