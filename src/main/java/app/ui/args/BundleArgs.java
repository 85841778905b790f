package app.ui.args;

import android.os.Bundle;

import d.b.a.d.Request;

public class BundleArgs {
	public final Bundle bundle;

	public BundleArgs(Request model, Bundle savedInstanceState) {
		this.bundle = savedInstanceState;
	}
}
