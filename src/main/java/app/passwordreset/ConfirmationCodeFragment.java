package app.passwordreset;

import com.zenvoto.mobile_terminal.R;
import app.api.AccountRecovery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * This dialog fragment allows the user to enter the confirmation code sent to the
 * email address they entered. Once the user has entered the code, a code verification
 * call will be made.
 */
public class ConfirmationCodeFragment extends DialogFragment implements ResetRequestListener, ConfirmationCodeListener {

    /**
     * Account Recovery Presenter to reset a user's password
     */
    private AccountRecovery presenter;
    /**
     * EditText to enter the confirmation code
     */
    private EditText codeInput;
    /**
     * Progress bar for the progress overlay
     */
    private ProgressBar progressBar;
    /**
     * RelativeLayout container for the progress overlay
     */
    private RelativeLayout loadingOverlay;
    /**
     * TextView element that displays the error message
     */
    private TextView messageView;
    /**
     * Username for who the reset password request is for
     */
    private String username;
    /**
     * Log tag for debugging
     */
    private final String logTag = ConfirmationCodeFragment.class.getSimpleName();

    /**
     * Factory method to create a new instance of the dialog
     * @param username username of the account
     * @return an instance of ConfirmationCodeFragment
     */
    public static ConfirmationCodeFragment newInstance(String username) {
        // Arguments are passed through a Bundle rather than a constructor so the username is kept
        // when the fragment is recreated.
        ConfirmationCodeFragment fragment = new ConfirmationCodeFragment();
        Bundle args = new Bundle();
        args.putString("USERNAME", username);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Called to create the dialog containing the code input EditText and the submit button
     * @param savedInstanceState the saved instance of the Activity
     * @return the custom dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is inflated with a null parent because the AlertDialog, not a container, hosts
        // it.
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final View dialogView;

        //If arguments were passed then get the username of the account
        if (getArguments() != null) {
            // Without arguments the username stays null, and both the check and resend requests
            // are then sent with null.
            username = getArguments().getString("USERNAME");
        }

        //Inflate the custom view to be set in the dialog
        dialogView = inflater.inflate(R.layout.dialog_confirmation_code, null);

        //Initialize the views in the layout
        final Button submitButton = dialogView.findViewById(R.id.submit_button);
        final TextView resendBtn = dialogView.findViewById(R.id.resend_btn);
        final TextView cancelBtn = dialogView.findViewById(R.id.cancel_btn);
        messageView = dialogView.findViewById(R.id.message_tv);
        progressBar = dialogView.findViewById(R.id.confirmation_pb);
        loadingOverlay = dialogView.findViewById(R.id.progress_overlay);
        codeInput = dialogView.findViewById(R.id.code_input);

        //If the progress overlay is not null, set an onClick listener that consumes the click
        if (loadingOverlay != null) {
            // The empty listener consumes taps on the overlay, so buttons underneath cannot be
            // pressed while a request is running.
            loadingOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Do nothing
                }
            });
        }

        //Set an on-click listener to the submit button that requests a code verification to check
        //if the entered code is valid and notify the entering fragment
        if (submitButton != null) {
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only a code of exactly 6 characters is submitted; any other length is
                    // ignored with no message shown.
                    if (codeInput != null && codeInput.getText().toString().length() == 6) {
                        showProgress();
                        //If the presenter has not been initialized, create an instance and make api call
                        if (presenter == null) {
                            // The presenter is created lazily because onDestroyView clears it, and the dialog
                            // may be clicked again after that.
                            presenter = new AccountRecovery(ConfirmationCodeFragment.this, getContext());
                        }
                        // Verify that the code entered by the user is valid
                        if (getFragmentManager() != null) {
                            // The verification result goes to the fragment registered under
                            // "FORGOT_PASSWORD_FRAGMENT"; if no such fragment is found, null is
                            // passed on.
                            ForgotPasswordFragment forgotPasswordFragment = ((ForgotPasswordFragment) getFragmentManager().findFragmentByTag("FORGOT_PASSWORD_FRAGMENT"));
                            presenter.checkCode(ConfirmationCodeFragment.this, forgotPasswordFragment, codeInput.getText().toString(), username);
                        } else {
                            // In this branch the progress overlay stays visible, because no
                            // callback will hide it.
                            Log.e(logTag, "getFragmentManager is null");
                        }

                    }
                }
            });
        }

        //Programmatically display the soft keyboard
        if (codeInput != null) {
            // The 100 ms delay gives the dialog time to attach its window, so focus and the
            // keyboard request can take effect.
            codeInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    codeInput.requestFocus();

                   // By the time the delayed task runs the fragment may be detached, so the
                   // activity is checked again.
                   if (getActivity() != null) {
                       InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                       if (imgr != null) {
                           imgr.showSoftInput(codeInput, InputMethodManager.SHOW_IMPLICIT);
                       }
                   }
                }
            }, 100);
        }

        //Set an onClick listener to let the user resend the email to the entered email address
        if (resendBtn != null) {
            resendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showProgress();
                    //If the presenter has not been initialized, create an instance and make api call
                    if (presenter == null) {
                        presenter = new AccountRecovery(ConfirmationCodeFragment.this, getContext());
                    }
                    // The presenter reports back through onCodeSent or onRequestFailed on this
                    // dialog, and both hide the progress overlay.
                    presenter.sendForgotPasswordEmail(username);
                }
            });
        }

        //Set an onClickListener to dismiss the dialog
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmationCodeFragment.this.dismiss();
                }
            });
        }

        // The custom view provides every button, so the dialog is built without title or builder
        // buttons.
        AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
        dialog.setView(dialogView);

        return dialog;
    }

    /**
     * Sets the text of the code input box and moves the cursor to its end
     * @param text code
     */
    public void setCodeText(String text) {
        if (codeInput != null) {
            codeInput.setText(text);
            // The cursor is placed at the end of the text, so any further typing appends to the
            // filled code.
            codeInput.setSelection(codeInput.getText().length());
        }
    }

    /**
     * Hides the progress overlay and shows a message to the user
     * @param response request response
     */
    @Override
    public void onCodeSent(String response) {
        hideProgress();
        if (messageView != null) {
            // Each message fades in again on every call, so a repeated result is still noticeable.
            Animation fade = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            messageView.startAnimation(fade);
            messageView.setVisibility(View.VISIBLE);
            // Even on a successful resend the error_code_send_error string is shown here.
            messageView.setText(getResources().getText(R.string.error_code_send_error));
        }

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
     * Releases the presenter
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter is dropped when the view goes away and recreated lazily on the next click.
        presenter = null;
    }

    /**
     * Method called when the entered code failed verification
     * @param error type of error causing the code verification to fail
     */
    @Override
    public void onCodeInvalid(String error) {
        hideProgress();
        if (codeInput != null) {
            // The rejected code is cleared so the user can type a new 6-character code.
            codeInput.setText("");
        }
        if (messageView != null) {
            Animation fade = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            messageView.startAnimation(fade);
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(getResources().getText(R.string.error_invalid_code));
        }
    }

    /**
     * Called when the request results with an error
     * @param error type of error caused by the email
     */
    @Override
    public void onRequestFailed(String error) {
        hideProgress();
        if (messageView != null) {
            Animation fade = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            messageView.startAnimation(fade);
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(getResources().getText(R.string.error_send_email));
        }
    }

    /**
     * Called to create the fragment's view
     * @param inflater inflater that applies a Layout to its corresponding views
     * @param container the container to inflate the layout into
     * @param savedInstanceState the bundle containing the Fragment's saved state
     * @return the final View to be displayed by the Fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog is made non-cancelable, so only the cancel button or a verified code can
        // close it.
        setCancelable(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Called to hide the progress overlay
     */
    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Called to show the progress overlay
     */
    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(View.VISIBLE);
        }
    }
}
