package app.ui.args;

import android.os.Bundle;

import d.b.a.d.Request;

public class SearchArgs {
	public SearchArgs(Request model, Bundle savedInstanceState) {}
}
