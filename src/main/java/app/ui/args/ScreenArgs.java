package app.ui.args;

import android.os.Bundle;

import d.b.a.d.Request;

public class ScreenArgs {
	public ScreenArgs(Request model, Bundle savedInstanceState) {}
}
