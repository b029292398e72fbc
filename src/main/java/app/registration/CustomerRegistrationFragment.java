/*
 * Runs a customer registration form that reads five text fields and a terms checkbox, checks them
 * in a fixed order, and sends them through CustomerRegistrar while the host shows a progress
 * indicator. The registrar reports back through the RegistrationCallback methods. Both result
 * methods hide the progress indicator. Success shows a dialog whose OK button moves to the login
 * screen, and failure shows a dialog chosen by error code. When a field check fails, its dialog's
 * OK button focuses that field and asks for the soft keyboard. The host activity is cast to
 * HostActivityCallbacks and RefuelHost, so it must implement both.
 */
package app.registration;

import app.api.CustomerRegistrar;

import res.AnimRes;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import host.HostActivityCallbacks;
import host.RefuelHost;

import app.config.LoginFragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.helpers.DialogFactory;
import app.helpers.FieldValidator;

/**
 * Implements RegistrationCallback so the registrar can deliver results here, and isActive tells it
 * whether the fragment is still attached.
 */
public class CustomerRegistrationFragment extends Fragment implements RegistrationCallback {
    private EditText emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private EditText firstNameField;
    private EditText lastNameField;
    private CheckBox termsCheckBox;
    /**
     * Built in onCreate with this fragment as its callback, and rebuilt in submitRegistration if
     * it is ever null.
     */
    private CustomerRegistrar registrationRequest;
    /**
     * Activity captured once in onCreate. Most uses check it for null, and it is cast to the host
     * interfaces for toolbar and progress calls.
     */
    private FragmentActivity host;

    /**
     * Elapsed-realtime value of the last accepted submit tap. Starting at 0 lets the first tap
     * through once the device has been up for more than a second.
     */
    private long lastSubmitTime = 0;
    /**
     * Each dialog field keeps the last dialog built for that error so its OK handler can dismiss
     * it. Every failed check replaces the field with a new dialog.
     */
    private AlertDialog emailErrorDialog;
    private AlertDialog firstNameErrorDialog;
    private AlertDialog lastNameErrorDialog;
    private AlertDialog passwordErrorDialog;
    private AlertDialog confirmPasswordErrorDialog;
    private AlertDialog registrationSuccessDialog;
    private AlertDialog serverErrorDialog;
    private AlertDialog termsErrorDialog;

    /**
     * True between onPause and onResume. onRegistrationSuccessLoginClicked checks it so that no
     * fragment transaction starts while the fragment is paused.
     */
    private boolean isPaused = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registrationRequest = new CustomerRegistrar(this, getContext());
        host = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View registrationView = inflater.inflate(LayoutIds.fragment_customer_registration, container, false);

        // The cast throws ClassCastException if the activity does not implement
        // HostActivityCallbacks.
        if (host != null) {
            ((HostActivityCallbacks) host).configureToolbar(false, false);
        }

        emailField = registrationView.findViewById(ViewIds.email_input);
        passwordField = registrationView.findViewById(ViewIds.password_input);
        confirmPasswordField = registrationView.findViewById(ViewIds.confirm_password_input);
        firstNameField = registrationView.findViewById(ViewIds.first_name_input);
        lastNameField = registrationView.findViewById(ViewIds.last_name_input);
        Button submitButton = registrationView.findViewById(ViewIds.submit_button);

        if (submitButton != null) {
            submitButton.setOnClickListener((View.OnClickListener) view -> onSubmitClicked(view));
        }

        View serviceCardLink = registrationView.findViewById(ViewIds.service_card_link);
        serviceCardLink.setOnClickListener((View.OnClickListener) view -> onServiceCardLinkClicked(view));

        termsCheckBox = registrationView.findViewById(ViewIds.terms_checkbox);

        return registrationView;
    }

    private void onSubmitClicked(View view) {
        // Ignore repeated taps within one second
        if (SystemClock.elapsedRealtime() - lastSubmitTime < 1000) {
            return;
        }
        // Recorded before validation, so a tap that fails a field check also starts the one-second
        // window.
        lastSubmitTime = SystemClock.elapsedRealtime();

        String email = emailField.getText().toString();
        String firstName = firstNameField.getText().toString();
        String lastName = lastNameField.getText().toString();
        String password = passwordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();

        submitRegistration(email, firstName, lastName, password, confirmPassword);
    }

    private void onServiceCardLinkClicked(View view) {
        // The target address comes from a string resource. The catch turns a failure to start the
        // viewer, for example when no app handles the URI, into a toast instead of a crash.
        Intent openWebsiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(StringIds.service_card_url)));
        try {
            startActivity(openWebsiteIntent);
        } catch (Exception e) {
            Toast.makeText(host, "Cannot open URL", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean isActive() {
        // isAdded is true only while the fragment is attached to an activity.
        return isAdded();
    }

    @Override
    public void onRegistrationSucceeded(String message) {
        // Progress is hidden even when the fragment is detached, so the indicator started by
        // submitRegistration never stays up.
        if (host != null) {
            ((RefuelHost) host).hideProgress();
        }

        // The dialog is only built while attached, because getResources needs an attached context
        // and throws IllegalStateException otherwise.
        if (host != null && isAdded()) {
            String title = getResources().getString(StringIds.registration_success_title);
            String body = getResources().getString(StringIds.registration_success_message);
            String ok = getResources().getString(StringIds.ok);
            // Only the first button gets a label and a handler. The second label and handler are
            // passed as null.
            registrationSuccessDialog =
                    DialogFactory.createDialogWithTwoButtons(
                            host,
                            title,
                            body,
                            ok,
                            (View.OnClickListener) view -> onRegistrationSuccessLoginClicked(view),
                            null,
                            null);
            registrationSuccessDialog.show();
        }
    }

    @Override
    public void onRegistrationFailed(String errorCode) {
        if (host != null) {
            ((RefuelHost) host).hideProgress();
        }

        if (host != null && isAdded()) {
            String defaultTitle = getResources().getString(StringIds.registration_error_title);
            String defaultBody = getResources().getString(StringIds.registration_error_message);
            // Codes not matched below keep the generic title and message, so an unknown code such
            // as "TIMEOUT" still gets a dialog.
            String title = defaultTitle;
            String body = defaultBody;
            switch (errorCode) {
                case "EMAIL_IN_USE":
                    title = getResources().getString(StringIds.email_in_use_title);
                    body = getResources().getString(StringIds.email_in_use_message);
                    break;
                case "WRONG_CONFIRM_PASSWORD":
                    title = getResources().getString(StringIds.password_mismatch_title);
                    body = getResources().getString(StringIds.password_mismatch_message);
                    break;
                // This server code reuses the same invalid-password text as the local password
                // check.
                case "INVALID_MODEL":
                    title = getResources().getString(StringIds.invalid_password_title);
                    body = getResources().getString(StringIds.invalid_password_message);
                    break;
                // Keeps the generic title, and only the message differs from the default.
                case "MANDATOR_NOT_FOUND":
                    title = getResources().getString(StringIds.registration_error_title);
                    body = getResources().getString(StringIds.mandator_not_found_message);
                    break;
            }

            String ok = getResources().getString(StringIds.ok);
            serverErrorDialog =
                    DialogFactory.createDialogWithTwoButtons(
                            host,
                            title,
                            body,
                            ok,
                            (View.OnClickListener) view -> onServerErrorOkClicked(view),
                            null,
                            null);

            if (!serverErrorDialog.isShowing()) {
                serverErrorDialog.show();
            }
        }
    }

    private void onServerErrorOkClicked(View view) {
        serverErrorDialog.dismiss();
    }

    /**
     * The dialog is dismissed first so that it does not stay over the login screen. Navigation is
     * skipped while paused or when detached from the host.
     */
    private void onRegistrationSuccessLoginClicked(View view) {
        registrationSuccessDialog.dismiss();
        if (!isPaused && host != null) {
            LoginFragment loginFragment = new LoginFragment();
            // Static flag on LoginFragment, cleared before the login screen appears.
            LoginFragment.autoLoginEnabled = false;
            // With flags 0, popBackStackImmediate pops the entries above the newest
            // "LOGIN_FRAGMENT" entry and returns true. A new LoginFragment is pushed only when no
            // such entry exists, which avoids stacking duplicate login screens.
            if (!host.getSupportFragmentManager().popBackStackImmediate("LOGIN_FRAGMENT", 0)) {
                host.getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit, AnimRes.fragment_pop_enter, AnimRes.fragment_pop_exit)
                        .replace(ViewIds.fragment_container, loginFragment, "LOGIN_FRAGMENT")
                        .addToBackStack("LOGIN_FRAGMENT")
                        .commit();
            }
        }
    }

    private void onEmailErrorOkClicked(View view) {
        emailErrorDialog.dismiss();
        // The focus request is posted with a 100 ms delay so that it runs after the dismissed
        // dialog has gone, not inside the dialog's click handling.
        emailField.postDelayed(() -> focusEmailField(), 100);
    }

    private void onFirstNameErrorOkClicked(View view) {
        firstNameErrorDialog.dismiss();
        firstNameField.postDelayed(() -> focusFirstNameField(), 100);
    }

    private void onLastNameErrorOkClicked(View view) {
        lastNameErrorDialog.dismiss();
        lastNameField.postDelayed(() -> focusLastNameField(), 100);
    }

    private void onPasswordErrorOkClicked(View view) {
        passwordErrorDialog.dismiss();
        passwordField.postDelayed(() -> focusPasswordField(), 100);
    }

    private void onConfirmPasswordErrorOkClicked(View view) {
        confirmPasswordErrorDialog.dismiss();
        confirmPasswordField.postDelayed(() -> focusConfirmPasswordField(), 100);
    }

    /**
     * The terms error has no text field, so this handler only dismisses the dialog.
     */
    private void onTermsErrorOkClicked(View view) {
        termsErrorDialog.dismiss();
    }

    private void submitRegistration(
            String email, String firstName, String lastName, String password, String confirmPassword
    ) {
        // The && operator stops at the first failing check, and the order is first name, last
        // name, email, password, confirmation, terms. Example: an empty first name plus a bad
        // email shows only the first-name dialog.
        if (validateFirstName(firstName)
                && validateLastName(lastName)
                && validateEmail(email)
                && validatePassword(password)
                && validatePasswordConfirmation(password, confirmPassword)
                && validateTermsAccepted()
        ) {
            if (registrationRequest == null) {
                registrationRequest = new CustomerRegistrar(this, getContext());
            }
            // The request is started before the progress indicator is shown, and
            // onRegistrationSucceeded or onRegistrationFailed hides it again.
            registrationRequest.registerByEmail(email, firstName, lastName, password, confirmPassword);

            if (this.host != null) {
                ((RefuelHost) this.host).showProgress();
            }
        }
    }

    private boolean validateEmail(String email) {
        // With no host, no dialog is built, but the method still returns whether the email is
        // valid. That result is computed again at the return.
        if (!FieldValidator.isValidEmail(email) && host != null) {
            String title = getResources().getString(StringIds.invalid_email_title);
            String body = getResources().getString(StringIds.invalid_email_message);
            String ok = getResources().getString(StringIds.ok);
            emailErrorDialog =
                    DialogFactory.createDialogWithTwoButtons(
                            host,
                            title,
                            body,
                            ok,
                            (View.OnClickListener) view -> onEmailErrorOkClicked(view),
                            null,
                            null);

            if (!emailErrorDialog.isShowing()) {
                emailErrorDialog.show();
            }
        }
        return FieldValidator.isValidEmail(email);
    }

    private boolean validateFirstName(String value) {
        // TextUtils.isEmpty is true for null or "", so a name of only spaces passes this check.
        if (TextUtils.isEmpty(value) && host != null) {
            String title = getResources().getString(StringIds.missing_first_name_title);
            String body = getResources().getString(StringIds.missing_first_name_message);
            String ok = getResources().getString(StringIds.ok);
            firstNameErrorDialog =
                    DialogFactory.createDialogWithTwoButtons(
                            host,
                            title,
                            body,
                            ok,
                            (View.OnClickListener) view -> onFirstNameErrorOkClicked(view),
                            null,
                            null);

            if (!firstNameErrorDialog.isShowing()) {
                firstNameErrorDialog.show();
            }
        }
        return !TextUtils.isEmpty(value);
    }

    private boolean validateLastName(String value) {
        if (TextUtils.isEmpty(value) && host != null) {
            String title = getResources().getString(StringIds.missing_last_name_title);
            String body = getResources().getString(StringIds.missing_last_name_message);
            String ok = getResources().getString(StringIds.ok);
            lastNameErrorDialog =
                    DialogFactory.createDialogWithTwoButtons(
                            host,
                            title,
                            body,
                            ok,
                            (View.OnClickListener) view -> onLastNameErrorOkClicked(view),
                            null,
                            null);

            if (!lastNameErrorDialog.isShowing()) {
                lastNameErrorDialog.show();
            }
        }
        return !TextUtils.isEmpty(value);
    }

    private boolean validatePassword(String password) {
        // Validity comes from FieldValidator.isValidPassword. The password is checked on its own
        // here, and the match with the confirmation is checked separately afterwards.
        if (!FieldValidator.isValidPassword(password) && host != null) {
            String title = getResources().getString(StringIds.invalid_password_title);
            String body = getResources().getString(StringIds.invalid_password_message);
            String ok = getResources().getString(StringIds.ok);
            passwordErrorDialog =
                    DialogFactory.createDialogWithTwoButtons(
                            host,
                            title,
                            body,
                            ok,
                            (View.OnClickListener) view -> onPasswordErrorOkClicked(view),
                            null,
                            null);

            if (!passwordErrorDialog.isShowing()) {
                passwordErrorDialog.show();
            }
        }
        return FieldValidator.isValidPassword(password);
    }

    private boolean validatePasswordConfirmation(String firstPassword, String secondPassword) {
        // TextUtils.equals is null-safe and compares contents. Because validatePassword runs
        // first, two equal but invalid passwords never reach this check.
        if (!TextUtils.equals(firstPassword, secondPassword) && host != null) {
            String title = getResources().getString(StringIds.password_mismatch_title);
            String body = getResources().getString(StringIds.password_mismatch_message);
            String ok = getResources().getString(StringIds.ok);
            confirmPasswordErrorDialog =
                    DialogFactory.createDialogWithTwoButtons(
                            host,
                            title,
                            body,
                            ok,
                            (View.OnClickListener) view -> onConfirmPasswordErrorOkClicked(view),
                            null,
                            null);

            if (!confirmPasswordErrorDialog.isShowing()) {
                confirmPasswordErrorDialog.show();
            }
        }
        return TextUtils.equals(firstPassword, secondPassword);
    }

    private boolean validateTermsAccepted() {
        // Runs last, so the terms dialog appears only after every text field has passed its check.
        if (!termsCheckBox.isChecked()) {
            String title = getResources().getString(StringIds.terms_not_accepted_title);
            String body = getResources().getString(StringIds.terms_not_accepted_message);
            String ok = getResources().getString(StringIds.ok);
            termsErrorDialog =
                    DialogFactory.createDialogWithTwoButtons(
                            host,
                            title,
                            body,
                            ok,
                            (View.OnClickListener) view -> onTermsErrorOkClicked(view),
                            null,
                            null);

            if (!termsErrorDialog.isShowing()) {
                termsErrorDialog.show();
            }
        }
        return termsCheckBox.isChecked();
    }

    /**
     * Moves focus to the field and asks the input method to show the keyboard. SHOW_IMPLICIT marks
     * the request as not made explicitly by the user.
     */
    private void focusEmailField() {
        this.emailField.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(this.emailField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void focusFirstNameField() {
        this.firstNameField.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(this.firstNameField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void focusLastNameField() {
        this.lastNameField.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(this.lastNameField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void focusPasswordField() {
        this.passwordField.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(this.passwordField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void focusConfirmPasswordField() {
        this.confirmPasswordField.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(this.confirmPasswordField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The toolbar views belong to the activity layout, so they are looked up on the host and
        // not in this fragment's view.
        if (this.host != null) {
            TextView titleLabel = this.host.findViewById(ViewIds.toolbar_title);
            ImageButton backButton = this.host.findViewById(ViewIds.toolbar_back_button);

            if (titleLabel != null) {
                titleLabel.setText(StringIds.registration_title);
            }

            // Only a back button with visibility GONE is made visible. An INVISIBLE button is left
            // as it is.
            if (backButton != null && backButton.getVisibility() == View.GONE) {
                backButton.setVisibility(View.VISIBLE);
            }
        }

        isPaused = false;

    }

    @Override
    public void onPause() {
        super.onPause();
        // Set after super.onPause, and cleared again at the end of onResume.
        isPaused = true;
    }
}
