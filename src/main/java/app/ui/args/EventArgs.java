package app.ui.args;

import android.os.Bundle;

import d.b.a.d.Request;

public class EventArgs {
	public EventArgs(Request model, Bundle savedInstanceState) {}
}
