package app.ui.args;

import android.os.Bundle;

import d.b.a.d.Request;

public class PaymentArgs {

	public PaymentArgs(Request model, Bundle savedInstanceState) {}

}
