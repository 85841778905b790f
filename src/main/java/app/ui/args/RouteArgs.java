package app.ui.args;

import android.os.Bundle;

import d.b.a.d.Request;

public class RouteArgs {
	public RouteArgs(Request model, Bundle savedInstanceState) {}
}
