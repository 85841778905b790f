/*
 * Asks for an email address, prefilled with the username passed in, and hands a valid address to a
 * host listener so it can request a password reset. newInstance stores the username, and onCreate
 * restores it and resolves the listener from the target fragment or else the activity.
 * onCreateDialog reuses the PIN confirmation layout with a reset title, a hint and an email input
 * type. OK validates the entry and keeps the dialog open on error, and both buttons hide the
 * keyboard before closing.
 */
package app.ticket.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.mapping.StringUtils;

import no.dalletro.mobileticket.flybuss.tide.R;

public class ResetPasswordDialogFragment extends androidx.fragment.app.DialogFragment {

    Button positiveButton;
    Button negativeButton;
    EditText emailInput;
    TextView titleView;
    private Activity activity;
    private OnSendResetPasswordListener listener;
    private String username;

    /**
     * Constructor (use newInstance for ARGUMENT handling)
     */
    public ResetPasswordDialogFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        Bundle args = getArguments();
        if (args != null) {
            username = args.getString("username");
        }

        try {
            listener = (OnSendResetPasswordListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException((activity != null ? activity.toString() : "Activity") +
                    " must implement OnSendResetPassword");
        }

        // Falls back to the activity when there is no target fragment. An activity that does not
        // implement the interface throws, while a null activity casts to null without error.
        if (null == listener) {
            try {
                listener = (OnSendResetPasswordListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException((activity != null ? activity.toString() : "Activity") +
                        " must implement OnSendResetPassword");
            }
        }

    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = activity.getLayoutInflater();
        Dialog dialog = new Dialog(activity, R.style.MobileTicketDialogTheme);
        // This layout is shared with PinDialogFragment, so ids such as editText_NewValue and
        // textView_PinConfirmationTitle must stay in it for both dialogs.
        LinearLayout customDialogLayout = (LinearLayout) inflater.inflate(R.layout.dialog_fragment_confirm_pin, null);
        titleView = (TextView) customDialogLayout.findViewById(R.id.textView_PinConfirmationTitle);
        titleView.setText(R.string.dialog_title_reset_passord);
        emailInput = (EditText) customDialogLayout.findViewById(R.id.editText_NewValue);
        // The username becomes the starting text, so the field appears already filled in and can
        // be edited.
        emailInput.setText(username);
        emailInput.setHint(R.string.dialog_title_reset_passord_hint);
        // Bitwise OR of the text class and the email variation, which asks for an email-address
        // keyboard.
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        positiveButton = (Button) customDialogLayout.findViewById(R.id.button_positive);
        negativeButton = (Button) customDialogLayout.findViewById(R.id.button_negative);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that arrive after the fragment has left its activity are ignored.
                if (getActivity() == null) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

                String inputText = emailInput.getText().toString();
                // Checks run in order: empty text gets the empty-address error, then text that
                // StringUtils.isValidEmail rejects gets the invalid-address error. In either case
                // the dialog stays open with the error shown on the field.
                if (StringUtils.isEmpty(inputText)) {
                    emailInput.setError(getString(R.string.empty_emailaddress_error_msg));
                } else if (!StringUtils.isValidEmail(emailInput.getText().toString())) {
                    emailInput.setError(getString(R.string.invalid_emailaddress_error_msg));
                } else {

                    // The keyboard is hidden only on success, just before the listener call and
                    // the dismiss.
                    if (null != imm) {
                        View view = getDialog().getCurrentFocus();
                        if (null != view) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                    //SEND EMAIL
                    listener.onResetRequested(emailInput.getText().toString());
                    // The listener receives the field text read at click time, and the dialog
                    // closes only after the listener returns.
                    dialog.dismiss();
                }
            }

        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel calls no listener; it only hides the keyboard and closes.
                if (getActivity() == null) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (null != imm) {
                    View view = getDialog().getCurrentFocus();
                    if (null != view) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
                dialog.dismiss();
            }
        });

        dialog.setContentView(customDialogLayout);
        return dialog;
    }

    //FOR email
    public static ResetPasswordDialogFragment newInstance(String value) {
        ResetPasswordDialogFragment fragment = new ResetPasswordDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("username", value);
        fragment.setArguments(bundle);
        return fragment;
    }

    public interface OnSendResetPasswordListener {
        void onResetRequested(String email);
    }

}
