/*
 * Sends two password-change requests to the payment backend through Volley and reports the results
 * to a PasswordChangeView: one resets a forgotten password by user name, and the other changes the
 * signed-in user's password. Both follow one flow. The view's isFragmentAdded gate stops the
 * request and each later report, a reply's Success field chooses between the changed and error
 * displays with the server's Message, and unreadable JSON shows a parse-error string. Only the
 * signed-in change attaches the stored access token as a cookie, and only its error handler sends
 * auth failures to the login screen.
 */
package app.api;

import res.IntegerIds;
import res.StringIds;

import android.content.Context;

import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.password.PasswordChangeView;

import host.FragmentNavigator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import app.network.BasicAuth;

public class PasswordApi {

    private PasswordChangeView view;
    private Context context;

    public PasswordApi(PasswordChangeView view, Context context) {
        this.view = view;
        this.context = context;
    }

    /**
     * Read each time headers are built, so the latest stored token is the one sent.
     */
    private String getAccessToken() {

        return PrefsUtils.getStringPref(context, "access_token");

    }

    /**
     * Unlike editPasswordWithoutEmail, this request carries no cookie, so it identifies the
     * account only by userName.
     */
    public void changeForgotPassword(final String userName, final String pwd1, final String pwd2) {

        if (!view.isFragmentAdded()) {
            return;
        }

        String url = PaymentConfig.paymentMethod + "/api/controllers/account/ChangeForgotPassword";

        StringRequest req = new StringRequest(Request.Method.POST,
                url, response -> handleForgotResponse(response), error -> handleForgotError(error)) {

            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("Password", pwd1);
                params.put("ConfirmPassword", pwd2);
                params.put("UserName", userName);

                return params;
            }

        };

        int socketTimeout = context.getResources().getInteger(IntegerIds.requestTimeout);
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0);
        req.setRetryPolicy(policy);

        BasicAuth.instance.add(context, req);

    }

    private void handleForgotResponse(String response) {

        try {

            JSONObject response_body = new JSONObject(response);

            // Any Success value other than true, such as false or a different string, shows the
            // server's Message as an error. A missing Success or Message key falls to the catch
            // block instead.
            if (!response_body.getString("Success").equals("true")) {

                // The fragment may have been detached while the request was pending, so each
                // branch re-checks before it touches the view.
                if (!view.isFragmentAdded()) {
                    return;
                }

                view.showPasswordChangeError(response_body.getString("Message"));

            } else {

                if (!view.isFragmentAdded()) {
                    return;
                }

                view.showPasswordChanged(response_body.getString("Message"));

            }

        } catch (JSONException e) {
            e.printStackTrace();

            if (!view.isFragmentAdded()) {
                return;
            }

            view.showPasswordChangeError(context.getResources().getString(StringIds.parseError));
        }


    }

    /**
     * Every failure here, including an authentication error or a server error status, is shown as
     * the same connection error string; this handler never redirects to login.
     */
    private void handleForgotError(VolleyError error) {

        if (!view.isFragmentAdded()) {
            return;
        }

        view.showPasswordChangeError(context.getResources().getString(StringIds.connectionError));

    }

    /**
     * Authenticates with the stored access token, which getHeaders below sends as a cookie; the
     * old password travels together with the new one and its confirmation.
     */
    public void editPasswordWithoutEmail(final String oldPwd, final String newPwd, final String confirmNewPwd) {

        if (!view.isFragmentAdded()) {
            return;
        }

        String url = PaymentConfig.paymentMethod + "/api/controllers/user/EditPasswordWithoutEmail";

        StringRequest req = new StringRequest(Request.Method.POST,
                url, response -> handleEditResponse(response), error -> handleEditError(error)) {

            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("OldPassword", oldPwd);
                params.put("NewPassword", newPwd);
                params.put("ConfirmPassword", confirmNewPwd);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // The cookie value is the raw token from preferences. If the server rejects it,
                // Volley reports an AuthFailureError, which handleEditError turns into a login
                // redirect.
                headers.put("Cookie", "ASP_COOKIE=" + getAccessToken());
                return headers;
            }

        };

        int socketTimeout = context.getResources().getInteger(IntegerIds.requestTimeout);
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0);
        req.setRetryPolicy(policy);

        BasicAuth.instance.add(context, req);

    }

    /**
     * Decodes the reply the same way handleForgotResponse does; the two differ only in which
     * request produced the reply.
     */
    private void handleEditResponse(String response) {

        try {

            JSONObject response_body = new JSONObject(response);

            if (!response_body.getString("Success").equals("true")) {

                if (!view.isFragmentAdded()) {
                    return;
                }

                view.showPasswordChangeError(response_body.getString("Message"));

            } else {

                if (!view.isFragmentAdded()) {
                    return;
                }

                view.showPasswordChanged(response_body.getString("Message"));

            }

        } catch (JSONException e) {
            e.printStackTrace();

            if (!view.isFragmentAdded()) {
                return;
            }

            view.showPasswordChangeError(context.getResources().getString(StringIds.parseError));
        }

    }

    private void handleEditError(VolleyError error) {

        // Auth failures go to the hosting activity, which must implement FragmentNavigator, and this
        // runs even if the fragment has been detached.
        if (error instanceof AuthFailureError) {

            // the hosting activity handles re-authentication
            FragmentNavigator navigator = (FragmentNavigator) context;
            navigator.showLogin();

        } else {

            if (!view.isFragmentAdded()) {
                return;
            }

            view.showPasswordChangeError(context.getResources().getString(StringIds.connectionError));

        }

    }

}
