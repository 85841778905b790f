/*
 * Collects an email address, requires the terms checkbox to be ticked, and sends a registration
 * request. While the email field is empty, the text-watcher methods keep the register button
 * disabled. A register click checks connectivity, then submitRegistration validates the input and
 * calls register, which dispatches through the inherited requestManager. onRequestResult restores
 * the form, shows a toast and, on success, asks the hosting activity to go to page 2. The host
 * must implement RegisterCallback, which onAttach enforces.
 */
package no.dalletro.mobileticket.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.dalletro.mobileticket.flybuss.tide.R;

import app.base.BaseRequestFragment;
import app.ticket.request.RequestFactory;
import app.data.mapping.NetworkUtil;
import app.data.mapping.StringUtils;
import app.data.mapping.ToastUtil;
import com.foxykeep.datadroid.requestmanager.Request;

public class RegisterFragment extends BaseRequestFragment implements TextWatcher, View.OnClickListener {
    private static final String TAG = RegisterFragment.class.getSimpleName();
    private EditText usernameInput;
    private Button registerButton;
    private Button eulaButton;
    private CheckBox termsCheckBox;
    /**
     * Set in onAttach to the hosting activity, and used only after a successful registration.
     */
    private RegisterCallback callback;
    private LinearLayout statusLayout;
    private TextView statusMessage;
    private LinearLayout registerForm;

    public RegisterFragment() {
        super();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }


    /**
     * Exactly one of the status layout and the form is visible, so the register button is hidden
     * while a request is pending.
     */
    private void setProgressVisible(boolean progressVisible) {
        statusLayout.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
        registerForm.setVisibility(progressVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Skips silently when no activity is attached. Otherwise it opens the terms page in
     * ActivityWebView through the targetUrl extra.
     */
    private void openTerms() {
        if (getActivity() == null)
            return;

        Intent webVw = new Intent(getActivity(), ActivityWebView.class);
        webVw.putExtra("targetUrl", "https://www.operator.example/aktuelt/177-kjopsvilkar");
        startActivity(webVw);
    }

    /**
     * Registers this fragment as the username field's TextWatcher. It also appends an upper-cased
     * city name to the header's layout text, so a header "X" becomes "X BERGEN".
     */
    public void bindViews(View rootView) {

        // Setup status UI
        statusLayout = rootView.findViewById(R.id.layout_register_status);
        statusMessage = rootView.findViewById(R.id.textView_register_status_message);

        registerForm =  rootView.findViewById(R.id.register_form);

        usernameInput =  rootView.findViewById(R.id.editText_username);
        usernameInput.addTextChangedListener(this);
        termsCheckBox =  rootView.findViewById(R.id.checkBox_terms);

        TextView productCategoryHeaderTextView =  rootView.findViewById(R.id.textView_ProductCategory_Header);
        String headerCityText = productCategoryHeaderTextView.getText() + " " + "Bergen".toUpperCase();
        productCategoryHeaderTextView.setText(headerCityText);

        registerButton =  rootView.findViewById(R.id.button_register);
        eulaButton =  rootView.findViewById(R.id.button_see_eula);
    }

    /**
     * Runs after each edit. Until the first edit, the button keeps whatever state the layout gives
     * it, and whitespace alone counts as non-empty.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // Enable register button only if all information's been entered
        registerButton.setEnabled(!TextUtils.isEmpty(usernameInput.getText().toString()));
    }

    /**
     * Checks the terms box first and the email second, so when both fail the focus ends on the
     * email field, because its check runs later and overwrites focusView.
     */
    public void submitRegistration() {
        // Reset errors.
        boolean cancel = false;
        View focusView = null;

        // Clears any error left by an earlier attempt before validating again.
        usernameInput.setError(null);
        String emailAddress = usernameInput.getText().toString().toLowerCase();

        // Check to see if the user has accepted the terms and conditions
        if (!termsCheckBox.isChecked()) {
            cancel = true;
            focusView = termsCheckBox;
            ToastUtil.showToast(getActivity(), getString(R.string.terms_not_accepted_error_title), getString(R.string.terms_not_accepted_error_msg), null);
        }

        if (TextUtils.isEmpty(emailAddress)) {
            // Check for a valid email address.
            usernameInput.setError(getString(R.string.empty_emailaddress_error_msg));
            focusView = usernameInput;
            cancel = true;
        } else if (!StringUtils.isValidEmail(emailAddress)) {
            usernameInput.setError(getString(R.string.invalid_emailaddress_error_msg));
            focusView = usernameInput;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt registration and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner and send the registration request.
            statusMessage.setText(R.string.register_progress_register);
            setProgressVisible(true);

            // The email is lower-cased before it is sent.
            register("", usernameInput.getText().toString().toLowerCase());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        registerButton.setOnClickListener(this);
        eulaButton.setOnClickListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement RegisterCallback fails here at attach time with a
            // descriptive ClassCastException, instead of failing later at goToPage.
            callback = (RegisterCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent activity must implement " + TAG + " fragment's callbacks.");
        }
    }

    @Override
    public void onClick(View clickedView) {
        switch (clickedView.getId()) {
            case R.id.button_register: {
                // Only the register button needs connectivity; the terms page opens regardless.
                if (getActivity() != null && NetworkUtil.isNetworkAvailable(getActivity())) {
                    submitRegistration();
                } else {
                    ToastUtil.showToast(getActivity(), getString(R.string.header_title_error), getString(R.string.connection_failed), null);
                }
            }
            break;
            case R.id.button_see_eula:
                openTerms();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register, container, false);
        bindViews(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestResult(final Request request, final Bundle resultData) {
        // Make sure the activity exists and has not been killed
        if (getActivity() == null || getActivity().isFinishing() || isDetached())
            return;

        if (resultData == null)
            return;

        // Uses the same failure rule as the login screen: both the code and data extras present,
        // or the user data extra missing.
        boolean errorDataReturned = resultData.get("no.dalletro.mobileticket.extras.code") != null
                && resultData.get("no.dalletro.mobileticket.extras.data") != null;

        boolean userAddEditResultsExists = resultData.get("no.dalletro.mobileticket.extras.userAddEditData") != null;

        if (errorDataReturned || !userAddEditResultsExists) {
            setProgressVisible(false);

            // Get error message.
            int serviceResultCode = resultData.getInt("no.dalletro.mobileticket.extras.code", 0);
            String errorMessage = serviceResultCode == 409 ? getString(R.string.registration_existing_user) : "";

            ToastUtil.showToast(getActivity(),
                    getString(R.string.register_error_message_title),
                    getString(R.string.register_error_message_msg) + errorMessage, null);
        } else {
            // The form is restored before switching pages, so returning to this page does not show
            // a stale spinner.
            setProgressVisible(false);

            // Asks the hosting activity to switch to page 2.
            callback.goToPage(2);
            ToastUtil.showToast(getActivity(),
                    getString(R.string.registration_succesfull_title),
                    getString(R.string.registration_succesfull_msg), null);
        }
    }

    /**
     * Sends the registration request.
     *
     * @param email Email string
     */
    private void register(String fullname, String email) {
        // Builds the request from the factory with the name and email extras, executes it with
        // this fragment as listener, and records it in savedRequests.
        Request request = RequestFactory.createRegisterRequest();
        request.put("no.dalletro.mobileticket.extras.userName", fullname);
        request.put("no.dalletro.mobileticket.extras.userEmail", email);

        requestManager.execute(request, this);
        savedRequests.add(request);
    }

    @Override
    public void onRequestError(Request request, Bundle error) {
        // Restores the form before the base class handles the error.
        setProgressVisible(false);

        super.onRequestError(request, error);
    }

    public interface RegisterCallback {
        public void goToPage(int page);
    }
}
