/*
 * Registers a new customer account by POSTing an email-and-password form to the payment backend
 * through Volley, and reports the outcome to a RegistrationCallback. The callback's isActive flag
 * gates the request and every later report, so nothing is delivered once the session is gone. A
 * reply's Success field decides between the succeeded and failed callbacks, and the server's
 * Message is passed along with either one. Unreadable JSON and network errors become localized
 * error strings, while an authentication failure sends the user to the login screen through the
 * hosting activity.
 */
package app.api;

import res.IntegerIds;
import res.StringIds;

import android.content.Context;

import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.registration.RegistrationCallback;

import host.FragmentNavigator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import app.network.BasicAuth;

public class CustomerRegistrar {

    private Context context;
    private RegistrationCallback session;

    public CustomerRegistrar(RegistrationCallback session, Context context) {
        this.session = session;
        this.context = context;
    }

    /**
     * Returns without sending when the session is already inactive. pwd1 and pwd2 are sent
     * unchanged as Password and ConfirmPassword, and they are not compared here.
     */
    public void registerByEmail(final String email, final String firstName, final String lastName, final String pwd1, final String pwd2) {

        if (!session.isActive()) {
            return;
        }

        String url = PaymentConfig.paymentMethod + "/api/controllers/user/RegisterCustomerWithPasswordByEmail";

        Request<String> req = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {

                    JSONObject response_body = new JSONObject(response);

                    // A missing Success or Message key throws JSONException and lands in the catch
                    // below, so even a successful registration reply without a Message is reported
                    // as a parse error.
                    if (!response_body.getString("Success").equals("true")) {

                        // Checked again because the reply arrives asynchronously, and the session
                        // may have ended while the request was in flight.
                        if (!session.isActive()) {
                            return;
                        }

                        session.onRegistrationFailed(response_body.getString("Message"));

                    } else {

                        if (!session.isActive()) {
                            return;
                        }

                        session.onRegistrationSucceeded(response_body.getString("Message"));

                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    if (!session.isActive()) {
                        return;
                    }

                    session.onRegistrationFailed(context.getResources().getString(StringIds.parseError));
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // An auth failure goes to the hosting activity, so the context must implement
                // FragmentNavigator or this cast throws; the session is not told of the failure.
                if (error instanceof AuthFailureError) {

                    // the hosting activity handles re-authentication
                    FragmentNavigator navigator = (FragmentNavigator)context;
                    navigator.showLogin();

                } else {

                    if (!session.isActive()) {
                        return;
                    }

                    session.onRegistrationFailed(context.getResources().getString(StringIds.connectionError));

                }
            }
        }) {

            // Volley calls this when it builds the request body, so the fields are form-encoded at
            // send time and the payment-type preference is read then, not when registerByEmail was
            // called.
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("Email", email);
                params.put("FirstName", firstName);
                params.put("LastName", lastName);
                params.put("Password", pwd1);
                params.put("ConfirmPassword", pwd2);
                params.put("MobileApplicationId", "YOUR_MOBILE_APPLICATION_ID");

                String paymentType = PrefsUtils.getStringPref(context, "payment_type_value");

                // IsPSP is added only when the stored payment type matches the enum name of
                // OTHER_PAYMENT exactly; otherwise the key is left out rather than sent as false.
                if (paymentType.equals(PaymentConfig.PaymentType.OTHER_PAYMENT.name())) {
                    params.put("IsPSP", String.valueOf(true));
                }

                return params;
            }

        };

        int socketTimeout = context.getResources().getInteger(IntegerIds.requestTimeout);
        // Zero retries and a zero backoff multiplier give a single attempt, which times out after
        // the requestTimeout resource value in milliseconds.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0);
        req.setRetryPolicy(policy);

        // Sent through the shared BasicAuth queue, with no session cookie.
        BasicAuth.instance.add(context.getApplicationContext(), req);

    }

}
