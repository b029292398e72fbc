/*
 * Drives a password reset over two form POSTs to the server at PaymentConfig.paymentMethod:
 * sendForgotPasswordEmail asks for a code for a user name, and checkCode submits that code
 * together with the user name. Each reply is parsed as JSON, where the "Success" string chooses
 * between the success and failure callbacks and "Message" is passed through as their text. The
 * ResetRequestListener given to the constructor receives the email results only while isAttached()
 * is true. checkCode instead takes its own listeners on each call and skips any that are null.
 * Parse failures and network errors become localized strings read through the shared context.
 */
package app.api;

import res.IntegerIds;
import res.StringIds;

import app.passwordreset.CodeVerifiedListener;
import app.passwordreset.ConfirmationCodeListener;
import app.passwordreset.ResetRequestListener;

import app.helpers.PaymentConfig;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import app.network.BasicAuth;

public class AccountRecovery {

    private ResetRequestListener listener;
    private Context context;

    public AccountRecovery(ResetRequestListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Only the exact string "true" in Success counts as verified; any other value goes to
     * onCodeInvalid with the server's Message. A reply missing Success or Message throws
     * JSONException and sends the parse-error text to codeListener. verifiedListener is called
     * only on success and hears nothing of failures.
     */
    private void handleCodeResponse(
            CodeVerifiedListener verifiedListener,
            ConfirmationCodeListener codeListener,
            String response) {
        try {
            JSONObject resp = new JSONObject(response);
            if (resp.getString("Success").equals("true")) {
                if (verifiedListener != null) {
                    verifiedListener.onCodeVerified(resp.getString("Message"));
                }
            } else {
                if (codeListener != null) {
                    codeListener.onCodeInvalid(resp.getString("Message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (codeListener != null) {
                codeListener.onCodeInvalid(context.getResources().getString(StringIds.parseError));
            }
        }
    }

    /**
     * Every Volley failure, timeouts included, becomes the generic network-error string; the error
     * object itself is not passed on.
     */
    private void handleCodeError(ConfirmationCodeListener codeListener, VolleyError error) {
        if (codeListener != null) {
            codeListener.onCodeInvalid(context.getResources().getString(StringIds.networkError));
        }
    }

    /**
     * Uses the same Success/Message contract as handleCodeResponse, but every callback here is
     * gated on listener.isAttached(), so a detached listener receives nothing. The listener field
     * must be non-null.
     */
    private void handleForgotPasswordResponse(String response) {
        try {
            JSONObject resp = new JSONObject(response);
            if (resp.getString("Success").equals("true")) {

                // Code sent successfully
                if (listener.isAttached()) {
                    listener.onCodeSent(resp.getString("Message"));
                }
            } else {
                // Code sending failed
                if (listener.isAttached()) {
                    listener.onRequestFailed(resp.getString("Message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (listener.isAttached()) {
                listener.onRequestFailed(context.getResources().getString(StringIds.parseError));
            }
        }
    }

    private void handleForgotPasswordError(VolleyError error) {
        if (listener.isAttached()) {
            listener.onRequestFailed(context.getResources().getString(StringIds.networkError));
        }
    }

    /**
     * The parameter order is codeListener then verifiedListener, the reverse of
     * handleCodeResponse, and either may be null. Unlike sendForgotPasswordEmail, this sends the
     * request without checking any attachment state first.
     */
    public void checkCode(
            final ConfirmationCodeListener codeListener,
            final CodeVerifiedListener verifiedListener,
            final String code,
            final String userName) {

        String url = PaymentConfig.paymentMethod + "/api/controllers/account/CheckCode";
        StringRequest jsonArrayRequest = new StringRequest(Request.Method.POST, url,
                response -> handleCodeResponse(verifiedListener, codeListener, response),
                error -> handleCodeError(codeListener, error)) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("Code", code);
                params.put("UserName", userName);
                return params;
            }
        };

        // The timeout comes from the timeout integer resource, with zero retries and a zero
        // backoff multiplier, so a slow server produces one error callback and the code is not
        // posted again.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                context.getResources().getInteger(IntegerIds.timeout),
                0,
                0));
        BasicAuth.instance.add(context, jsonArrayRequest);
    }

    public void sendForgotPasswordEmail(final String userName) {

        // Nothing is sent while the listener is detached, so no callback of any kind follows such
        // a call.
        if (listener.isAttached()) {

            // Send email with confirmation code
            String url = PaymentConfig.paymentMethod + "/api/controllers/account/SendForgotPasswordEmailWithCode";
            StringRequest jsonArrayRequest = new StringRequest(Request.Method.POST, url,
                    this::handleForgotPasswordResponse,
                    this::handleForgotPasswordError) {

                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<>();
                    params.put("UserName", userName);
                    // IsMobile is sent as the string "true" with every request.
                    params.put("IsMobile", "true");
                    return params;
                }
            };

            jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                    context.getResources().getInteger(IntegerIds.timeout),
                    0,
                    0));
            BasicAuth.instance.add(context, jsonArrayRequest);

        }
    }
}
