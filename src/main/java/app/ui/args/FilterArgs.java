package app.ui.args;

import android.os.Bundle;

import d.b.a.d.Request;

public class FilterArgs {
	public FilterArgs(Request model, Bundle savedInstanceState) {}
}
