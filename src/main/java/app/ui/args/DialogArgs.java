package app.ui.args;

import android.os.Bundle;

import d.b.a.d.Request;

public class DialogArgs {
	public DialogArgs(Request model, Bundle savedInstanceState) {}
}
