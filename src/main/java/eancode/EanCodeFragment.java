/*
 * The check button validates the trimmed input with Ean13Validator. A valid code clears the field
 * error and is echoed in the result text; an invalid one sets the error and empties the result.
 */
package eancode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.helpers.Ean13Validator;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

/**
 * Entry of an EAN-13 code: the code is checked with its check digit and the result shown.
 */
public class EanCodeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_ean_code, container, false);
        EditText codeInput = view.findViewById(ViewIds.ean_code_input);
        TextView resultText = view.findViewById(ViewIds.ean_code_result);
        view.findViewById(ViewIds.ean_code_check).setOnClickListener(v -> {
            // The input is trimmed so that spaces typed or pasted around the code do not fail the
            // check.
            String code = codeInput.getText().toString().trim();
            if (Ean13Validator.isValidEan13(code)) {
                // Clearing the error removes the message left by an earlier invalid attempt.
                codeInput.setError(null);
                resultText.setText(getString(StringIds.ean_code_valid, code));
            } else {
                codeInput.setError(getString(StringIds.ean_code_invalid));
                resultText.setText("");
            }
        });
        return view;
    }
}
