/*
 * Tells the payment service to end the current session. It sends the access token captured at
 * construction as a cookie and the device id as a form field, makes one attempt with the session
 * timeout from resources, and discards both outcomes.
 */
package app.api;

import res.IntegerIds;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;

import app.network.BasicAuth;

/**
 * The token is fixed when the object is built, so a token cleared or replaced afterwards does not
 * change what this instance sends.
 */
public class SessionDeleter {
    private Context context;
    private String accessToken;

    public SessionDeleter(Context context) {
        this.context = context;
        accessToken = PrefsUtils.getStringPref(context, "access_token");
    }

    private String getAccessToken() {
        return accessToken;
    }


    public void deleteSession() {
        String url = PaymentConfig.paymentMethod + "/api/controllers/account/DeleteSession";

       StringRequest request =
                new StringRequest(Request.Method.POST,
                        url,
                        SessionDeleter::onDeleteSessionResponse,
                        SessionDeleter::onDeleteSessionError) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        // ComesFromWebsite is always "false" here, and the device id is read from
                        // preferences when the body is built.
                        params.put("ComesFromWebsite", String.valueOf(false));
                        params.put("DeviceIMEI", PrefsUtils.getStringPref(SessionDeleter.this.context, "device_id_key"));
                        return params;
                    }



                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Cookie", "ASP_COOKIE=" + getAccessToken());
                        return headers;
                    }
                };
        // This is the only request in these classes that uses sessionTimeoutMs instead of
        // timeoutMs.
        request.setRetryPolicy(new DefaultRetryPolicy(
                context.getResources().getInteger(IntegerIds.sessionTimeoutMs), 0, 0f
        ));
        BasicAuth.instance.add(context, request);

    }

    // The result of the session deletion is ignored.
    private static void onDeleteSessionResponse(String response) {

    }

    /**
     * Failures are dropped as well, so the caller gets no signal either way, and with zero retries
     * a failed deletion is not attempted again.
     */
    private static void onDeleteSessionError(VolleyError exc) {

    }

}
