package app.passwordreset;

import com.zenvoto.mobile_terminal.R;
import app.api.AccountRecovery;
import app.helpers.DialogFactory;
import app.password.ChangePasswordFragment;

import host.HostActivityCallbacks;
import host.FragmentNavigator;
import host.RefuelHost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

/**
 * Fragment to allow users to request the reset of their password through an email
 */
public class ForgotPasswordFragment extends Fragment implements ResetRequestListener, CodeVerifiedListener {

    /**
     * Dialog fragment displayed to enter the confirmation code
     */
    private ConfirmationCodeFragment confirmationDialog;
    /**
     * Account Recovery Presenter to reset a user's password
     */
    private AccountRecovery presenter;
    /**
     * EditText to enter the email field
     */
    private EditText emailInput;
    /**
     * ImageView used to display a Help Icon
     */
    private AppCompatImageView helpIcon;
    /**
     * Boolean to determine if the help icon button and text watcher is enabled
     */
    private boolean helpEnabled;
    /**
     * Activity hosting this fragment
     */
    private Activity activity;
    /**
     * Flag used to determine if this fragment is paused
     */
    private boolean paused = false;
    /**
     * Alert Dialog to display help information
     */
    private AlertDialog infoDialog;
    /**
     * Alert Dialog to display the error resulting from an attempt to send a reset email
     */
    private AlertDialog errorDialog;

    /**
     * Initialize buttons of fragment
     * @param inflater inflater that applies a Layout to its corresponding views
     * @param container the container to inflate the layout into
     * @param savedInstanceState the bundle containing the Fragment's saved state
     * @return the final View to be displayed by the Fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false; the fragment manager adds it to the
        // container.
        final View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        if (activity != null) {
            ((HostActivityCallbacks)activity).configureToolbar(false, false);
        }
        emailInput = view.findViewById(R.id.email_input);
        final Button submitButton = view.findViewById(R.id.send_email_button);
        //If the submit button was found inflated correctly, set an onClick listener that sends
        //an email in order to create a request for the user's account
        if (submitButton != null) {
            // Taps are routed to onSubmitClicked, and empty input never starts a request.
            submitButton.setOnClickListener(this::onSubmitClicked);
        }
        helpIcon = view.findViewById(R.id.help_icon);
        //If the Help Icon was found inflated correctly, display the help icon, else hide it
        if (helpIcon != null) {
            //Unless the help type is "none", enable the help icon
            if (!getString(R.string.customer_help_type).equals("none")) {
                helpEnabled = true;
                helpIcon.setImageResource(R.mipmap.ic_help);
                helpIcon.setOnClickListener(this::onHelpClicked);
                // The watcher is attached only when help is enabled, since it swaps the same icon
                // between help and clear.
                addTextWatcher();
            } else {
                helpIcon.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Called to create an onTextChanged watcher for the email EditText box
     */
    private void addTextWatcher() {
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //If the text was cleared display the help icon, else display the clear icon
                if (s.length() == 0) {
                    helpIcon.setImageResource(R.mipmap.ic_help);
                    helpEnabled = true;
                } else {
                    helpIcon.setImageResource(R.drawable.ic_clear);
                    helpEnabled = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Called to display a help dialog if the help icon was clicked else clear the email EditText
     * Field
     * @param view view element that was clicked
     */
    private void onHelpClicked(View view) {
        //Display the appropriate action based on if Help is enabled
        if (helpEnabled) {
            //If the help type is set to be a dialog then show the dialog
            if (activity != null) {
                // Other help types enable the icon, but tapping it does nothing here.
                if (getString(R.string.customer_help_type).equals("dialog")) {
                    infoDialog = DialogFactory.createIconDialog(activity,
                            getResources().getString(R.string.forgot_dialog_title),
                            getResources().getString(R.string.forgot_dialog_message),
                            R.drawable.ic_info,
                            getResources().getString(R.string.ok), this::onInfoDismissed, null, null);
                    infoDialog.show();
                }
            }
        } else {
            // When help is off, the icon is showing as a clear button, so the tap empties the
            // email field.
            emailInput.setText("");
        }
    }

    /**
     * Focus on the email EditText field and display the keyboard
     */
    private void focusEmailInput() {
        emailInput.requestFocus();
        if (activity != null) {
            final InputMethodManager imgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imgr != null) {
                imgr.showSoftInput(emailInput, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Method called when the error dialog is dismissed
     * @param view view element that was clicked
     */
    private void onErrorDismissed(View view) {
        // Only set from onRequestFailed, where it is built before this dismiss callback can fire.
        errorDialog.dismiss();
    }

    /**
     * Method called when info dialog is dismissed
     * @param view view element that was clicked
     */
    private void onInfoDismissed(View view) {
        infoDialog.dismiss();
    }

    /**
     * Called when an email reset code request was submitted successfully
     * @param response request response
     */
    @Override
    public void onCodeSent(String response) {
        //Remove the progress overlay and display a new fragment that allows the user to enter
        //the received code
        if (activity != null) {
            ((RefuelHost)activity).hideProgress();
        }
        // getTextSize is the font size, not the text length, so this check passes even when the
        // field is empty.
        if (!paused && isAdded() && emailInput != null && emailInput.getTextSize() > 0) {
            // The email text is passed as the username, so resend and verify in the dialog use the
            // same address.
            confirmationDialog = ConfirmationCodeFragment.newInstance(emailInput.getText().toString());
            if (getFragmentManager() != null) {
                // The tag must match the one used to find this dialog; the fragment itself is
                // looked up under "FORGOT_PASSWORD_FRAGMENT".
                confirmationDialog.show(getFragmentManager(), "CONFIRMATION_CODE_DIALOG");
            }
        }
    }

    /**
     * Method called to create the reset password presenter to be used
     * @param savedInstanceState Fragment's previously saved state, if present
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter and activity are captured here in onCreate, so they are set before onCreateView
        // reads activity.
        presenter = new AccountRecovery(this, getContext());
        activity = getActivity();
    }

    /**
     * Method called to notify the activity that the user entered a valid code
     * @param response request response
     */
    @Override
    public void onCodeVerified(String response) {
        //Remove the progress bar and display the change password page so that the user can
        //set his / her new password
        if (activity != null) {
            ((RefuelHost)activity).hideProgress();
        }
        // The code dialog is dismissed only while it is attached, so a dialog already torn down is
        // not touched again.
        if (confirmationDialog != null && confirmationDialog.isAdded()) {
            confirmationDialog.dismiss();
        }
        // While paused, no navigation happens and the user stays on this screen after a verified
        // code.
        if (!paused) {
            Fragment fragment = new ChangePasswordFragment();
            Bundle args = new Bundle();
            // Reset mode: the new password screen does not ask for the old one, and the email acts
            // as the username.
            args.putBoolean("OLD_PASSWORD_NEEDED", false);
            args.putString("USERNAME", emailInput.getText().toString());
            fragment.setArguments(args);
            ((FragmentNavigator)activity).showFragment(fragment, "CHANGE_PASSWORD_FRAGMENT");
        }
    }

    /**
     * Called when a request is unsuccessful and displays an error message according to the error flag
     * that it received
     * @param error type of error causing the request to fail
     */
    @Override
    public void onRequestFailed(String error) {
        //Remove the progress overlay and display a dialog notifying the user of what happened
        if (activity != null) {
            ((RefuelHost)activity).hideProgress();
        }
        // The dialog is built only while attached, because the getResources lookups need a host.
        if (activity != null && isAdded()) {
            String title;
            String message;
            //Determine which type of error should be displayed
            switch (error) {
                case "EMAIL_NOT_SENT":
                    title = getResources().getString(R.string.request_failed_title);
                    message = getResources().getString(R.string.request_failed_message);
                    break;
                case "NO_USERNAME":
                    title = getResources().getString(R.string.no_username_error_title);
                    message = getResources().getString(R.string.no_username_error_message);
                    break;
                default:
                    title = getResources().getString(R.string.forgot_password_error_title);
                    message = getResources().getString(R.string.forgot_password_error_message);
            }

            //Display a dialog to the user based on the error passed
            if (activity != null) {
                this.errorDialog = DialogFactory.createDialogWithTwoButtons(activity,
                        title,
                        message,
                        activity.getResources().getString(R.string.ok), this::onErrorDismissed, null, null);
                errorDialog.show();
            }
        }
    }

    /**
     * Method that allows the customer to enter and submit his/her email
     * @param view view element that was clicked
     */
    private void onSubmitClicked(View view) {
        //Read the entered email and request a reset for it
        String email = emailInput.getText().toString();
        requestReset(email);
    }

    /**
     * Send a reset password request to the given email
     * @param email email to send the request to
     */
    private void requestReset(String email) {
        //If the length of the email is non zero then continue
        if (email.length() > 0) {
            //Begin the progress overlay
            if (activity != null) {
                ((RefuelHost) activity).showProgress();
            }
            //If the presenter has not been initialized, create an instance and make api call
            if (presenter == null) {
                presenter = new AccountRecovery(this, getContext());
            }
            // The result comes back through onCodeSent or onRequestFailed, and each of them hides
            // the overlay.
            presenter.sendForgotPasswordEmail(email);
        }
    }

    /**
     * Method called to release the presenter
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter = null;
    }

    /**
     * Method that returns if the current fragment is attached
     * @return boolean indicating if fragment is attached
     */
    @Override
    public boolean isAttached() {
        return isAdded();
    }

    /**
     * Updates the host's toolbar and clears the paused flag
     */
    @Override
    public void onStart() {
        super.onStart();
        if (activity != null) {
            ((HostActivityCallbacks)activity).setToolbarVisibility(View.VISIBLE);
            ((HostActivityCallbacks)activity).setToolbarTitle(getString(R.string.forgot_password));
        }
        // onPause and onStop set the flag, and both onStart and onResume clear it; results that arrive while paused
        // skip opening the dialog or changing the screen.
        paused = false;
    }

    /**
     * Sets the paused flag
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * Sets the paused flag
     */
    @Override
    public void onStop() {
        super.onStop();
        paused = true;
    }

    /**
     * Clears the paused flag and focuses the email input after a short delay
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // The delay lets the view settle before focusing; emailInput must already exist, so
        // onCreateView has to run first.
        emailInput.postDelayed(this::focusEmailInput, 100);
    }
}
