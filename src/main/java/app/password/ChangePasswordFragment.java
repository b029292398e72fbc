package app.password;

import app.api.PasswordApi;

import app.config.LoginFragment;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import host.FragmentNavigator;
import host.HostActivityCallbacks;
import host.RefuelHost;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.n_2;

import app.helpers.DialogFactory;
import app.helpers.FieldValidator;
import app.helpers.PrefsUtils;

/**
 * Handles both a plain reset for a named user and an edit that requires the old password, chosen
 * by the OLD_PASSWORD_NEEDED argument.
 */
public class ChangePasswordFragment extends n_2 implements PasswordChangeView {
    private PasswordApi authManager;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private EditText oldPasswordField;
    private String username;
    /**
     * Defaults to true, so missing arguments mean the old password is asked for.
     */
    private boolean oldPasswordNeeded = true;
    /**
     * Set in r2 and cleared in q2; the success dialog skips navigation while it is true.
     */
    private boolean resumed;
    private Activity hostActivity;
    private AlertDialog confirmDialog;
    private AlertDialog errorDialog;
    private AlertDialog emptyFieldDialog;
    private AlertDialog mismatchDialog;

    private void changePassword(String newPassword, String confirmPassword) {
        // Short-circuits, so a mismatch dialog is never shown on top of an empty-field dialog.
        if (!validateNotEmpty(newPassword, false) || !validatePasswordsMatch(newPassword, confirmPassword)) {
            return;
        }
        // Created lazily because a2 nulls it, so the next submit needs a fresh instance.
        if (authManager == null) {
            authManager = new PasswordApi(this, T0());
        }
        // Uses the username from the arguments, which is an empty string if the argument was
        // absent.
        authManager.changeForgotPassword(username, newPassword, confirmPassword);
        if (hostActivity != null) {
            ((RefuelHost) hostActivity).showProgress();
        }
    }

    private void changePasswordWithOld(String oldPassword, String newPassword, String confirmPassword) {
        if (!validateNotEmpty(newPassword, false) || !validatePasswordsMatch(newPassword, confirmPassword)) {
            return;
        }
        if (authManager == null) {
            authManager = new PasswordApi(this, T0());
        }
        // The old password is sent without an emptiness check; only the new password is checked
        // here.
        authManager.editPasswordWithoutEmail(oldPassword, newPassword, confirmPassword);
        if (hostActivity != null) {
            ((RefuelHost) hostActivity).showProgress();
        }
    }

    private boolean validateNotEmpty(String value, boolean isOldField) {
        // The dialog needs the host activity, but the return value does not, so a detached
        // fragment still rejects empty input without showing anything.
        if (!FieldValidator.isValid(value) && hostActivity != null) {
            emptyFieldDialog = DialogFactory.createDialogWithTwoButtons(hostActivity, p1().getString(StringIds.invalidModelTitle), p1().getString(StringIds.invalidModelMessage), p1().getString(StringIds.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emptyFieldDialog.dismiss();
                    // Refocuses the old-password field only when the caller says that field was
                    // the one checked; every current caller passes false.
                    final EditText field = isOldField ? oldPasswordField : newPasswordField;
                    // The 100 ms delay lets the dismissed dialog release focus before the field
                    // asks for it and opens the keyboard.
                    field.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            field.requestFocus();
                            InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService("input_method");
                            if (imm != null) {
                                imm.showSoftInput(field, 1);
                            }
                        }
                    }, 100L);
                }
            }, null, null);
            emptyFieldDialog.show();
        }
        return FieldValidator.isValid(value);
    }

    private boolean validatePasswordsMatch(String password, String confirmPassword) {
        // TextUtils.equals treats two nulls as equal, and a null never equals a non-null string.
        if (!TextUtils.equals(password, confirmPassword) && hostActivity != null) {
            mismatchDialog = DialogFactory.createDialogWithTwoButtons(hostActivity, p1().getString(StringIds.passwordMismatchTitle), p1().getString(StringIds.passwordMismatchMessage), p1().getString(StringIds.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mismatchDialog.dismiss();
                    confirmPasswordField.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            confirmPasswordField.requestFocus();
                            InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService("input_method");
                            if (imm != null) {
                                imm.showSoftInput(confirmPasswordField, 1);
                            }
                        }
                    }, 100L);
                }
            }, null, null);
            mismatchDialog.show();
        }
        return TextUtils.equals(password, confirmPassword);
    }

    @Override
    public void T1(Bundle bundle) {
        super.T1(bundle);
        hostActivity = N0();
        // Without arguments the defaults stay in place: old password required and a null username.
        Bundle arguments = R0();
        if (arguments != null) {
            oldPasswordNeeded = arguments.getBoolean("OLD_PASSWORD_NEEDED", true);
            username = arguments.getString("USERNAME", "");
        }
    }

    @Override
    public View X1(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutIds.fragmentChangePassword, group, false);
        oldPasswordField = (EditText) root.findViewById(ViewIds.oldPasswordInput);
        newPasswordField = (EditText) root.findViewById(ViewIds.newPasswordInput);
        confirmPasswordField = (EditText) root.findViewById(ViewIds.confirmPasswordInput);
        TextView oldPasswordTitle = (TextView) root.findViewById(ViewIds.infoText);
        // In reset mode the old field is hidden with INVISIBLE (4), so it still takes space, and
        // the new field gets a 40 px top margin.
        if (!oldPasswordNeeded && oldPasswordField != null && newPasswordField != null) {
            oldPasswordField.setVisibility(4);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) newPasswordField.getLayoutParams();
            params.topMargin = 40;
        }
        else if (oldPasswordTitle != null) {
            oldPasswordTitle.setVisibility(4);
        }
        Button submitButton = (Button) root.findViewById(ViewIds.submitButton);
        if (submitButton != null) {
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Chooses the flow from the mode flag and reads all fields on every click.
                    if (!oldPasswordNeeded) {
                        changePassword(newPasswordField.getText().toString(), confirmPasswordField.getText().toString());
                    }
                    else {
                        changePasswordWithOld(oldPasswordField.getText().toString(), newPasswordField.getText().toString(), confirmPasswordField.getText().toString());
                    }
                }
            });
        }
        return root;
    }

    @Override
    public void a2() {
        super.a2();
        // Dropping the API object here forces a new one on the next submit.
        authManager = null;
    }

    @Override
    public void showPasswordChanged(String status) {
        // Progress is hidden even when no dialog can be shown, so the spinner never outlives the
        // request.
        if (hostActivity != null) {
            ((RefuelHost) hostActivity).hideProgress();
        }
        // D1 guards against showing a dialog after the fragment is gone.
        if (hostActivity != null && D1()) {
            confirmDialog = DialogFactory.createDialogWithTwoButtons(hostActivity, p1().getString(StringIds.passwordChangedTitle), p1().getString(StringIds.passwordChangedMessage), p1().getString(StringIds.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                    // While the fragment is in the r2 state the dialog only closes and leaves
                    // everything as it is.
                    if (resumed) {
                        return;
                    }
                    if (!oldPasswordNeeded) {
                        LoginFragment loginFragment = new LoginFragment();
                        // Set before navigation so the login screen does not sign in again with
                        // stale credentials.
                        LoginFragment.autoLoginEnabled = false;
                        ((FragmentNavigator) hostActivity).showFragment(loginFragment, "LOGIN_FRAGMENT");
                    }
                    else {
                        if (oldPasswordField != null) {
                            oldPasswordField.setText("", TextView.BufferType.EDITABLE);
                        }
                        if (newPasswordField != null) {
                            newPasswordField.setText("", TextView.BufferType.EDITABLE);
                        }
                        if (confirmPasswordField != null) {
                            confirmPasswordField.setText("", TextView.BufferType.EDITABLE);
                        }
                        // After an edit, the stored biometric flags and the current username are
                        // cleared before marking the user logged out.
                        PrefsUtils.removePref(T0(), "login_biometrics_authorization_checked");
                        PrefsUtils.removePref(T0(), "login_biometrics_auth_enabled");
                        PrefsUtils.removePref(T0(), "username_current_user");
                        ((HostActivityCallbacks) hostActivity).logout(false);
                    }
                }
            }, null, null);
            confirmDialog.show();
        }
    }

    @Override
    public boolean isFragmentAdded() {
        return D1();
    }

    @Override
    public void showPasswordChangeError(String status) {
        if (hostActivity != null) {
            ((RefuelHost) hostActivity).hideProgress();
        }
        if (hostActivity != null && D1()) {
            String title;
            String message;
            // Known server codes map to specific texts; any other value, including an unknown one,
            // gets the generic error.
            switch (status) {
                case "WRONG_CONFIRM_PASSWORD":
                    title = p1().getString(StringIds.passwordMismatchTitle);
                    message = p1().getString(StringIds.passwordMismatchMessage);
                    break;
                case "WRONG_PASSWORD":
                    title = p1().getString(StringIds.wrongPasswordTitle);
                    message = p1().getString(StringIds.wrongPasswordMessage);
                    break;
                case "INVALID_CODE":
                    title = p1().getString(StringIds.invalidCodeTitle);
                    message = p1().getString(StringIds.invalidCodeMessage);
                    break;
                case "INVALID_MODEL":
                    title = p1().getString(StringIds.invalidModelTitle);
                    message = p1().getString(StringIds.invalidModelMessage);
                    break;
                case "NO_USERNAME":
                    title = p1().getString(StringIds.noUsernameTitle);
                    message = p1().getString(StringIds.noUsernameMessage);
                    break;
                default:
                    title = p1().getString(StringIds.genericErrorTitle);
                    message = p1().getString(StringIds.genericErrorMessage);
                    break;
            }
            errorDialog = DialogFactory.createDialogWithTwoButtons(hostActivity, title, message, p1().getString(StringIds.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorDialog.dismiss();
                }
            }, null, null);
            errorDialog.show();
        }
    }

    @Override
    public void q2() {
        super.q2();
        if (hostActivity != null) {
            ((HostActivityCallbacks) hostActivity).setToolbarVisibility(8);
            ((HostActivityCallbacks) hostActivity).setToolbarTitle(v1(StringIds.defaultTitle));
        }
        // Resets the flag so the success dialog acts again once this hook has run.
        resumed = false;
    }

    @Override
    public void r2() {
        super.r2();
        resumed = true;
    }
}
