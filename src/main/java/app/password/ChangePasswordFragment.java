/*
 * Lets the user set a new password in one of two modes fixed by the OLD_PASSWORD_NEEDED argument:
 * reset mode sends the USERNAME argument with the new password, and change mode sends the old
 * password instead. The submit button reads the fields and checks that the new password is
 * non-empty and matches its confirmation. If both checks pass, it calls PasswordApi and shows the
 * host's progress indicator. PasswordApi is built with this fragment as its PasswordChangeView,
 * and showPasswordChanged and showPasswordChangeError hide the progress and show a result dialog.
 * The host activity is cast to RefuelHost, FragmentNavigator and HostActivityCallbacks, so it must
 * implement all three.
 */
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
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.helpers.DialogFactory;
import app.helpers.FieldValidator;
import app.helpers.PrefsUtils;

public class ChangePasswordFragment extends Fragment implements PasswordChangeView {
    /**
     * Built lazily on submit from this fragment and its context, and nulled in onDestroyView, so
     * one instance serves each view lifetime.
     */
    private PasswordApi authManager;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private EditText oldPasswordField;
    /**
     * Account name sent with a reset. It is an empty string when the bundle lacks USERNAME, but
     * stays null when the fragment has no arguments at all.
     */
    private String username;
    /**
     * True means change mode with the old password and false means reset mode; true is the default
     * and is kept when no arguments arrive. It picks the layout, the API call and what the success
     * dialog does.
     */
    private boolean oldPasswordNeeded = true;
    /**
     * Set in onStop and cleared in onStart; the success dialog skips navigation while it is true.
     */
    private boolean stopped;
    /**
     * Captured once in onCreate and cast to the needed host interface at each use.
     */
    private Activity hostActivity;
    /**
     * Each dialog is held in a field so its own OK listener can dismiss it; every new dialog
     * replaces the stored reference.
     */
    private AlertDialog confirmDialog;
    private AlertDialog errorDialog;
    private AlertDialog emptyFieldDialog;
    private AlertDialog mismatchDialog;

    /**
     * Reset path: once both checks pass it sends the username with the new password and its
     * confirmation, then shows progress, which only the result callbacks hide.
     */
    private void changePassword(String newPassword, String confirmPassword) {
        // Short-circuit order: an empty new password shows only the empty-field dialog, and the
        // match check (with its own dialog) runs only after the new password passes.
        if (!validateNotEmpty(newPassword, false) || !validatePasswordsMatch(newPassword, confirmPassword)) {
            return;
        }
        // Created lazily because onDestroyView nulls it, so the next submit needs a fresh instance.
        if (authManager == null) {
            authManager = new PasswordApi(this, getContext());
        }
        authManager.changeForgotPassword(username, newPassword, confirmPassword);
        if (hostActivity != null) {
            ((RefuelHost) hostActivity).showProgress();
        }
    }

    /**
     * Change path: same checks as the reset path, but it sends the old password instead of the
     * username; only the new password goes through validateNotEmpty.
     */
    private void changePasswordWithOld(String oldPassword, String newPassword, String confirmPassword) {
        if (!validateNotEmpty(newPassword, false) || !validatePasswordsMatch(newPassword, confirmPassword)) {
            return;
        }
        if (authManager == null) {
            authManager = new PasswordApi(this, getContext());
        }
        authManager.editPasswordWithoutEmail(oldPassword, newPassword, confirmPassword);
        if (hostActivity != null) {
            ((RefuelHost) hostActivity).showProgress();
        }
    }

    /**
     * Shows the empty-field dialog when FieldValidator rejects the value and a host exists, then
     * returns the validator's result either way, so without a host the check fails with no dialog.
     * isOldField picks which field regains focus; both callers pass false.
     */
    private boolean validateNotEmpty(String value, boolean isOldField) {
        if (!FieldValidator.isValid(value) && hostActivity != null) {
            emptyFieldDialog = DialogFactory.createDialogWithTwoButtons(hostActivity, getResources().getString(StringIds.invalidModelTitle), getResources().getString(StringIds.invalidModelMessage), getResources().getString(StringIds.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emptyFieldDialog.dismiss();
                    final EditText field = isOldField ? oldPasswordField : newPasswordField;
                    // Focus and the soft keyboard are requested 100 ms later through the field's
                    // message queue, so they run after the dialog has been dismissed.
                    field.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            field.requestFocus();
                            InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            // getSystemService can return null, in which case the keyboard request
                            // is skipped.
                            if (imm != null) {
                                imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    }, 100L);
                }
            }, null, null);
            emptyFieldDialog.show();
        }
        return FieldValidator.isValid(value);
    }

    /**
     * TextUtils.equals treats two nulls as equal. For example, "abc" against "abC" shows the
     * mismatch dialog and returns false, and OK sends focus and the keyboard to the confirmation
     * field.
     */
    private boolean validatePasswordsMatch(String password, String confirmPassword) {
        if (!TextUtils.equals(password, confirmPassword) && hostActivity != null) {
            mismatchDialog = DialogFactory.createDialogWithTwoButtons(hostActivity, getResources().getString(StringIds.passwordMismatchTitle), getResources().getString(StringIds.passwordMismatchMessage), getResources().getString(StringIds.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mismatchDialog.dismiss();
                    confirmPasswordField.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            confirmPasswordField.requestFocus();
                            InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.showSoftInput(confirmPasswordField, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    }, 100L);
                }
            }, null, null);
            mismatchDialog.show();
        }
        return TextUtils.equals(password, confirmPassword);
    }

    /**
     * Reads the mode and username before any view exists, so onCreateView can lay out for the
     * chosen mode.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        hostActivity = getActivity();
        Bundle arguments = getArguments();
        if (arguments != null) {
            oldPasswordNeeded = arguments.getBoolean("OLD_PASSWORD_NEEDED", true);
            username = arguments.getString("USERNAME", "");
        }
    }

    /**
     * Binds the three fields, adapts the layout to the mode and wires the submit button; the field
     * references are refreshed on every view creation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutIds.fragmentChangePassword, group, false);
        oldPasswordField = root.findViewById(ViewIds.oldPasswordInput);
        newPasswordField = root.findViewById(ViewIds.newPasswordInput);
        confirmPasswordField = root.findViewById(ViewIds.confirmPasswordInput);
        TextView oldPasswordTitle = root.findViewById(ViewIds.infoText);
        // In reset mode the old field is hidden with INVISIBLE, so it still takes space, and
        // the new field gets a 40 px top margin.
        if (!oldPasswordNeeded && oldPasswordField != null && newPasswordField != null) {
            oldPasswordField.setVisibility(View.INVISIBLE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) newPasswordField.getLayoutParams();
            params.topMargin = 40;
        }
        else if (oldPasswordTitle != null) {
            oldPasswordTitle.setVisibility(View.INVISIBLE);
        }
        Button submitButton = root.findViewById(ViewIds.submitButton);
        if (submitButton != null) {
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The mode and the field texts are both read at click time.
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

    /**
     * Only the API instance is released; the field references stay until the next onCreateView
     * reassigns them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        authManager = null;
    }

    /**
     * The status text is ignored. Progress is hidden whenever a host exists, even when the dialog
     * is then skipped because the fragment is detached.
     */
    @Override
    public void showPasswordChanged(String status) {
        if (hostActivity != null) {
            ((RefuelHost) hostActivity).hideProgress();
        }
        // isAdded guards against showing a dialog after the fragment is gone.
        if (hostActivity != null && isAdded()) {
            confirmDialog = DialogFactory.createDialogWithTwoButtons(hostActivity, getResources().getString(StringIds.passwordChangedTitle), getResources().getString(StringIds.passwordChangedMessage), getResources().getString(StringIds.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                    // While the fragment is stopped the dialog only closes and leaves
                    // everything as it is.
                    if (stopped) {
                        return;
                    }
                    // Reset mode: turns off the static LoginFragment.autoLoginEnabled flag, then
                    // shows a new login fragment tagged LOGIN_FRAGMENT.
                    if (!oldPasswordNeeded) {
                        LoginFragment loginFragment = new LoginFragment();
                        LoginFragment.autoLoginEnabled = false;
                        ((FragmentNavigator) hostActivity).showFragment(loginFragment, "LOGIN_FRAGMENT");
                    }
                    else {
                        // Change mode: clears all three fields and removes the biometric and
                        // current-user preferences, then calls logout(false) on the host.
                        if (oldPasswordField != null) {
                            oldPasswordField.setText("", TextView.BufferType.EDITABLE);
                        }
                        if (newPasswordField != null) {
                            newPasswordField.setText("", TextView.BufferType.EDITABLE);
                        }
                        if (confirmPasswordField != null) {
                            confirmPasswordField.setText("", TextView.BufferType.EDITABLE);
                        }
                        PrefsUtils.removePref(getContext(), "login_biometrics_authorization_checked");
                        PrefsUtils.removePref(getContext(), "login_biometrics_auth_enabled");
                        PrefsUtils.removePref(getContext(), "username_current_user");
                        ((HostActivityCallbacks) hostActivity).logout(false);
                    }
                }
            }, null, null);
            confirmDialog.show();
        }
    }

    /**
     * Exposes isAdded through the view interface, so a holder of a PasswordChangeView can check
     * attachment without knowing about Fragment.
     */
    @Override
    public boolean isFragmentAdded() {
        return isAdded();
    }

    /**
     * Maps the status code to a title and message pair. The status must not be null, since a
     * switch on a null String throws NullPointerException.
     */
    @Override
    public void showPasswordChangeError(String status) {
        if (hostActivity != null) {
            ((RefuelHost) hostActivity).hideProgress();
        }
        if (hostActivity != null && isAdded()) {
            String title;
            String message;
            switch (status) {
                case "WRONG_CONFIRM_PASSWORD":
                    title = getResources().getString(StringIds.passwordMismatchTitle);
                    message = getResources().getString(StringIds.passwordMismatchMessage);
                    break;
                case "WRONG_PASSWORD":
                    title = getResources().getString(StringIds.wrongPasswordTitle);
                    message = getResources().getString(StringIds.wrongPasswordMessage);
                    break;
                case "INVALID_CODE":
                    title = getResources().getString(StringIds.invalidCodeTitle);
                    message = getResources().getString(StringIds.invalidCodeMessage);
                    break;
                case "INVALID_MODEL":
                    title = getResources().getString(StringIds.invalidModelTitle);
                    message = getResources().getString(StringIds.invalidModelMessage);
                    break;
                case "NO_USERNAME":
                    title = getResources().getString(StringIds.noUsernameTitle);
                    message = getResources().getString(StringIds.noUsernameMessage);
                    break;
                // Any unlisted code, for example "TIMEOUT", falls back to the generic error text.
                default:
                    title = getResources().getString(StringIds.genericErrorTitle);
                    message = getResources().getString(StringIds.genericErrorMessage);
                    break;
            }
            // The error dialog only dismisses itself; the fields keep their contents, so the user
            // can correct them and resubmit.
            errorDialog = DialogFactory.createDialogWithTwoButtons(hostActivity, title, message, getResources().getString(StringIds.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorDialog.dismiss();
                }
            }, null, null);
            errorDialog.show();
        }
    }

    /**
     * Hides the host toolbar and resets its title on every start, then clears stopped so a later
     * success dialog may navigate again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (hostActivity != null) {
            ((HostActivityCallbacks) hostActivity).setToolbarVisibility(View.GONE);
            ((HostActivityCallbacks) hostActivity).setToolbarTitle(getString(StringIds.defaultTitle));
        }
        stopped = false;
    }

    /**
     * From here until onStart, confirming a success dialog only closes it.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }
}
