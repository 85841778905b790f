/*
 * Shows the signed-in user's profile in a read-only or an edit layout and sends profile updates,
 * card deletion and password-reset requests. User-confirmed changes go through
 * requestPinConfirmation, which validates the fields and opens a PIN dialog; onInputOk then builds
 * a User from the fields and the pending eurobonusNumber and discountCode values. Network replies
 * come back through onNetworkResponse, keyed by request type: 0 reloads the user, 18 reports a
 * card deletion and 12 forces logout after a password reset. userPrefs holds the user state that
 * both layouts read. The host must be an ActivityUserProfile implementing both nested interfaces.
 */
package no.dalletro.mobileticket.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.security.NoSuchAlgorithmException;

import app.base.BaseRequestFragment;
import app.config.AppConfig;
import app.config.UserPrefs;
import app.ticket.dialog.PinConfirmDialogFragment;
import app.ticket.dialog.PinDialogFragment;
import app.ticket.dialog.ResetPasswordDialogFragment;
import app.listener.OnStateChangedListener;
import app.ticket.request2.ProductLoader;
import app.account.SessionManager;
import app.account.UiHelper;
import app.data.mapping.CryptoUtil;
import app.core.util.PaymentHelper;
import app.data.mapping.NetworkUtil;
import app.data.mapping.StringUtils;
import app.data.mapping.ToastUtil;
import com.foxykeep.datadroid.requestmanager.Request;
import no.dalletro.application.AppLog;
import no.dalletro.mobileticket.data.model.User;
import no.dalletro.mobileticket.flybuss.tide.R;

/**
 * Represents the user-interface of the user profile details.
 */
public final class ProfileFragment extends BaseRequestFragment implements
        View.OnClickListener,
        PinDialogFragment.OnInputDialogOkListener,
        PinDialogFragment.OnInputDialogFailedListener,
        PinConfirmDialogFragment.OnForgotPasswordListener,
        ResetPasswordDialogFragment.OnSendResetPasswordListener,
        OnStateChangedListener {
    /** Contains the currently chosen eurobonus number. */
    String eurobonusNumber = "";

    /** Contains the currently chosen discount code. */
    String discountCode = "";

    /** True if the user profile has no payment options; the card field then shows an error. */
    boolean hasNoPaymentOptions = false;

    /** The hosting activity. */
    ActivityUserProfile profileActivity;

    /** Handles the user object. */
    private UserPrefs userPrefs = null;
    /**
     * Bound once in bindViews, so all of these are null until onCreateView has run.
     */
    private EditText emailValueField, eurobonusField, discountCodeField, receiptEmailField, cardField, newPasswordField, repeatPasswordField;
    private Button addCardButton, deleteCardButton, addEurobonusButton, deleteEurobonusButton, deleteDiscountCodeButton;
    /**
     * The hosting activity, cast in onCreateView; a host that does not implement the interface
     * makes onCreateView throw ClassCastException.
     */
    private SwitchProfileViewListener switchProfileListener;
    private ActionBarProgressListener actionBarProgressListener;

    /**
     * Implemented by the hosting activity: true asks for the edit layout and false for the
     * read-only one.
     */
    public interface SwitchProfileViewListener {
        public void switchProfileView(boolean toEditMode);
    }

    /**
     * Implemented by the hosting activity to show or hide an indeterminate progress indicator in
     * the action bar while a user-data request is running.
     */
    public interface ActionBarProgressListener {
        void toggleActionBarIndeterminate(boolean showProgress);
    }

    //================================================================================================================================================
    // Helpers
    //================================================================================================================================================

    /**
     * Builds a {@link no.dalletro.mobileticket.data.model.User} object with the values set in the UI.
     *
     * @return User object with the entered values.
     * @throws NoSuchAlgorithmException
     */
    private User buildUser() throws NoSuchAlgorithmException {
        // Only non-empty values are copied, so fields the user left blank stay unset in the User
        // sent to the server.
        User newUserProfile = new User();

        //compose receipt email
        String email = receiptEmailField.getText().toString();
        if (!StringUtils.isEmpty(email)) {
            newUserProfile.emailReceipt = email;
        }

        //add eurobonus number
        if (!StringUtils.isEmpty(eurobonusNumber)) {
            newUserProfile.eurobonusNumber = eurobonusNumber;
        }

        // Typed discount code text is copied first; a pending discountCode set by the delete
        // dialog overwrites it below.
        if (!StringUtils.isEmpty(discountCodeField.getText().toString())) {
            newUserProfile.discountCode = discountCodeField.getText().toString();
        }

        //add discount code
        if (!StringUtils.isEmpty(discountCode)) {
            newUserProfile.discountCode = discountCode;
            // Resetting it keeps a delete marker from being sent again with the next save.
            discountCode = "";
        }

        // add password
        String password = newPasswordField.getText().toString();
        if (!StringUtils.isEmpty(password)) {
            // The password is stored hashed, never as the plain field text; a missing algorithm
            // surfaces as NoSuchAlgorithmException to the caller.
            newUserProfile.password = CryptoUtil.hash(password, 0);
        }

        return newUserProfile;
    }

    /** Updates the error message on the card field depending on user state. */
    private void updateCardError() {
        // A null message clears any error already shown on cardField.
        String errorMessage = null;

        // Example: canCard 0 and no card number gives the "register new" message (or its Vipps
        // variant); canCard 0 with a card number gives the locked message; any other canCard
        // leaves the message null.
        if (userPrefs.getUser().canCard == 0 && StringUtils.isEmpty(userPrefs.getUser().cardNumber)) {
            errorMessage = getActivity().getString(R.string.no_paytype_found_register_new);

            //if vipps is available but not installed
            if (PaymentHelper.isVippsAvailable() && !PaymentHelper.isVippsInstalled(getActivity())) {
                errorMessage = getActivity().getString(R.string.no_paytype_found_register_new_or_install_vipps);
            }
        } else if (userPrefs.getUser().canCard == 0) {
            errorMessage = getActivity().getString(R.string.MOBILETICKET_CARD_LOCKED);
        }

        //show the error message
        cardField.setError(errorMessage);
        if (errorMessage != null) {
            cardField.requestFocus();
        }
    }


    @Override
    public void onProfileUpdated() {
        // Closes the progress dialog that saveProfile opened, then returns to the read-only layout
        // and reloads the user so the fields show the saved state.
        UiHelper.dismissProgressDialog();
        ToastUtil.showToast(getActivity(), getString(R.string.update_user_success_message_title), getString(R.string.update_user_success_message_msg), null);
        switchProfileListener.switchProfileView(false);
        requestUserData(false);
    }
    //================================================================================================================================================
    // Dialog Events
    //================================================================================================================================================

    /** Prompts the user for card deletion. */
    public void showDeleteCardDialog() {
        // The same listener serves both buttons; only BUTTON_POSITIVE sends the request, so Cancel
        // just closes the dialog.
        DialogInterface.OnClickListener dialogOkListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    String username = "";

                    try {
                        username = userPrefs.getUsername();
                    } catch (Exception e) {
                        // The username could not be read. Handle and exit the activity
                        Toast.makeText(getActivity(), R.string.could_not_get_username_please_try_to_sign_out_and_in, Toast.LENGTH_LONG).show();

                        if(getActivity() != null) {
                            getActivity().finish();
                        }
                    }

                    // Request type 18 with HTTP method 7 is what the matching branch in
                    // onNetworkResponse checks before it reads the delete reply.
                    Request request = new Request(18);
                    request.put("no.dalletro.mobileticket.extras.userName", username);
                    request.put("no.dalletro.mobileticket.extras.userPwd", userPrefs.getPassword());
                    request.put("no.dalletro.mobileticket.extras.http.method", 7);
                    requestManager.execute(request, ProfileFragment.this);
                    // Kept in savedRequests alongside the other requests this fragment sends.
                    savedRequests.add(request);
                    UiHelper.showProgressDialogWithText(getActivity(), null, 0, null, getActivity().getString(R.string.dialog_removing_card), false);
                }
            }
        };

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.delete_card)
                .setMessage(R.string.dialog_message_are_you_sure_you_want_to_delete_card)
                .setPositiveButton(R.string.button_label_ok, dialogOkListener)
                .setNegativeButton(R.string.button_label_cancel, dialogOkListener)
                .show();
    }

    /** Prompts the user for discount code deletion. */
    public void showDeleteDiscountCodeDialog() {
        String dialogTitle = getActivity().getString(R.string.delete_discount_card);
        String dialogMessage = getActivity().getString(R.string.are_you_sure_you_want_to_delete_discount_code);

        DialogInterface.OnClickListener dialogOkListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    // Marks the discount code for removal; requestPinConfirmation then asks for
                    // the PIN, and buildUser sends this marker as the discount code.
                    discountCode = "<NULL>";
                    requestPinConfirmation();
                }
            }
        };

        new AlertDialog.Builder(getContext())
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton(R.string.button_label_ok, dialogOkListener)
                .setNegativeButton(R.string.button_label_cancel, dialogOkListener)
                .show();
    }

    /** Prompts the user for eurobonus deletion. */
    public void showDeleteEurobonusDialog() {
        String dialogTitle = getActivity().getString(R.string.delete_eurobonus_card);
        String dialogMessage = getActivity().getString(R.string.are_you_sure_you_want_to_delete_eurobonus_card);

        DialogInterface.OnClickListener dialogOkListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    // Marks the eurobonus number for removal; after PIN confirmation buildUser
                    // sends this marker as the eurobonus number.
                    eurobonusNumber = "<NULL>";
                    requestPinConfirmation();
                }
            }
        };

        new AlertDialog.Builder(getContext())
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton(R.string.button_label_ok, dialogOkListener)
                .setNegativeButton(R.string.button_label_cancel, dialogOkListener)
                .show();
    }

    //================================================================================================================================================
    // Validation
    //================================================================================================================================================

    /**
     * Validates user password fields.
     *
     * @return True if the password fields match, or are both empty.
     */
    @SuppressWarnings("RedundantIfStatement")
    public boolean validatePasswords() {
        String password = newPasswordField.getText().toString();
        String repeatPassword = repeatPasswordField.getText().toString();
        // Errors are cleared first so a pair that now matches no longer shows a stale error.
        newPasswordField.setError(null);
        repeatPasswordField.setError(null);

        // Both empty means the password is not being changed; buildUser then leaves User.password
        // unset.
        if (password.isEmpty() && repeatPassword.isEmpty()) {
            //password not being altered
            return true;
        }

        // Example: "abc" and "abc" pass; "abc" and "" fail and both fields get the error.
        if (repeatPassword.equals(password)) {
            //valid password match
            return true;
        }

        newPasswordField.setError(getString(R.string.password_field_error_message));
        repeatPasswordField.setError(getString(R.string.password_field_error_message));

        //invalid password match
        return false;
    }

    /** @return true if empty or a correctly formatted email. */
    public boolean validateEmail() {
        String receiptEmail = receiptEmailField.getText().toString();//get the input email
        // An empty receipt email is allowed; only a non-empty address that fails isValidEmail
        // marks the field.
        if (!StringUtils.isEmpty(receiptEmail) && !StringUtils.isValidEmail(receiptEmail)) {
            receiptEmailField.setError(getString(R.string.invalid_emailaddress_error_msg));
            return false;
        }

        return true;
    }

    /**
     * Used after a successful user reload so a typed password is not sent again by a later save.
     */
    public void clearPasswordFields() {
        newPasswordField.setText("");
        repeatPasswordField.setText("");
    }

    /**
     * Puts this fragment's view into edit mode.
     */
    public void showEditMode() {
        // Card, eurobonus and discount views below are chosen from the user cached in userPrefs,
        // not from the fields.
        User upd_user = userPrefs.getUser();

        profileActivity.showEditModeActionBar();
        // email
        emailValueField.setEnabled(true);
        newPasswordField.setEnabled(true);
        repeatPasswordField.setEnabled(true);
        eurobonusField.setEnabled(true);
        // Eurobonus and discount fields are emptied so text shown by the read-only layout is not
        // mistaken for input and sent by buildUser.
        eurobonusField.setText("");
        discountCodeField.setEnabled(true);
        discountCodeField.setText("");
        discountCodeField.setHint(R.string.hint_enter_discount_code);
        receiptEmailField.setEnabled(true);

        cardField.setError(null);
        repeatPasswordField.setVisibility(View.VISIBLE);
        newPasswordField.setHint(getString(R.string.password_hint, getString(R.string.password_explain)));
        repeatPasswordField.setHint(getString(R.string.password_repeat_hint, getString(R.string.password_explain)));

        // With a card on file and payment allowed, only deletion is offered. With canCard 0 and no
        // card, only adding is offered. Other combinations, such as canCard 1 with no card number,
        // leave the card views as they were.
        if( 1 == upd_user.canCard && !StringUtils.isEmpty(upd_user.cardNumber))
        {
            addCardButton.setVisibility(View.GONE);
            deleteCardButton.setVisibility(View.VISIBLE);
            cardField.setEnabled(false);
            cardField.setVisibility(View.VISIBLE);
        } else if ((upd_user.canCard == 0) && StringUtils.isEmpty(upd_user.cardNumber)) {
            addCardButton.setVisibility(View.VISIBLE);
            deleteCardButton.setVisibility(View.GONE);
            cardField.setEnabled(false);
            cardField.setVisibility(View.GONE);
        }

        // An existing eurobonus number is masked by the hint and can only be deleted; without one,
        // the add button opens the eurobonus PIN dialog.
        if (!StringUtils.isEmpty(upd_user.eurobonusNumber)) {
            addEurobonusButton.setVisibility(View.GONE);
            eurobonusField.setHint("**********");
            deleteEurobonusButton.setVisibility(View.VISIBLE);
            eurobonusField.setEnabled(false);
            eurobonusField.setVisibility(View.VISIBLE);
        } else {
            addEurobonusButton.setVisibility(View.VISIBLE);
            deleteEurobonusButton.setVisibility(View.GONE);
            eurobonusField.setEnabled(false);
            eurobonusField.setVisibility(View.GONE);
        }


        // An existing discount code is shown by name and locked, so it can only be deleted;
        // otherwise the field stays editable for a new code.
        if (!StringUtils.isEmpty(upd_user.discountCodeName)) {
            discountCodeField.setEnabled(false);
            discountCodeField.setHint(upd_user.discountCodeName);
            discountCodeField.setVisibility(View.VISIBLE);
            deleteDiscountCodeButton.setVisibility(View.VISIBLE);
        } else {
            discountCodeField.setEnabled(true);
            discountCodeField.setVisibility(View.VISIBLE);
            deleteDiscountCodeButton.setVisibility(View.GONE);
            discountCodeField.setHint(R.string.hint_discount_code);
        }
        // The keyboard request runs last and is guarded, so a detached activity or a failing input
        // service does not undo the layout changes above.
        try {
            if ( getActivity() == null ) {
                return;
            }

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if ( imm != null ) {
                imm.showSoftInput(receiptEmailField, 0);
            }
        } catch (Exception e) {
            // Failing to show the keyboard is ignored.
        }

    }

    /** Puts this fragment's view in read only mode. */
    public void showReadOnlyMode() {
        // Every field is disabled and every add or delete button hidden; then the values are
        // refilled from the user cached in userPrefs.
        profileActivity.showViewMode();
        User upd_user = userPrefs.getUser();

        emailValueField.setEnabled(false);
        newPasswordField.setEnabled(false);
        repeatPasswordField.setEnabled(false);
        eurobonusField.setEnabled(false);
        discountCodeField.setEnabled(false);
        receiptEmailField.setEnabled(false);

        addCardButton.setVisibility(View.GONE);
        addEurobonusButton.setVisibility(View.GONE);
        deleteCardButton.setVisibility(View.GONE);
        deleteEurobonusButton.setVisibility(View.GONE);
        deleteDiscountCodeButton.setVisibility(View.GONE);

        cardField.setEnabled(false);
        cardField.setVisibility(View.VISIBLE);
        cardField.setClickable(false);

        eurobonusField.setEnabled(false);
        eurobonusField.setVisibility(View.VISIBLE);
        eurobonusField.setClickable(false);

        discountCodeField.setEnabled(false);
        discountCodeField.setVisibility(View.VISIBLE);
        discountCodeField.setClickable(false);

        emailValueField.setText(upd_user.email);

        // A receipt address that fails isValidEmail is shown as empty rather than copied into the
        // field.
        if (StringUtils.isValidEmail(userPrefs.getUser().emailReceipt)) {
            receiptEmailField.setText(userPrefs.getUser().emailReceipt);
        } else {
            receiptEmailField.setText("");
        }

        cardField.setText(upd_user.cardNumber);
        discountCodeField.setHint(R.string.hint_discount_code);
        eurobonusField.setHint(R.string.hint_eurobonus);
        discountCodeField.setText(upd_user.discountCodeName);

        // Both the eurobonus number and the point total are needed; for example, points "1200"
        // gives the saved-points label, " 1200 " and the points label, and a missing value gives
        // empty text.
        if (StringUtils.isEmpty(upd_user.eurobonusTotalPoints) || StringUtils.isEmpty(upd_user.eurobonusNumber)) {
            eurobonusField.setText("");
        } else {
            eurobonusField.setText(getString(R.string.eurobonus_total_points_saved)
                    + " " + upd_user.eurobonusTotalPoints
                    + " " + getString(R.string.points));
        }

        // canCard 0 with a card on file gets its own hint, matching the locked case in
        // updateCardError.
        if ((upd_user.canCard == 0) && !StringUtils.isEmpty(upd_user.cardNumber)) {
            cardField.setVisibility(View.VISIBLE);
            cardField.setHint(R.string.can_card_text);
        } else {
            cardField.setHint(R.string.hint_card);
        }

        repeatPasswordField.setVisibility(View.GONE);
        newPasswordField.setHint(getString(R.string.hint_password));

        // The card error is shown only when the hosting screen passed the no-payment-options flag.
        if (hasNoPaymentOptions) {
            updateCardError();
        }
    }

    /**
     * Checks if all fields have been successfully validated and,
     * if so, shows a {@link PinDialogFragment} to confirm the changes.
     * @return {@code boolean} true if dialogFragment was instanced.
     */
    public boolean requestPinConfirmation() {
        // Returns false without showing a dialog when detached, offline or when validation fails;
        // only the valid path returns true.
        Activity activity = getActivity();

        if (activity == null) {
            return false;
        }

        // Offline, the toast is shown and the whole activity is finished, so no change is
        // attempted.
        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            ToastUtil.showToast(getActivity(), getString(R.string.header_title_error), getString(R.string.connection_failed), null);
            getActivity().finish();
        } else if (validatePasswords() && validateEmail()) {
            // The dialog gets the stored password and this fragment as target; its result comes
            // back through onInputOk or onInputFailed.
            PinDialogFragment inputDialogPinFragment = PinDialogFragment.newInstance(PinDialogFragment.PinDialogType.PINCODE, "" + getResources().getString(R.string.Fragment_UserProfileDetails_confirm_changes_with_password), userPrefs.getPassword());
            inputDialogPinFragment.setCancelable(true);
            inputDialogPinFragment.setTargetFragment(this, 0);
            inputDialogPinFragment.show(getActivity().getSupportFragmentManager(), "confirm_pin_form");
            return true;
        }
        return false;
    }

    //================================================================================================================================================
    // Activity hooks
    //================================================================================================================================================

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // By this point onCreateView has bound the views, so the read-only layout can be filled
        // from userPrefs.
        showReadOnlyMode();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This default message is only kept for result code 20486, whose branch sets nothing.
        String message = getActivity().getString(R.string.registration_cancelled);
        // result codes of the card registration
        switch (resultCode) {
            case Activity.RESULT_CANCELED: {
                message = getActivity().getString(R.string.register_card_response_register_card_canceled);
                break;
            }
            case 20481: {
                userPrefs.setPaymentType("px_card");
                userPrefs.setPaymentCard(true);
                requestUserData(false);
                switchProfileListener.switchProfileView(false);
                message = getActivity().getString(R.string.register_card_response_new_card_registered);
                break;
            }
            case 20482: {
                message = getActivity().getString(R.string.register_card_response_card_not_accepted);
                break;
            }
            case 20483: {
                message = getActivity().getString(R.string.register_card_response_register_card_canceled);
                break;
            }
            case 20484: {
                message = getActivity().getString(R.string.register_card_response_server_error);
                break;
            }
            case 20485: {
                message = getActivity().getString(R.string.register_card_response_register_card_denied);
                break;
            }
            case 20486: {
                break;
            }
            default: {
                message = getActivity().getString(R.string.register_card_response_unknown);
                break;
            }
        }
        // The toast is shown for every result code, including cancellation.
        UiHelper.dismissProgressDialog();
        ToastUtil.showToast(getActivity(), getString(R.string.toast_title_card), message, null);
    }

    //region button listeners

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_add_card: {
                // Only the "DIBS" provider starts card registration, with request code 4096; its
                // outcome arrives in onActivityResult. Other providers do nothing on this button.
                String payment = AppConfig.Settings.getPaymentProvider();
                switch (payment) {
                    case "DIBS":
                        startActivityForResult(new Intent(getActivity(), ActivityPaymentDibs.class), 4096);
                        break;
                    default:
                        break;
                }
                break;
            }
            case R.id.button_add_eurobonus: {
                if (getActivity() == null) {
                    return;
                }
                // Request code 1 and the INPUT_EUROBONUS type route the entered number to
                // onInputOk, which stores it and then asks for the PIN confirmation.
                PinDialogFragment inputDialogFragment = PinDialogFragment.newInstance(PinDialogFragment.PinDialogType.INPUT_EUROBONUS, getString(R.string.hint_enter_eurobonus_code), userPrefs.getPassword());
                inputDialogFragment.setCancelable(true);
                inputDialogFragment.setTargetFragment(this, 1);
                inputDialogFragment.show(getActivity().getSupportFragmentManager(), "USER_PROFILE_EUROBONUS");
                break;
            }
            case R.id.button_delete_card:
                showDeleteCardDialog();
                break;
            case R.id.button_delete_discount_code:
                showDeleteDiscountCodeDialog();
                break;
            case R.id.button_delete_eurobonus:
                showDeleteEurobonusDialog();
                break;
            default:
                break;
        }
    }

    //endregion

    //region fragment hooks

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The cast assumes the host is an ActivityUserProfile; any other host fails here with
        // ClassCastException.
        profileActivity = (ActivityUserProfile) getActivity();
        userPrefs = new UserPrefs(profileActivity);

        // A missing cached user finishes the activity, but the view is still inflated and returned
        // below.
        if (userPrefs.getUser() == null) {
            //fatal error, finish activity
            ToastUtil.showToast(getActivity(), getString(R.string.dialog_error_message), getString(R.string.dialog_user_error), null);
            if(getActivity() != null) {
                getActivity().finish();
            }
        }

        hasNoPaymentOptions = getArguments() != null && getArguments().getBoolean("profile_has_no_payment_options", false);

        View view = inflater.inflate(R.layout.fragment_userprofile_user_detail, container, false);

        // Both host interfaces are resolved once; a host lacking either one gets a
        // ClassCastException naming the missing interface.
        if (switchProfileListener == null) {
            try {
                switchProfileListener = (SwitchProfileViewListener) getActivity();
            } catch (ClassCastException e) {
                AppLog.logError("UserProfileUserDetailsFragment", "Bad class", e);
                throw new ClassCastException(getActivity() + " must implement switchProfileViewListener");
            }
        }

        if (actionBarProgressListener == null) {
            try {
                actionBarProgressListener = (ActionBarProgressListener) getActivity();
            } catch (ClassCastException e) {
                AppLog.logError("UserProfileUserDetailsFragment", "Bad class", e);
                throw new ClassCastException(getActivity() + " must implement toggleActionBarIndeterminate");
            }
        }

        return bindViews(view);
    }

    @Override
    public void onPause() {
        ActivityUserProfile activity = (ActivityUserProfile) getActivity();

        if (activity != null) {
            // The host's listener is cleared while paused and set again in onResume, so the host
            // reaches this fragment only while it is resumed.
            activity.setListener(null);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        ActivityUserProfile activity = (ActivityUserProfile) getActivity();
        if (activity != null) {
            activity.setListener(this);

            // Fetch the current user state from backend
            if (NetworkUtil.isNetworkAvailable(activity)) {
                requestUserData(false);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    //endregion

    //================================================================================================================================================
    // Loading and building view
    //================================================================================================================================================

    /**
     * Caches references to views and adds listeners where necessary.
     * @param view {@link android.view.View} The root of this fragment.
     * @return The bound root view.
     */
    private View bindViews(View view) {

        LinearLayout mainContainer = (LinearLayout) view.findViewById(R.id.linearlayout_include_user_profile_other);
        mainContainer.setVisibility(View.VISIBLE);

        LinearLayout discountCodeContainer = (LinearLayout) view.findViewById(R.id.LinearLayout_DiscountCode);
        LinearLayout eurobonusContainer = (LinearLayout) view.findViewById(R.id.LinearLayout_EurobonusCode);

        // Eurobonus and discount containers follow the app configuration; hidden containers keep
        // their fields bound but out of sight.
        if (AppConfig.Settings.isEurobonusEnabled()) {
            eurobonusContainer.setVisibility(View.VISIBLE);
        } else {
            eurobonusContainer.setVisibility(View.GONE);
        }

        if (AppConfig.Settings.isDiscountCodeEnabled()) {
            discountCodeContainer.setVisibility(View.VISIBLE);
        } else {
            discountCodeContainer.setVisibility(View.GONE);
        }

        LinearLayout titleContainer = (LinearLayout) view.findViewById(R.id.linearLayout_title_container);
        titleContainer.setVisibility(View.VISIBLE);
        emailValueField = (EditText) view.findViewById(R.id.editText_email_value);
        receiptEmailField = (EditText) view.findViewById(R.id.EditText_ReceiptEmail);
        discountCodeField = (EditText) view.findViewById(R.id.EditText_DiscountCode);
        eurobonusField = (EditText) view.findViewById(R.id.EditText_EurobonusCode);
        newPasswordField = (EditText) view.findViewById(R.id.EditText_New_Password);
        repeatPasswordField = (EditText) view.findViewById(R.id.EditText_Repeat_New_Password);
        cardField = (EditText) view.findViewById(R.id.EditText_Card);
        addCardButton = (Button) view.findViewById(R.id.button_add_card);
        addEurobonusButton = (Button) view.findViewById(R.id.button_add_eurobonus);
        deleteCardButton = (Button) view.findViewById(R.id.button_delete_card);
        deleteEurobonusButton = (Button) view.findViewById(R.id.button_delete_eurobonus);
        deleteDiscountCodeButton = (Button) view.findViewById(R.id.button_delete_discount_code);

        deleteCardButton.setOnClickListener(this);
        addCardButton.setOnClickListener(this);
        addEurobonusButton.setOnClickListener(this);
        deleteEurobonusButton.setOnClickListener(this);
        deleteDiscountCodeButton.setOnClickListener(this);

        return view;
    }

    //================================================================================================================================================
    // Loader callbacks
    //================================================================================================================================================

    @Override
    public void onNetworkResponse(Request request, Bundle result) {
        // Responses can arrive after the fragment is detached; returning early avoids touching
        // views and getString without an attached activity.
        if (!isAdded()) {
            return;
        }
        // Both indicators are cleared on every response, since requestUserData may have started
        // either one.
        actionBarProgressListener.toggleActionBarIndeterminate(false);
        UiHelper.dismissProgressDialog();
        switch (request.getRequestType()) {
            case 0: {
                // Type 0 is the user-data request from requestUserData; the edit item it hid is
                // shown again here.
                MenuItem editItem = profileActivity.editItem;
                if ( editItem != null ) {
                    editItem.setVisible( (true) );
                }
                // The parcelable is only checked for presence; showReadOnlyMode fills the fields
                // from userPrefs.
                User newUser = result.getParcelable("no.dalletro.mobileticket.extras.userAddEditData");
                if ( newUser == null) {
                    // No user data was supplied
                    ToastUtil.showToast(getActivity(), getString(R.string.dialog_error_message), getString(R.string.dialog_user_error), null);
                    if(getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    clearPasswordFields();
                    showReadOnlyMode();
                }
                break;
            }
            case 18: {
                // Only replies that carry HTTP method 7 are handled; others of type 18 are
                // ignored.
                if (result.getInt("no.dalletro.mobileticket.extras.http.method") == 7) {
                    String response = result.getString("no.dalletro.mobileticket.extras.response");

                    if (response != null) {
                        // Quotes become spaces and are trimmed, so a reply of "\"deleted\""
                        // compares as "deleted"; the check ignores case.
                        String cleanedServerResponse = response.replace('\"', ' ').trim();

                        if (!cleanedServerResponse.equalsIgnoreCase("deleted")) {
                            ToastUtil.showToast(getActivity(), getActivity().getString(R.string.dialog_error_title), getActivity().getString(R.string.an_error_occured_during_card_delete), null);
                        }
                        // The user is reloaded and the read-only layout restored whether or not
                        // deletion succeeded.
                        requestUserData(false);
                        switchProfileListener.switchProfileView(false);
                    }

                }
                break;
            }
            case 12: {
                //we requested a new password. Force user to log out
                ToastUtil.showToast(getActivity(), null, getString(R.string.dialog_password_has_been_reset_logout), null);
                // Type 12 is the reset request from requestPasswordReset; the user is logged out
                // since the current credentials are no longer expected to work.
                SessionManager.logoutAndRestart(getActivity(), userPrefs);//force logout
                break;
            }
            default:
                break;
        }
    }

    //region listener implementations

    @Override
    public void onInputFailed() {
        if(getActivity() == null) {
            return;
        }

        // A wrong PIN offers the forgot-password dialog with request code 2, and the host is
        // switched to the edit layout.
        PinConfirmDialogFragment inputDialogFragment = PinConfirmDialogFragment.newInstance();
        inputDialogFragment.setCancelable(true);
        inputDialogFragment.setTargetFragment(this, 2);
        inputDialogFragment.show(getActivity().getSupportFragmentManager(), "wrong_password");
        switchProfileListener.switchProfileView(true);
    }

    //endregion

    private void requestUserData(boolean useDialog) {
        // hide edit-button initially
        MenuItem editItem = profileActivity.editItem;
        // The edit item stays hidden until the type 0 response shows it again in
        // onNetworkResponse.
        if ( editItem != null ) {
            editItem.setVisible(false);
        }

        // Type 0 is the user fetch; onNetworkResponse uses this type to re-enable editing and
        // redraw the read-only layout.
        Request request = new Request(0);
        request.put("no.dalletro.mobileticket.extras.userName", userPrefs.getUsername());
        request.put("no.dalletro.mobileticket.extras.userPwd", userPrefs.getPassword());
        requestManager.execute(request, ProfileFragment.this);
        savedRequests.add(request);

        // Every shown call passes false, so the progress is shown in the action bar rather than a
        // dialog.
        if(useDialog) {
            UiHelper.showProgressDialogWithText(getActivity(), null, 0, getActivity().getString(R.string.my_profile), getActivity().getString(R.string.retreiving_user_data), false);
        } else {
            actionBarProgressListener.toggleActionBarIndeterminate(true);
        }
    }

    @Override
    public void onInputOk(int type, String phrase) {

        // Types are compared by enum ordinal, so they must match the ordinal the dialog passes
        // back.
        if (PinDialogFragment.PinDialogType.PINCODE.ordinal() == type) {
            //password was confirmed
            try {
                CryptoUtil.hash(newPasswordField.getText().toString(), 0);
                // Saving starts only after the PIN dialog reports success; the switch back to
                // read-only mode happens at once, before the server answers.
                saveProfile(userPrefs.getUsername(), userPrefs.getPassword());
                switchProfileListener.switchProfileView(false);
            } catch (NoSuchAlgorithmException e) {
            }

        } else if (PinDialogFragment.PinDialogType.INPUT.ordinal() == type) {
            requestPinConfirmation();

        } else if(PinDialogFragment.PinDialogType.INPUT_EUROBONUS.ordinal() == type) {
            // The entered number is kept as pending until the PIN is confirmed and onInputOk
            // receives the PINCODE type, which runs saveProfile.
            eurobonusNumber = phrase;
            requestPinConfirmation();

        }
    }

    private void requestPasswordReset(String email) {

        UiHelper.showProgressDialogWithText(getActivity(), null, 0, null, getString(R.string.progress_reset_password), true);
        // Request type 12 carries only the email; its response in onNetworkResponse forces a
        // logout.
        Request request = new Request(12);
        request.put("no.dalletro.mobileticket.extras.userName", email);
        requestManager.execute(request, ProfileFragment.this);
        savedRequests.add(request);
    }

    @Override
    public void onForgotPassword() {
        if (getActivity() == null) {
            return;
        }

        // The dialog is prefilled with the stored username; its result arrives in onResetRequested
        // with request code 3.
        ResetPasswordDialogFragment resetPasswordDialogFragment = ResetPasswordDialogFragment.newInstance(userPrefs.getUsername());
        resetPasswordDialogFragment.setCancelable(true);
        resetPasswordDialogFragment.setTargetFragment(this, 3);
        resetPasswordDialogFragment.show(getActivity().getSupportFragmentManager(), "reset_password");
    }

    @Override
    public void onResetRequested(String email) {
        requestPasswordReset(email);
    }

    private void saveProfile(final String username, final String password) {

        try {
            // buildUser also resets the pending discount code; any exception from it lands in the
            // catch below with a save-failed toast.
            User newUser = buildUser();
            if (newUser != null) {
                ProductLoader.updateUser(newUser);

                // The progress dialog is closed by onProfileUpdated or onProfileUpdateFailed.
                UiHelper.showProgressDialog(getActivity(), this, 0, R.string.please_wait, R.string.dialog_message_updating, false);
            }
            else {
                ToastUtil.showToastResource(getActivity(), R.string.dialog_error_message, R.string.dialog_user_error, null);
            }
        } catch (Exception e) {
            ToastUtil.showToastResource(getActivity(), R.string.dialog_error_message, R.string.dialog_error_failed_to_save_profile, null);
        }
    }

    //endregion listener implementations for fragment query

    //================================================================================================================================================
    // OnStateChangedListener implementation
    //================================================================================================================================================

    @Override
    public void onProfileUpdateFailed(boolean invalidDiscountCode) {
        // Closes the progress dialog from saveProfile; the user stays on the current layout to fix
        // the input.
        UiHelper.dismissProgressDialog();

        // the flag selects the invalid discount code message
        int errorMsg = R.string.update_user_error_message_msg;
        if (invalidDiscountCode) {
            errorMsg = R.string.update_user_error_message_invalid_discount_code;
        }
        ToastUtil.showToastResource(getActivity(), R.string.update_user_error_message_title, errorMsg, null);
    }
}
