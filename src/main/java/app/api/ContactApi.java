/*
 * Posts a contact form to the user SendContactEmail endpoint and reports the outcome to a
 * FormView. The form carries first name, last name, email, message and a MobileApplicationId. The
 * JSON reply's "Success" string picks onContactSent or onContactError, and either one gets the
 * server's Message. Parse failures and network errors send localized strings instead. The send
 * itself and each callback are skipped whenever listener.canUpdateUi() is false.
 */
package app.api;

import res.IntegerIds;
import res.StringIds;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.userform.FormView;

import app.helpers.PaymentConfig;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import app.network.BasicAuth;

public class ContactApi {

    private FormView listener;
    private Context context;

    public ContactApi(FormView listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Success must be exactly the string "true". A reply missing Success or Message throws
     * JSONException and is reported with the parse-error text.
     */
    private void handleContactResponse(String response) {
        try {
            JSONObject resp = new JSONObject(response);
            if (resp.getString("Success").equals("true")) {
                if (!listener.canUpdateUi()) return;
                listener.onContactSent(resp.getString("Message"));
            } else {
                if (!listener.canUpdateUi()) return;
                listener.onContactError(resp.getString("Message"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (!listener.canUpdateUi()) return;
            listener.onContactError(context.getResources().getString(StringIds.parseError));
        }
    }

    /**
     * Any Volley failure becomes the generic network-error string; the error detail is discarded.
     */
    private void handleContactError(VolleyError error) {
        if (!listener.canUpdateUi()) return;
        listener.onContactError(context.getResources().getString(StringIds.networkError));
    }

    public void sendContactEmail(final String firstName, final String lastName, final String email, final String message) {
        if (!listener.canUpdateUi()) return;

        // Send email with contact info
        String url = PaymentConfig.paymentMethod + "/api/controllers/user/SendContactEmail";
        StringRequest jsonArrayRequest = new StringRequest(Request.Method.POST, url,
                this::handleContactResponse,
                this::handleContactError) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("FirstName", firstName);
                params.put("LastName", lastName);
                params.put("Email", email);
                params.put("Message", message);
                params.put("MobileApplicationId", "YOUR_MOBILE_APPLICATION_ID");
                return params;
            }
        };

        // The timeout is read from resources and retries are zero, so Volley does not post the
        // same message a second time.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                context.getResources().getInteger(IntegerIds.timeout),
                0,
                0));
        BasicAuth.instance.add(context, jsonArrayRequest);
    }

}
