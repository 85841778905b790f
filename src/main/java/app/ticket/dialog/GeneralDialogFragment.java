/*
 * Shows a themed dialog with a title, a message, an OK button and an optional cancel button, and
 * reports the choice to a host. The newInstance factories pack the texts and the cancel-button
 * flag into the arguments bundle. onCreate reads them back and resolves both listeners, first from
 * the target fragment and then from the activity. onCreateDialog inflates the layout, binds the
 * texts and wires each button to call its listener before dismissing. onCreate must therefore run
 * before onCreateDialog, because the click handlers and the inflater use the fields it fills.
 */
package app.ticket.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import no.dalletro.mobileticket.flybuss.tide.R;

public class GeneralDialogFragment extends androidx.fragment.app.DialogFragment {
    private String title;
    private String message;
    private Activity activity;
    private OnGeneralDialogOkListener okListener;
    private OnGeneralDialogCancelListener cancelListener;
    TextView titleView;
    TextView messageView;
    Button okButton;
    Button cancelButton;
    /**
     * Defaults to true, so the cancel button stays visible when no arguments were set.
     */
    boolean showCancelButton = true;

    public static GeneralDialogFragment newInstance(String title, String message) {
        GeneralDialogFragment fragment = new GeneralDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putBoolean("show_cancel_button", true);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The isCancelable parameter only decides whether the cancel button is shown. It is stored
     * under "show_cancel_button" and does not call setCancelable.
     */
    public static GeneralDialogFragment newInstance(String title, String message, boolean isCancelable) {
        GeneralDialogFragment fragment = new GeneralDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putBoolean("show_cancel_button", isCancelable);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        activity = getActivity();
        if (args != null) {
            this.title = args.getString("title");
            this.message = args.getString("message");
            this.showCancelButton = args.getBoolean("show_cancel_button");
        }
        try {
            // Both casts use the same target fragment, so that fragment must implement both
            // interfaces. A target that implements only one throws here, while a null target casts
            // to null without error.
            okListener = (OnGeneralDialogOkListener) getTargetFragment();
            cancelListener = (OnGeneralDialogCancelListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException((activity != null ? activity.toString() : "Activity") +
                    " must implement OnGeneralDialogOk AND OnGeneralDialogCancel");
        }

        // If either listener is still null, both are taken from the activity instead, and the
        // activity must then implement both interfaces.
        if (null == okListener || null == cancelListener) {
            if (activity != null) {
                try {
                    okListener = (OnGeneralDialogOkListener) activity;
                    cancelListener = (OnGeneralDialogCancelListener) activity;
                } catch (ClassCastException e) {
                    throw new ClassCastException(activity.toString() +
                            " must implement OnGeneralDialogOk AND OnGeneralDialogCancel");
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
        if (getActivity() == null) {
            return null;
        }
        Dialog dialog = new Dialog(getActivity(), R.style.MobileTicketDialogTheme);
        RelativeLayout customDialogLayout = (RelativeLayout) inflater.inflate(R.layout.dialog_custom_ok_cancel, null);
        titleView = (TextView) customDialogLayout.findViewById(R.id.textView_custom_dialog_title);
        messageView = (TextView) customDialogLayout.findViewById(R.id.textView_custom_dialog_content);
        okButton = (Button) customDialogLayout.findViewById(R.id.button_ok);
        cancelButton = (Button) customDialogLayout.findViewById(R.id.button_cancel);
        titleView.setText(title);
        messageView.setText(message);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called first and the dialog is dismissed afterwards, so host
                // code runs before the dialog closes.
                okListener.onOk();
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelListener.onCancel();
                dismiss();
            }
        });
        // GONE, unlike INVISIBLE, also frees the button's space in the layout.
        if (!this.showCancelButton) {
            cancelButton.setVisibility(View.GONE);
        }
        dialog.setContentView(customDialogLayout);
        return dialog;
    }


    public interface OnGeneralDialogCancelListener {
        void onCancel();
    }

    public interface OnGeneralDialogOkListener {
        void onOk();
    }
}
