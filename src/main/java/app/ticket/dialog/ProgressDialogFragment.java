/*
 * Shows a themed progress dialog with a title and a message taken from its arguments, and can
 * finish the hosting activity when the back key is pressed. newInstance stores the texts and the
 * finishOnCancel flag. onCreateDialog reads them, inflates the layout and installs a key listener
 * that captures the flag.
 */
package app.ticket.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import no.dalletro.mobileticket.flybuss.tide.R;

public class ProgressDialogFragment extends androidx.fragment.app.DialogFragment {

    public static ProgressDialogFragment newInstance(String title, String message, boolean finishOnCancel) {
        ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putBoolean("finishOnCancel", finishOnCancel);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() == null) {
            return null;
        }
        Dialog customDialog = new Dialog(getActivity(), R.style.MobileTicketDialogTheme);
        String message = "Loading...";
        String title = "Info";
        // These defaults apply only when no arguments bundle exists. With a bundle, missing keys
        // give null texts and false.
        boolean finishOnCancel = true;
        Bundle args = getArguments();
        if (args != null) {
            message = args.getString("message");
            title = args.getString("title");
            finishOnCancel = args.getBoolean("finishOnCancel");
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_custom_progress, null);
        TextView titleTextView = (TextView) dialogView.findViewById(R.id.textView_custom_dialog_title);
        TextView messageTextView = (TextView) dialogView.findViewById(R.id.textView_custom_dialog_content);
        titleTextView.setText(title);
        // Three dots are appended to whatever message is passed, so "Loading" shows as
        // "Loading..." and the default shows as "Loading......".
        messageTextView.setText(message + "...");
        customDialog.setContentView(dialogView);
        final boolean finalFinishOnCancel = finishOnCancel;
        customDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (finalFinishOnCancel) {
                        // The listener receives both the down and the up event of one back press.
                        // The isFinishing check stops the second event from calling finish again.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().finish();
                        }
                    }
                }
                // Returning false leaves the back key to the dialog's normal handling as well.
                return false;
            }
        });

        return customDialog;
    }


}
