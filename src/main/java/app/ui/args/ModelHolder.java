package app.ui.args;

import android.os.Bundle;

import d.b.a.d.Request;

public class ModelHolder {

	public final Request model;

	public ModelHolder(Request model, Bundle savedInstanceState) {
		this.model = model;
	}
}
