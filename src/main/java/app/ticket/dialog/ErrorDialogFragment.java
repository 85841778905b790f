/*
 * Builds and shows a non-cancelable error dialog, choosing its title and message from a failed
 * request's error extras or from a status code. Both public showError overloads call
 * showErrorInternal. It fills in default OK and cancel listeners, maps the server's error text
 * through errorMessageForServerText, and then lets the error code and the request's type override
 * the title or message. Some codes replace the dialog with a toast, an update dialog or an
 * activity-managed dialog. When a dialog is still wanted, newInstance stores the title, message
 * and finish flag in the arguments bundle and keeps the listeners in plain fields. onCreateDialog
 * inflates the custom OK/cancel layout, hides cancel, and wires OK to dismiss, notify the listener
 * and optionally finish the host activity.
 */
package app.ticket.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.foxykeep.datadroid.requestmanager.Request;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.config.ApiUrls;
import app.config.UserPrefs;
import app.data.mapping.StringUtils;
import app.data.mapping.ToastUtil;
import app.ticket.request.TicketDataManager;
import app.base.BaseActivity.UpdateAppDialog;

import no.dalletro.mobileticket.flybuss.tide.R;
import no.dalletro.mobileticket.ui.phone.ActivityStart;

/**
 * A {@link DialogFragment} for showing an error message.
 */
public class ErrorDialogFragment extends DialogFragment {

    /**
     * Notified from onCancel; only newInstance sets it, so it is null for an instance created any
     * other way.
     */
    private CancelListener cancelListener;
    /**
     * Called with BUTTON_POSITIVE after the OK button has dismissed the dialog; may be null.
     */
    private DialogInterface.OnClickListener okListener;

    /**
     * View references filled in again each time onCreateDialog builds the dialog.
     */
    TextView titleView;
    TextView messageView;
    Button okButton;
    Button cancelButton;

    /**
     * Callback for cancellation; showErrorInternal substitutes one that does nothing when the
     * caller passes null.
     */
    public interface CancelListener {
        void onCancel();
    }

    /**
     * Create and return a new instance.
     *
     * @param title    The dialog title.
     * @param message  The message to display.
     * @return A new instance of this dialog.
     */
    public static ErrorDialogFragment newInstance(String title, String message, final DialogInterface.OnClickListener listener, CancelListener cancelListener, boolean finishCallingActivity) {
        // Title, message and the finish flag go into the arguments under "title", "message" and
        // "should_finish", the keys onCreateDialog reads back; the two listeners are assigned to
        // fields, not stored in the bundle.
        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putBoolean("should_finish", finishCallingActivity);
        errorDialogFragment.setArguments(bundle);
        errorDialogFragment.okListener = listener;
        errorDialogFragment.cancelListener = cancelListener;

        return errorDialogFragment;
    }

    /**
     * Forwards cancellation only when a cancel listener is present; dialogs shown through
     * showErrorInternal are set non-cancelable, so back presses and outside touches do not reach
     * this.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if(cancelListener!= null) {
            cancelListener.onCancel();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();

        // Without an attached activity there is no inflater or context to build the dialog from,
        // so none is returned.
        if (getActivity() == null) {
            return null;
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A plain Dialog with the app's dialog theme, so the inflated layout supplies the title,
        // message and buttons itself.
        final Dialog dialog = new Dialog(getActivity(), R.style.MobileTicketDialogTheme);

        RelativeLayout custom_ok_cancel_dialog = (RelativeLayout) inflater.inflate(R.layout.dialog_custom_ok_cancel,null);
        titleView = (TextView) custom_ok_cancel_dialog.findViewById(R.id.textView_custom_dialog_title);
        messageView = (TextView) custom_ok_cancel_dialog.findViewById(R.id.textView_custom_dialog_content);
        okButton = (Button) custom_ok_cancel_dialog.findViewById(R.id.button_ok);
        cancelButton = (Button) custom_ok_cancel_dialog.findViewById(R.id.button_cancel);
        // The layout carries both OK and cancel buttons; an error dialog shows only OK.
        cancelButton.setVisibility(View.GONE);

        // With no arguments the title and message views keep the text the layout gives them.
        if (arguments != null) {
            titleView.setText(arguments.getString("title"));
            messageView.setText(arguments.getString("message"));
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing before the listener runs means a listener that finishes the activity
                // or opens another dialog acts after this one is gone.
                dialog.dismiss();
                if (okListener != null) {
                    okListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
                // Finishing from the arguments flag happens in addition to anything okListener
                // does, and the activity is looked up again because the fragment may have been
                // detached by now.
                if (arguments != null &&
                        arguments.getBoolean("should_finish")) {
                    // Check if we could finish the activity
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            }
        });

        dialog.setContentView(custom_ok_cancel_dialog);
        return dialog;
    }

    /**
     * Show error dialog for an http status code.
     */
    public static void showError(final FragmentActivity activity, TicketDataManager dataManager, DialogInterface.OnClickListener listener, CancelListener cancelListener,
                                 Request request, int statusCode,
                                 boolean finishActivity) {
        // Null extras send showErrorInternal to the status-code branch.
        showErrorInternal(activity, dataManager, listener, cancelListener, request, null, statusCode, finishActivity);
    }

    /**
     * Show error dialog for the error data in the given extras.
     */
    public static void showError(final FragmentActivity activity, TicketDataManager dataManager, DialogInterface.OnClickListener listener, CancelListener cancelListener,
                                 Request request, Bundle extra, boolean finishActivity) {
        // -999 lies below -1, so the status-code branch never runs; the message comes only from
        // the extras, and with null extras the title and message stay empty.
        showErrorInternal(activity, dataManager, listener, cancelListener, request, extra, -999, finishActivity);
    }

    /**
     * Resolve to correct error dialog message and display dialog.
     */
    private static void showErrorInternal(final FragmentActivity activity, TicketDataManager dataManager,
                                          DialogInterface.OnClickListener listener, ErrorDialogFragment.CancelListener cancelListener,
                                          Request request, Bundle extra, int statusCode,
                                          final boolean finishActivity) {
        // Nothing is shown when there is no activity or it is finishing, since there is no live
        // host to attach the dialog to.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The default OK listener finishes the activity only when finishActivity is true;
        // onCreateDialog reads the same flag from the arguments as well.
        if (listener == null) {
            // Finish
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (finishActivity) {
                        activity.finish();
                    }
                }
            };
        }

        // Replaces a null cancel listener with one that does nothing.
        if(cancelListener ==null){
            cancelListener = new CancelListener() {
                @Override
                public void onCancel() {}
            };
        }

        // Both stay empty when neither branch below applies, for example null extras combined with
        // the -999 sentinel.
        String message = "";
        String title = "";

        // Cleared by the cases that show a toast or a different dialog instead.
        boolean showErrorDialog = true;
        // Read by errorMessageForServerText for the payment-type case.
        UserPrefs prefs = new UserPrefs(activity);

        if (extra != null) {
            // Both default to -1 when the key is absent; a missing code falls into the default
            // case.
            int datadroidError = extra.getInt("com.foxykeep.datadroid.extra.error", -1);
            int errorCode = extra.getInt("no.dalletro.mobileticket.extras.code", -1);

            // First: resolve dialog message
            message = errorMessageForServerText(activity, prefs, extra.getString("no.dalletro.mobileticket.extras.data"));
            // This generic title and the mapped server message are fallbacks that the cases below
            // may overwrite.
            title = activity.getString(R.string.dialog_error_title_data_error);

            // Cases 400, 402, 404, 406, 504 and default read request's type, so request must be
            // non-null whenever extras carry one of those codes.
            switch (errorCode) {
                case 301:
                    // The update dialog takes the place of the error dialog.
                    new UpdateAppDialog().show(activity.getSupportFragmentManager(), "updateApplication");
                    showErrorDialog = false;
                    break;
                case 404:
                    // Type 8 gets a fixed purchase-error title and message. Type 9, and every type
                    // other than 1, shows a toast with the mapped message instead of a dialog.
                    // Type 1 keeps the dialog with the generic title.
                    if (request.getRequestType() == 8) {
                        title = activity.getString(R.string.dialog_error_title_ticket_purchase_error);
                        message = activity.getString(R.string.dialog_error_ticket_purchase_error_message);
                    } else if (request.getRequestType() == 9) {
                        ToastUtil.showToast(activity, activity.getString(R.string.title_activation), message, null);
                        showErrorDialog = false;
                    } else if (request.getRequestType() == 1) {
                        // ignore
                        showErrorDialog = true;
                    } else {
                        ToastUtil.showToast(activity, activity.getString(R.string.title_general_error), message, null);
                        showErrorDialog = false;
                    }
                    break;
                // Starts from a generic title and the purchase-error message; only for type 8 does
                // the title change and the message possibly become a specific payment-error text.
                case 406: {
                    // Change message based on request type made
                    String ticket_title = activity.getString(R.string.dialog_error_message);
                    String ticket_message = activity.getString(R.string.dialog_error_ticket_purchase_error_message);

                    if(request.getRequestType()==8){
                        ticket_title = activity.getString(R.string.dialog_error_title_ticket_purchase_error);

                        prefs.getPaymentType().equalsIgnoreCase("sms");

                        // This string array is indexed in step with ApiUrls.unpayedTicketTypes, so
                        // both must be in the same order, with the array at least as long.
                        String [] unpayedTicketMessages = activity.getResources().getStringArray(R.array.web_service_ticket_payment_errors);

                        // Handle unpayed ticket exception
                        for(int i =0;i<ApiUrls.unpayedTicketTypes.length;i++){
                            String unpayedTicketType = ApiUrls.unpayedTicketTypes[i];

                            // The raw server text is compared with its quotes removed, trimmed and
                            // ignoring case; every type is checked, so a later match overwrites an
                            // earlier one.
                            if(extra.getString("no.dalletro.mobileticket.extras.data", "").replace("\"","").trim().equalsIgnoreCase(unpayedTicketType)){
                                ticket_message = unpayedTicketMessages[i];
                            }
                        }
                    }

                    message = ticket_message;
                    title = ticket_title;
                    break;
                }
                // Keeps the mapped server message and the generic title.
                case 409:
                    break;
                // Only the message is replaced; the title stays the generic data-error title.
                case 413:
                    message = activity.getString(R.string.dialog_error_line_not_active);
                    break;
                case 500:
                    // Shows the generic title and mapped message as a toast instead of a dialog.
                    ToastUtil.showToast(activity, title, message, null);
                    showErrorDialog = false;
                    break;
                case 501:
                    // Uses fixed server-error strings in the toast, not the mapped server message.
                    ToastUtil.showToast(activity, activity.getString(R.string.dialog_error_title_server_error), activity.getString(R.string.dialog_error_server_error_message), null);
                    showErrorDialog = false;
                    break;
                case 400:
                    // Only the title changes and the message stays the mapped server text; type 9
                    // gets the activation title and every other type the purchase-error title.
                    switch (request.getRequestType()) {
                        case 8:
                            title = activity.getString(R.string.dialog_error_title_ticket_purchase_error);
                            break;
                        case 9:
                            title = activity.getString(R.string.title_activation);
                            break;
                        default:
                            title = activity.getString(R.string.dialog_error_title_ticket_purchase_error);
                            break;
                    }
                    break;
                case 401:
                    title = activity.getString(R.string.dialog_error_title_authentication_error);
                    // Inside ActivityStart the mapped server message is kept; in other activities
                    // a fixed authentication message replaces it.
                    if (!(activity instanceof ActivityStart)) {
                        message = activity.getString(R.string.dialog_error_authentication_error_message);
                    }
                    break;
                case 402:
                    // Type 8 overrides both title and message; other types keep the mapped server
                    // message under a generic title.
                    title = activity.getString(R.string.dialog_error_message);
                    if (request.getRequestType() == 8) {
                        title = activity.getString(R.string.dialog_error_title_ticket_purchase_error);
                        message = activity.getString(R.string.dialog_error_ticket_purchase_error_message);
                    }
                    break;
                case 504:
                    // For type 8 the generic title and mapped message are kept; any other type
                    // continues into the default handling.
                    if (request.getRequestType() == 8) {
                        break;
                    }
                    // fall through
                default:
                    // The activity-managed dialogs with ids 6 and 2 appear in addition to the
                    // error dialog, because showErrorDialog stays true on this path.
                    if (request.getRequestType() == 8) {
                        title = activity.getString(R.string.dialog_error_title_ticket_purchase_error);
                        activity.showDialog(6);
                    } else if (datadroidError == 2) {
                        activity.showDialog(2);
                    }
                    break;
            }

        } else if (statusCode >= -1) {
            // Check if old http statusCode exists.
            message = errorMessageForCode(activity, statusCode);
            // Only codes from -1 upward reach this branch; errorMessageForCode gives -1 and 404
            // their own text and a default message to every other code.
            title = activity.getString(R.string.dialog_error_title_data_error);
        }
        if (showErrorDialog) {
            DialogFragment dialog = newInstance(title, message, listener, cancelListener, finishActivity);
            // Non-cancelable, so the user has to press OK, and onCancel is not reached by back
            // presses or outside touches.
            dialog.setCancelable(false);
            // Committing the fragment can throw, for instance after the activity has saved its
            // state, so the failure is logged to Crashlytics instead.
            try {
                dialog.show(activity.getSupportFragmentManager(), "errorDialog");
            } catch(Exception ex) {
                FirebaseCrashlytics.getInstance().log("Errordialog could not show, see exception");
                FirebaseCrashlytics.getInstance().log(ex.getMessage());
            }
        }
    }

    /**
     * Maps an error text from the server to a localized message.
     */
    private static String errorMessageForServerText(final Context activity, UserPrefs userPrefs, String message) {
        // Returns a localized string for a recognized server text and the unknown string for
        // anything else.
        String result = "";
        String errorCode;

        // Quotes become spaces and are then trimmed, so a quoted value such as "No user found"
        // still matches; a null message throws inside the try and yields the unknown string.
        try {
            errorCode = message.replace('"', ' ');
            errorCode = errorCode.trim();
        } catch (Exception e) {
            return activity.getString(R.string.unknown, "");
        }

        // Most texts are matched ignoring case; the "No match on user:" test below is a
        // case-sensitive contains check that accepts any surrounding text, such as a user name.
        if("activated on other device".equalsIgnoreCase(errorCode)){
            result = activity.getString(R.string.server_activated_no_other_device);
        }else if("invalid activation".equalsIgnoreCase(errorCode)){
            result = activity.getString(R.string.server_invalid_activation);
        }else if("invalid ticket".equalsIgnoreCase(errorCode)){
            result = activity.getString(R.string.server_invalid_activation);
        }else if("Payment type not available".equalsIgnoreCase(errorCode)){
            // With canCard 0, an empty card number selects the register prompt and a present one
            // the locked-card text; any nonzero canCard gives the unknown string.
            if(userPrefs.getUser().canCard ==0 && StringUtils.isEmpty(userPrefs.getUser().cardNumber)){
                result = activity.getString(R.string.no_paytype_found_register_new);
            }else if(userPrefs.getUser().canCard ==0 && !StringUtils.isEmpty(userPrefs.getUser().cardNumber)){
                result = activity.getString(R.string.MOBILETICKET_CARD_LOCKED);
            }else{
                result = activity.getString(R.string.unknown, "");
            }
        }else if("EXISTING_USER".equalsIgnoreCase(errorCode)){
            result = activity.getString(R.string.dialog_error_user_exist_error_message);
        } else if("Authentication failed. Not a valid responce.".equalsIgnoreCase(errorCode)||
                "Authentication failed.".equalsIgnoreCase(errorCode)){
            result = activity.getString(R.string.dialog_error_user_wrong_username_and_or_password);
        } else if("no valid special fee found".equalsIgnoreCase(errorCode)){
            result = activity.getString(R.string.dialog_error_user_update_discount_code_fail);
        } else if("No user found".equalsIgnoreCase(errorCode)){
            result = activity.getString(R.string.dialog_error_could_not_find_user);
        } else if(errorCode.contains("Authentication failed. No match on user:")){
            result = activity.getString(R.string.dialog_error_wrong_username_password);
        } else if("fee list could not parse json".equalsIgnoreCase(errorCode)){
            result = activity.getString(R.string.dialog_error_could_not_get_fees_remove_discount_code);
        } else if("Error: Unable to register transaction".equalsIgnoreCase(errorCode)){
            result = activity.getString(R.string.dialog_error_with_transaction);
        } else if("unable to update user".equalsIgnoreCase(errorCode)){
            result = activity.getString(R.string.unable_to_update_user);
        } else if("Error: Sale process did not succeed".equalsIgnoreCase(errorCode)){
            result = activity.getString(R.string.error_sale_process_did_not_succeed);
        } else if("update needed".equalsIgnoreCase(errorCode)) {
            result = activity.getString(R.string.update_is_necessary);
        } else if("already activated".equalsIgnoreCase(errorCode)) {
            result = activity.getString(R.string.ticket_already_activated);
        } else if("invalid activation".equalsIgnoreCase(errorCode)) {
            result = activity.getString(R.string.error_invalid_activation);
        } else if("unknown device".equalsIgnoreCase(errorCode)) {
            result = activity.getString(R.string.unknown_device);
        } else {
            result = activity.getString(R.string.unknown, "");
        }

        return result;
    }

    /**
     * Maps a status code to a message: 404 and -1 have their own strings, and every other code
     * gets the default HTTP error message.
     */
    private static String errorMessageForCode(final Context activity, int statusCode) {
        final String message;
        switch (statusCode) {
            case 404:
                message = activity.getString(R.string.httpstatus_404);
                break;
            case -1:
                message = activity.getString(R.string.dialog_error_connection_error_message);
                break;
            default:
                message = activity.getString(R.string.http_status_default_error_message);
        }
        return message;
    }
}
