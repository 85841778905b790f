package app.ui.args;

import android.os.Bundle;

import d.b.a.d.Request;

public class StepArgs {
	public StepArgs(Request model, Bundle savedInstanceState) {}
}
