/*
 * Shows an email-and-password sign-in form and starts the password-reset flow. A click first
 * checks connectivity. It then either opens a reset dialog, whose onResetRequested callback sends
 * a reset request, or validates the fields and sends a login request through the inherited
 * requestManager. Both requests return to onRequestResult, which branches on the request type: a
 * successful login saves the credentials and restarts into ActivityMain, and a failed one brings
 * the form back. Because setRetainInstance keeps this object across view recreation, onCreateView
 * and bindViews run again each time to re-point the view fields.
 */
package no.dalletro.mobileticket.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import no.dalletro.mobileticket.flybuss.tide.R;

import org.apache.commons.codec.digest.DigestUtils;

import app.base.BaseRequestFragment;
import app.account.SessionManager;
import app.account.UiHelper;
import app.config.UserPrefs;
import app.ticket.dialog.ResetPasswordDialogFragment;
import app.ticket.request.RequestFactory;
import app.data.mapping.NetworkUtil;
import app.data.mapping.StringUtils;
import app.data.mapping.ToastUtil;
import com.foxykeep.datadroid.requestmanager.Request;

public class LoginFragment extends BaseRequestFragment
        implements View.OnClickListener, ResetPasswordDialogFragment.OnSendResetPasswordListener {
    private static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Created in onCreate only when an activity is present. It is used to clear the session before
     * each sign-in and to save the credentials after a successful login.
     */
    private UserPrefs loginManager;
    // UI references.
    private EditText usernameInput;
    private EditText passwordInput;
    private Button forgottenPasswordButton;
    private Button signInButton;
    private LinearLayout signInStatusLayout;
    private LinearLayout signInForm;
    private CheckBox rememberLoginCheckBox;

    /**
     * Exactly one of the spinner and the form is visible, so the sign-in button is hidden while a
     * login request is pending.
     */
    private void setProgressVisible(boolean progressVisible) {
        signInStatusLayout.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
        signInForm.setVisibility(progressVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Does nothing without an activity or a focused view, because hideSoftInputFromWindow needs
     * the window token of the focused view.
     */
    private void hideKeyboard() {

        Activity activity = getActivity();
        if (activity == null)
            return;

        View view = activity.getCurrentFocus();
        if (view == null)
            return;
        InputMethodManager inputMethodManager = (InputMethodManager) activity
                .getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (inputMethodManager.isAcceptingText())
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Runs from onCreateView on every view creation, so the fields always refer to the current
     * layout. The email input type is set here in code.
     */
    public void bindViews(View rootView) {

        signInStatusLayout =  rootView.findViewById(R.id.layout_sign_in_status);
        signInForm = rootView.findViewById(R.id.sign_in_form);
        passwordInput =  rootView.findViewById(R.id.password);
        rememberLoginCheckBox =  rootView.findViewById(R.id.checkBox_remember_login);
        signInButton =  rootView.findViewById(R.id.button_sign_in);
        forgottenPasswordButton =  rootView.findViewById(R.id.button_forgotten_password);
        usernameInput =  rootView.findViewById(R.id.editText_username);
        usernameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here, not in bindViews, which relies on onCreateView having
        // already filled these fields.
        signInButton.setOnClickListener(this);
        forgottenPasswordButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View clickedView) {
        // Connectivity is checked before either button is handled, so offline even the reset
        // dialog does not open.
        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            ToastUtil.showToast(getActivity(), getString(R.string.header_title_error), getString(R.string.connection_failed), null);
            return;
        }

        switch (clickedView.getId()) {
            case R.id.button_forgotten_password: {
                // The dialog is prefilled with the lower-cased text of the username field.
                ResetPasswordDialogFragment dialogFragment = ResetPasswordDialogFragment
                        .newInstance(usernameInput.getText().toString().toLowerCase());
                dialogFragment.setCancelable(true);
                // Sets this fragment, which implements the dialog's OnSendResetPasswordListener,
                // as the dialog's target.
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getActivity().getSupportFragmentManager(), "reset_password");
            }
            break;
            case R.id.button_sign_in: {
                // Clearing happens before validation, so even an attempt that fails validation
                // drops the previous session and cached data.
                SessionManager.clearSession(getActivity(), loginManager);
                SessionManager.clearCachedData(getActivity());

                // Check for a valid email address and a non-empty password.
                boolean validUsername = true;
                boolean validPassword = true;

                // Both fields are checked independently, so both errors can show at once. The
                // empty check comes first, so a blank field gets the "cannot be empty" message
                // rather than the invalid-email one.
                if (TextUtils.isEmpty(usernameInput.getText().toString())) {
                    usernameInput.setError(getString(R.string.field_cannot_be_empty));
                    validUsername = false;
                } else if (!StringUtils.isValidEmail(usernameInput.getText().toString())) {
                    usernameInput.setError(getString(R.string.field_does_not_contain_a_valid_email_simple));
                    validUsername = false;
                }

                if (TextUtils.isEmpty(passwordInput.getText().toString())) {
                    passwordInput.setError(getString(R.string.field_cannot_be_empty));
                    validPassword = false;
                }

                if (validUsername && validPassword) {
                    hideKeyboard();
                    // Only the lower-cased email and the hex SHA-1 digest of the typed password
                    // are sent, never the raw password. The spinner replaces the form after
                    // dispatch.
                    login(usernameInput.getText().toString().toLowerCase(),
                            DigestUtils.shaHex(passwordInput.getText().toString()));
                    setProgressVisible(true);
                }
            }
            break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its loginManager across configuration changes while the views
        // are rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        if (getActivity() != null) {
            loginManager = new UserPrefs(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        bindViews(rootView);

        return rootView;
    }

    @Override
    public void onRequestResult(final Request request, final Bundle resultData) {
        // Results that arrive after the activity is gone or finishing are dropped.
        if (getActivity() == null || getActivity().isFinishing())
            return;

        // Dismisses the modal dialog opened by resetPassword. Login itself uses the inline spinner
        // instead.
        UiHelper.dismissProgressDialog();
        // Results of type 13 are handled as the login outcome. Every other type falls to the
        // reset-confirmation branch.
        if (request.getRequestType() == 13) {
            if (resultData == null)
                return;

            // Failure means both the code and data extras are present, or the user data extra is
            // missing. For example, a bundle with only the code extra plus user data still counts
            // as a success.
            boolean hasErrorData = resultData.get("no.dalletro.mobileticket.extras.code") != null
                    && resultData.get("no.dalletro.mobileticket.extras.data") != null;
            boolean hasUserData = resultData.get("no.dalletro.mobileticket.extras.userAddEditData") != null;

            if (hasErrorData || !hasUserData) {
                setProgressVisible(false);
                ToastUtil.showToast(getActivity(),
                        getString(R.string.login_error_message_title),
                        getString(R.string.login_error_message_msg), null);
            } else {
                // Successfull login
                loginManager.saveCredentials(
                        DigestUtils.shaHex(passwordInput.getText().toString()),
                        usernameInput.getText().toString().toLowerCase(),
                        usernameInput.getText().toString().toLowerCase()
                );
                // The remember flag comes from the checkbox at the moment the result arrives.
                loginManager.setRemember(rememberLoginCheckBox.isChecked());

                Intent schedActivityIntent = new Intent(getActivity(), ActivityMain.class);
                schedActivityIntent.putExtra("activity_name", ActivityStart.class.getSimpleName());
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to this
                // login screen, and finish closes the current activity too.
                schedActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(schedActivityIntent);
                getActivity().finish();
            }
        } else if (getActivity() != null && !getActivity().isFinishing()) {
            // Shown for any request type other than 13 without inspecting resultData, which may be
            // null here.
            ToastUtil.showToast(getActivity(),
                    null,
                    getActivity().getString(R.string.dialog_password_has_been_reset), null);
        }
    }

    @Override
    public void onRequestError(Request request, Bundle error) {
        // Restores the form before the base class handles the error.
        setProgressVisible(false);

        super.onRequestError(request, error);
    }


    /**
     * Builds the request from the factory, attaches the user name and password-hash extras,
     * executes it with this fragment as listener, and records it in savedRequests.
     */
    private void login(String email, String passwordHash) {
        Request request = RequestFactory.createLoginRequest();
        request.put("no.dalletro.mobileticket.extras.userName", email);
        request.put("no.dalletro.mobileticket.extras.userPwd", passwordHash);

        requestManager.execute(request, this);
        savedRequests.add(request);
    }

    @Override
    public void onResetRequested(String sendPasswordTo) {
        resetPassword(sendPasswordTo);
    }

    private void resetPassword(String email) {
        // Opens a modal progress dialog, which onRequestResult dismisses when the result arrives.
        UiHelper.showProgressDialogWithText(getActivity(), this, 0, null,
                getActivity().getString(R.string.progress_reset_password), true);

        // Built directly as type 12 rather than through RequestFactory, and it carries only the
        // user name extra.
        Request request = new Request(12);
        request.put("no.dalletro.mobileticket.extras.userName", email);

        requestManager.execute(request, this);
        savedRequests.add(request);
    }
}
