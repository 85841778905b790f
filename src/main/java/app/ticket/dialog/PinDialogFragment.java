/*
 * Shows a one-field input dialog in one of three modes and reports the entry to a host through ok
 * and failed callbacks. newInstance stores the stored PIN value, an optional title and the mode's
 * ordinal in the arguments. onCreate restores them and resolves the listeners from the target
 * fragment or else the activity. On OK, PINCODE compares CryptoUtil.hash of the entry with the
 * stored value, INPUT passes the raw text on, and INPUT_EUROBONUS checks the text with
 * isValidEurobonusCode and keeps the dialog open on error. Cancel only hides the keyboard and
 * dismisses, without calling any listener.
 */
package app.ticket.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.mapping.CryptoUtil;
import app.data.mapping.StringUtils;
import app.data.mapping.ToastUtil;

import java.security.NoSuchAlgorithmException;

import no.dalletro.mobileticket.flybuss.tide.R;

public class PinDialogFragment extends androidx.fragment.app.DialogFragment {
    Button positiveButton;
    Button negativeButton;
    EditText input;

    private Activity activity;
    /**
     * This is the value the PINCODE mode compares against. It is matched with the hashed entry, so
     * it must be stored in the same form that CryptoUtil.hash returns.
     */
    private String originalPin;
    private OnInputDialogOkListener okListener;
    /**
     * Holds the ordinal of a PinDialogType. An int that matches no constant falls through to do
     * nothing on OK, and the dialog is just dismissed.
     */
    private int type;
    private OnInputDialogFailedListener failedListener;
    private String title;

    /**
     * Constructor (use newInstance for ARGUMENT handling)
     */
    public PinDialogFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        Bundle args = getArguments();
        if (args != null) {
            originalPin = args.getString("original_pin_number");
            title = args.getString("dialog_title");
            type = args.getInt("dialog_type");
        }
        try {
            okListener = (OnInputDialogOkListener) getTargetFragment();
            failedListener = (OnInputDialogFailedListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException((activity != null ? activity.toString() : "Activity") +
                    " must implement OnInputDialogOkListener AND OnInputDialogFailedListener");
        }

        // When the target gives no ok listener, both listeners are taken from the activity, which
        // must implement both interfaces.
        if (null == okListener) {
            if (activity != null) {
                try {
                    okListener = (OnInputDialogOkListener) activity;
                    failedListener = (OnInputDialogFailedListener) activity;
                } catch (ClassCastException e) {
                    throw new ClassCastException(activity.toString() +
                            " must implement OnInputDialogOkListener AND  OnInputDialogFailedListener");
                }
            } else {
                throw new ClassCastException("Cannot cast activity 'null'");
            }
        }

    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = activity.getLayoutInflater();
        final Dialog dialog = new Dialog(activity, R.style.MobileTicketDialogTheme);
        LinearLayout customDialogLayout = (LinearLayout) inflater.inflate(R.layout.dialog_fragment_confirm_pin, null);
        input = (EditText) customDialogLayout.findViewById(R.id.editText_NewValue);
        final TextView titleText = (TextView) customDialogLayout.findViewById(R.id.textView_PinConfirmationTitle);
        // A non-empty title also switches the field to plain text. The PINCODE check below runs
        // after it, so a PIN dialog with a title is still masked.
        if (!StringUtils.isEmpty(this.title)) {
            titleText.setText(this.title);
            this.input.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        if (PinDialogType.PINCODE.ordinal() == this.type) {
            // TYPE_CLASS_TEXT is 1 and TYPE_TEXT_VARIATION_PASSWORD is 128. These are distinct
            // bits, so their sum of 129 equals their bitwise OR and gives a masked text field.
            this.input.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        positiveButton = (Button) customDialogLayout.findViewById(R.id.button_positive);
        negativeButton = (Button) customDialogLayout.findViewById(R.id.button_negative);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays true unless validation fails. Every path except a rejected INPUT_EUROBONUS
                // entry closes the dialog, including the hashing-error path.
                boolean shouldCancel = true;
                if (PinDialogType.PINCODE.ordinal() == type) {
                    try {
                        // The keyboard is hidden before the comparison, so it is gone whichever
                        // callback runs.
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        if (null != imm) {
                            Window window = getDialog().getWindow();
                            if (null != window) {
                                View view = window.getCurrentFocus();
                                if (null != view) {
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }
                            }
                        }
                        // An empty entry short-circuits to the failed callback without hashing.
                        // Otherwise the entry is hashed with argument 0 and compared with
                        // originalPin. A match calls onInputOk with an empty phrase, so the typed
                        // PIN is not passed to the host.
                        if (!input.getText().toString().isEmpty() && originalPin.equals(CryptoUtil.hash(input.getText().toString(), 0))) {
                            okListener.onInputOk(type, "");
                        } else {
                            failedListener.onInputFailed();
                        }
                    } catch (NoSuchAlgorithmException e) {
                        // If hashing throws, a toast is shown and neither listener is called. The
                        // dialog is still dismissed below, because shouldCancel stays true.
                        ToastUtil.showToast(getActivity(), getString(R.string.invalid_pin_confirmation_title), "Error occured during password comparement", null);
                    }
                } else if (PinDialogType.INPUT.ordinal() == type) {
                    okListener.onInputOk(type, input.getText().toString());
                } else if (PinDialogType.INPUT_EUROBONUS.ordinal() == type) {
                    final String eurobonusCode = input.getText().toString();
                    // Empty codes and malformed codes each get their own error text on the field
                    // and clear shouldCancel, so the user can correct the entry in place.
                    if (eurobonusCode.isEmpty()) {
                        input.setError(getActivity().getString(R.string.field_cannot_be_empty));
                        shouldCancel = false;
                    } else if (!isValidEurobonusCode(eurobonusCode)) {//If eurobonus code is invalid then show error msg and keep dialog open.
                        input.setError(getActivity().getString(R.string.wrong_errorbonus_code));
                        shouldCancel = false;
                    } else {
                        okListener.onInputOk(type, input.getText().toString());
                    }
                } else {
                    //DO NOTHING
                }
                if (shouldCancel) {
                    dialog.dismiss();
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same keyboard-hiding steps as the PINCODE path. The host gets no
                // callback on cancel.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (null != imm) {
                    Window window = getDialog().getWindow();
                    if (null != window) {
                        View view = window.getCurrentFocus();
                        if (null != view) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                }
                dialog.dismiss();
            }
        });

        dialog.setContentView(customDialogLayout);
        return dialog;
    }

    /**
     * Verifies valid eurobonus code.
     * Should be in format: EB[D|P|B|S|G][ANY_NUMBERS] (prefix upper or lower case)
     *
     * @param code the code entered by the user
     * @return if code is valid then return TRUE (match) otherwise FALSE
     */
    private boolean isValidEurobonusCode(String code) {

        // The prefix must be entirely upper case or entirely lower case, and the digits are
        // optional. "EBS123" and "ebg" match, while "EbS123", "EBX1" and "EBS12a" do not.
        // String.matches already requires the whole string to match.
        return code.matches("^(EBD|EBP|EBB|EBS|EBG|ebd|ebp|ebb|ebs|ebg)[0-9]*$");

    }

    /**
     * Create PinDialogFragment instance
     *
     * @param type          as {@link PinDialogType}
     * @param title         to display in PinDialog for custom Title of PinDialog
     * @param originalPin to compare with user input
     */
    public static PinDialogFragment newInstance(PinDialogType type, String title, String originalPin) {
        PinDialogFragment fragment = new PinDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("original_pin_number", originalPin);
        bundle.putString("dialog_title", title);
        // The enum travels as its ordinal int and is compared against ordinals in onCreateDialog.
        bundle.putInt("dialog_type", type.ordinal());
        fragment.setArguments(bundle);
        return fragment;
    }

    public interface OnInputDialogOkListener {
        /**
         * This method should be implemented by any activity which will have this dialog and should work after positive pin comparement
         */
        void onInputOk(int type, String phrase);
    }

    public interface OnInputDialogFailedListener {
        /**
         * This method should be implemented by any activity which will have this dialog and should work after negative pin comparement
         */
        void onInputFailed();
    }

    /**
     * PinDialogType
     * Types of supported Pin dialogs.
     */
    public enum PinDialogType {
        /**
         * The order of these constants sets the ordinals 0, 1 and 2 that newInstance stores and
         * onCreateDialog compares.
         */
        PINCODE, INPUT, INPUT_EUROBONUS
    }


}
