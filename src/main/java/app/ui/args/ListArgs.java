package app.ui.args;

import android.os.Bundle;

import d.b.a.d.Request;

public class ListArgs {
	public ListArgs(Request model, Bundle savedInstanceState) {}
}
