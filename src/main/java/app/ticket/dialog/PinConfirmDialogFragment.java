/*
 * Shows a fixed wrong-password message with two buttons: one dismisses, the other tells a listener
 * that the user forgot the password and then dismisses. onCreate captures the activity and
 * resolves the listener, first from the target fragment and then from the activity, and
 * onCreateDialog builds the view using both. The framework calls onCreate before onCreateDialog,
 * which this order depends on.
 */
package app.ticket.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.dalletro.mobileticket.flybuss.tide.R;

public class PinConfirmDialogFragment extends androidx.fragment.app.DialogFragment {

	/**
	 * The arguments Bundle is empty; the dialog reads no arguments.
	 */
	public static PinConfirmDialogFragment newInstance() {
		PinConfirmDialogFragment fragment = new PinConfirmDialogFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	private OnForgotPasswordListener listener;

	EditText pinInput;
	Button positiveButton;
	Button negativeButton;
	private Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored here because onCreateDialog inflates the layout and builds the Dialog from this
		// activity.
		activity = getActivity();

		try {
			//  try using the target fragment as listener
			listener = (OnForgotPasswordListener) getTargetFragment();
		} catch (ClassCastException e) {
			// Casting a null target fragment does not throw, so this exception arises only when a
			// target exists but does not implement the interface.
			throw new ClassCastException((activity != null ? activity.toString() : "Activity")
			                             + " must implement OnForgotPasswordListener");
		}

		//  if that fails, try using the Activity as the listener
		if (listener == null) {
			try {
				listener = (OnForgotPasswordListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException((activity != null ? activity.toString() : "Activity")
				                             + " must implement OnForgotPasswordListener");
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = activity.getLayoutInflater();
		// A plain Dialog with a custom theme and layout is built here in place of an AlertDialog
		// builder.
		final Dialog dialog = new Dialog(activity, R.style.MobileTicketDialogTheme);
		LinearLayout dialogContent = (LinearLayout) inflater.inflate(R.layout.dialog_fragment_confirm_pin, null);
		pinInput = (EditText) dialogContent.findViewById(R.id.editText_NewValue);

		 TextView dialogTitle = (TextView) dialogContent.findViewById(R.id.textView_PinConfirmationTitle);

		// The EditText is turned into read-only display text: multi-line, transparent background,
		// not clickable or focusable, and filled with a fixed message.
		pinInput.setInputType(InputType.TYPE_CLASS_TEXT);
		pinInput.setSingleLine(false);
		pinInput.setBackgroundResource(android.R.color.transparent);

		dialogTitle.setText(R.string.invalid_pin_confirmation_error_msg);
		pinInput.setClickable(false);
		pinInput.setFocusable(false);
		pinInput.setText(R.string.you_have_entered_wrong_password);
		positiveButton = (Button) dialogContent.findViewById(R.id.button_positive);
		positiveButton.setText(R.string.dialog_forgot_password);
		negativeButton = (Button) dialogContent.findViewById(R.id.button_negative);
		/**
		 * Negativ knapp, avbryter dialogen
		 */
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog.dismiss();
			}
		});

		/**
		 * Positiv knapp, varsler lytteren om glemt passord
		 */
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is called before dismissal, so it runs while the dialog is still
				// showing.
				listener.onForgotPassword();
				dialog.dismiss();
			}
		});

		dialog.setContentView(dialogContent);

		return dialog;
	}

	public interface OnForgotPasswordListener {
		void onForgotPassword();
	}
}
