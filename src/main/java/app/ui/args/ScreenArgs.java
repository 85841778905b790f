/*
 * Accepts a request and saved state but stores neither of them.
 */
package app.ui.args;

import android.os.Bundle;

import com.foxykeep.datadroid.requestmanager.Request;

public class ScreenArgs {
	public ScreenArgs(Request model, Bundle savedInstanceState) {}
}
