/*
 * Shows a QR code bitmap in a cancelable dialog with a transparent window and an OK button that
 * dismisses it. newInstance puts the bitmap into the arguments as a Parcelable. onCreateDialog
 * reads it back and builds the dialog, and when no bitmap arrives it shows an error toast instead
 * of the image.
 */
package app.ticket.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import app.data.mapping.ToastUtil;

import no.dalletro.mobileticket.flybuss.tide.R;

public class QrCodeDialogFragment extends androidx.fragment.app.DialogFragment {
    Bitmap qrCode;

    public static QrCodeDialogFragment newInstance(Bitmap qrCode) {
        QrCodeDialogFragment fragment = new QrCodeDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("image_qr_code", qrCode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() == null) {
            return null;
        }
        Bundle args = getArguments();
        if (args != null) {
            this.qrCode = args.getParcelable("image_qr_code");
        }

        Dialog qrCodeDialog = new Dialog(getActivity(), R.style.MobileTicketDialogTheme);
        // The no-title feature must be requested before setContentView, which follows.
        qrCodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        qrCodeDialog.setContentView(R.layout.layout_dialog_qr_code);
        qrCodeDialog.setTitle(null);
        ImageView qrCodeView = ((ImageView) qrCodeDialog.findViewById(R.id.imageView_qr_code));
        // With no bitmap, the toast is shown and dismiss is called on the new dialog, but the
        // dialog is still returned to the fragment.
        if (qrCode == null) {
            ToastUtil.showToast(getActivity(), getString(R.string.dialog_error_title_qr_code_error),
                    getString(R.string.dialog_error_qr_code_error_message), null);
            qrCodeDialog.dismiss();
        } else {
            qrCodeView.setImageBitmap(qrCode);
        }


        Button okButton = (Button) qrCodeDialog.findViewById(R.id.dialog_button_ok);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Lets the back key close the dialog as well as the OK button.
        qrCodeDialog.setCancelable(true);

        if (qrCodeDialog.getWindow() != null) {
            // With a transparent window background, only the layout's own views are drawn.
            qrCodeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return qrCodeDialog;
    }

}
