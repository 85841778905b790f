/*
 * Pairs the Request with the saved-state Bundle as final public fields, set once in the
 * constructor.
 */
package app.ui.args;

import android.os.Bundle;

import com.foxykeep.datadroid.requestmanager.Request;

public class ModelArgs {

	public final Request model;
	public final Bundle bundle;

	public ModelArgs(Request model, Bundle savedInstanceState) {
		this.model = model;
		this.bundle = savedInstanceState;
	}
}
