/*
 * Contact form screen: onCreate builds the ContactApi and captures the host activity, and
 * onCreateView finds the four fields, pre-fills name and email for a logged-in user and wires the
 * submit button. On submit, an incomplete form or a bad email opens a dialog and stops; otherwise
 * sendFormData hands the values to ContactApi and shows the host's progress state. ContactApi
 * reports back through the FormView callbacks, which hide progress and show a dialog. hostActivity
 * is set once in onCreate and read by the dialogs, focus steps and toolbar calls.
 */
package app.userform;

import app.api.ContactApi;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import host.HostActivityCallbacks;
import host.RefuelHost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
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

/**
 * Contact form that sends only when all four fields are non-empty and the email passes
 * FieldValidator. hostActivity may be null and is checked before use. A non-null host must
 * implement RefuelHost and HostActivityCallbacks, or the casts throw.
 */
public class ContactFragment extends Fragment implements FormView {
    // API
    private ContactApi dataSubmitter;

    // UI elements
    private EditText           firstNameField;
    private EditText           lastNameField;
    private EditText           emailField;
    private EditText           phoneField;
    /**
     * Each dialog is kept in a field so its own button listener can dismiss it; every show builds
     * a new dialog and replaces the field.
     */
    private AlertDialog        incompleteFormDialog;
    private AlertDialog        invalidEmailDialog;
    private AlertDialog        serverErrorDialog;
    private AlertDialog        requestErrorDialog;
    /**
     * Set by focusFirstEmptyField and kept between calls; the delayed runnable reads the field
     * when it runs, not when it is posted.
     */
    private EditText           focusTarget;

    // Other
    private Activity           hostActivity;

    /** 
     * Clear all form fields.
     */
    private void clearFields() {
        // Null checks let this run even when a field was not found in the layout or the view was
        // never created.
        if (firstNameField != null)
            firstNameField.setText("");
        if (lastNameField != null)
            lastNameField.setText("");
        if (emailField != null)
            emailField.setText("");
        if (phoneField != null)
            phoneField.setText("");
    }

    /** 
     * Passes the form data to the ContactApi and tells the host activity to show its progress state
     */
    private void sendFormData(String firstName, String lastName, String email, String phone) {
        // onDestroyView() clears dataSubmitter, so it is rebuilt here on the next submit.
        if (dataSubmitter == null) {
            dataSubmitter = new ContactApi(this, getContext());
        }
        // showProgress follows the send; onContactSent and onContactError each call hideProgress
        // to end that state.
        dataSubmitter.sendContactEmail(firstName, lastName, email, phone);

        if (hostActivity != null) {
            ((RefuelHost) hostActivity).showProgress();
        }
    }

    /** 
     * Places the cursor in the first form field that needs input from the user
     */
    private void focusFirstEmptyField() {
        // Checks in form order, first name, last name, email, phone, and stops at the first empty
        // one; with both names filled and email empty, focus goes to emailField.
        if (firstNameField != null && firstNameField.getText().toString().equals("")) {
            focusTarget = firstNameField;
        } else if (lastNameField != null && lastNameField.getText().toString().equals("")) {
            focusTarget = lastNameField;
        } else if (emailField != null && emailField.getText().toString().equals("")) {
            focusTarget = emailField;
        } else if (phoneField != null && phoneField.getText().toString().equals("")) {
            focusTarget = phoneField;
        }

        // If no field is empty, focusTarget keeps the value from an earlier call, and stays null
        // if none was ever chosen, in which case nothing is posted.
        if (focusTarget != null) {
            // Posted with a 100 ms delay onto the view's message queue, so focus and keyboard
            // requests run after the current event, such as a dialog dismissal, has finished.
            focusTarget.postDelayed(new Runnable() {
                @Override
                public void run() {
                    focusTarget.requestFocus();

                    if (hostActivity != null) {
                        // Focus is requested either way; the soft keyboard is only asked for when
                        // a host activity exists to supply the input method service.
                        InputMethodManager inputMethodManager = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null) {
                            inputMethodManager.showSoftInput(focusTarget, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }
            }, 100);
        }     
    }

    /** 
     * Validate form completeness
     */
    private boolean areAllFieldsFilled() {
        // No null checks here, so all four fields must have been found in onCreateView or this throws
        // NullPointerException.
        return ! firstNameField.getText().toString().equals("") &&
               ! lastNameField.getText().toString().equals("")  &&
               ! emailField.getText().toString().equals("")     &&
               ! phoneField.getText().toString().equals("");
    }

    /** 
     * Clears the form and shows the request error dialog
     */
    @Override
    public void onContactSent(String errorMessage) {
        // Progress is hidden first so it ends even when the dialog below is skipped because the
        // fragment is no longer added.
        if (hostActivity != null) {
            ((RefuelHost) hostActivity).hideProgress();
        }

        // Fields are cleared whether or not the fragment is still added, since clearFields
        // null-checks each field.
        clearFields();

        // Show request error
        if (hostActivity != null && isAdded()) {
            if (hostActivity != null) {
                // Built with the host activity as context; the listener dismisses the dialog
                // through the field, so the field must hold this dialog when the button is
                // pressed.
                requestErrorDialog = DialogFactory.createDialogWithTwoButtons(
                        hostActivity,
                        getResources().getString(StringIds.REQUEST_ERROR_TITLE),
                        getResources().getString(StringIds.REQUEST_ERROR_MESSAGE),
                        hostActivity.getResources().getString(StringIds.DIALOG_BUTTON),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestErrorDialog.dismiss();
                            }
                        },
                        null,
                        null
                );

                requestErrorDialog.show();
            }
        }        
    }

    /** 
     * Shows the server error dialog
     */
    @Override
    public void onContactError(String errorMessage) {             
        if (hostActivity != null) {
            ((RefuelHost) hostActivity).hideProgress();
        }

        // isAdded() guards getResources(), which throws IllegalStateException when the fragment is
        // not attached to an activity.
        if (hostActivity != null && isAdded()) {
            if (hostActivity != null) {
                serverErrorDialog = DialogFactory.createDialogWithTwoButtons(
                        hostActivity,
                        getResources().getString(StringIds.SERVER_ERROR_TITLE),
                        getResources().getString(StringIds.SERVER_ERROR_MESSAGE),
                        hostActivity.getResources().getString(StringIds.DIALOG_BUTTON),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                serverErrorDialog.dismiss();
                            }
                        },
                        null,
                        null
                );

                serverErrorDialog.show();
            }
        }        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created up front. sendFormData recreates it if onDestroyView() has cleared it since.
        dataSubmitter = new ContactApi(this, getContext());
        // Captured once and never refreshed; onCreateView, onStart, the callbacks and the click
        // listeners all read this reference.
        hostActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(LayoutIds.CONTACT_FRAGMENT, container, false);

        // The toolbar is configured here at view creation; onStart then hides it and sets the
        // screen title on each start.
        if (hostActivity != null) {
            ((HostActivityCallbacks) hostActivity).configureToolbar(true, true);
        }

        // Find the UI elements
        firstNameField = view.findViewById(ViewIds.FIRST_NAME_FIELD);
        lastNameField = view.findViewById(ViewIds.LAST_NAME_FIELD);
        emailField = view.findViewById(ViewIds.EMAIL_FIELD);
        phoneField = view.findViewById(ViewIds.PHONE_FIELD);

        // Pre-fill the user's name and email if the user is logged in
        if (PrefsUtils.getBooleanPref(getContext(), "user_is_logged_in")) {
            // Pref values go straight into the fields, and focusFirstEmptyField then picks the
            // first still empty; with all three prefs set, focus lands on phoneField, which is
            // never pre-filled.
            String firstName = PrefsUtils.getStringPref(getContext(), "user_first_name");
            String lastName  = PrefsUtils.getStringPref(getContext(), "user_last_name");
            String email     = PrefsUtils.getStringPref(getContext(), "user_email");

            firstNameField.setText(firstName, TextView.BufferType.EDITABLE);
            lastNameField.setText(lastName, TextView.BufferType.EDITABLE);
            emailField.setText(email, TextView.BufferType.EDITABLE);

            // Focus only moves here for a logged-in user; otherwise no field is focused when the
            // form opens.
            focusFirstEmptyField();
        }

        // Set click listener for the submit button
        Button submitButton = view.findViewById(ViewIds.SUBMIT_BUTTON);
        // Without the button there is no submit path, and the form only shows its fields.
        if (submitButton != null) {
            submitButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run in order: completeness, then email format, then send; each
                    // failure opens its own dialog and ends the click.
                    if (areAllFieldsFilled()) {
                        // Verify the format of the email entered by the user
                        if (FieldValidator.isValidEmail(emailField.getText().toString())) {
                            // Format is good, so submit the request
                            sendFormData(
                                firstNameField.getText().toString(),
                                lastNameField.getText().toString(),
                                emailField.getText().toString(),
                                phoneField.getText().toString()
                            );
                        } else {
                            // Give the user the opportunity to correct email address
                            if (hostActivity == null) {
                                // Without a host activity there is no context for the dialog, so
                                // the click does nothing.
                                return;
                            }

                            invalidEmailDialog = DialogFactory.createDialogWithTwoButtons(
                                hostActivity,
                                getResources().getString(StringIds.INVALID_EMAIL_TITLE),
                                getResources().getString(StringIds.INVALID_EMAIL_MESSAGE),
                                hostActivity.getResources().getString(StringIds.DIALOG_BUTTON),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        invalidEmailDialog.dismiss();
                                        // After the dialog closes, the email field gets focus and
                                        // the keyboard after a 100 ms delay, so the user can
                                        // correct the address directly.
                                        emailField.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                emailField.requestFocus();
                                                // hostActivity is not rechecked here; it was
                                                // non-null before the dialog was built, and only
                                                // onCreate assigns it.
                                                InputMethodManager inputMethodManager = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                if (inputMethodManager != null) {
                                                    inputMethodManager.showSoftInput(emailField, InputMethodManager.SHOW_IMPLICIT);
                                                }
                                            }
                                        }, 100);
                                    }
                                },
                                null,
                                null
                            );
        
                            invalidEmailDialog.show();
                        }
                    } else {
                        if (hostActivity == null) {
                            return;
                        }

                        // This dialog's button dismisses it and then moves focus to the first
                        // empty field, in form order.
                        incompleteFormDialog = DialogFactory.createDialogWithTwoButtons(
                            hostActivity,
                            getResources().getString(StringIds.INCOMPLETE_FORM_TITLE),
                            getResources().getString(StringIds.INCOMPLETE_FORM_MESSAGE),
                            hostActivity.getResources().getString(StringIds.DIALOG_BUTTON),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    incompleteFormDialog.dismiss();
                                    focusFirstEmptyField();
                                }
                            },
                            null,
                            null
                        );
    
                        incompleteFormDialog.show();
                    }
                }   
            });
        }
        
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the view is gone here and onCreate will not run again for a new view, so
        // sendFormData rebuilds the API on the next submit.
        dataSubmitter = null;
    }

    @Override
    public boolean canUpdateUi() {
        // True only while the fragment is attached to its activity; FormView callers use it to
        // decide whether the UI may be updated.
        return isAdded();
    }

    @Override
    public void onStart() {
        // Runs on every start, so returning to this screen hides the host toolbar again and resets
        // its title.
        super.onStart();

        // Update the host activity's header and title for this screen
        if (hostActivity != null) {
            ((HostActivityCallbacks) hostActivity).setToolbarVisibility(View.GONE);
            ((HostActivityCallbacks) hostActivity).setToolbarTitle(
                getString(StringIds.CONTACT_TITLE)
            );
        }
    }
}
