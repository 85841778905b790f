/*
 * Keeps only the Request; the saved-state Bundle passed in is ignored.
 */
package app.ui.args;

import android.os.Bundle;

import com.foxykeep.datadroid.requestmanager.Request;

public class ModelHolder {

	public final Request model;

	public ModelHolder(Request model, Bundle savedInstanceState) {
		this.model = model;
	}
}
