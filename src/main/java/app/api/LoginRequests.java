/*
 * Performs guest and credential logins against the payment service's account controller and
 * reports the resulting UserSession to a LoginCallback. Each login posts form fields with a Basic
 * Authorization header from BasicAuth, makes a single attempt and queues with the application
 * context. Replies are parsed with Gson. A failed login is turned into an ApiResult that holds the
 * raw JSON and an ApiException whose message is the server's login field. Credential logins also
 * attach the station and pump objects when the reply carries them.
 */
package app.api;

import res.IntegerIds;
import res.StringIds;

import app.config.LoginCallback;
import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.model.ApiException;
import app.model.ApiResult;
import app.model.FuelPump;
import app.model.GasStation;
import app.model.UserSession;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.network.BasicAuth;

public class LoginRequests {
    /**
     * Captured once in the constructor, so a device id saved afterwards is not seen by this
     * instance.
     */
    private String deviceId;
    private Context context;
    private LoginCallback callback;

    public LoginRequests(LoginCallback callback, Context context) {
        this.context = context;
        this.callback = callback;
        deviceId = PrefsUtils.getStringPref(context, "device_id_key");
    }

    /**
     * Logs in as a guest, using the device id both as the username and as the device identifier,
     * with IsPSP always "true".
     */
    public void logInGuest() {
        if (!callback.isActive()) {
            return;
        }

        String url = PaymentConfig.paymentMethod + "/api/controllers/account/LogInGuest";

       Request<String> request =
                new StringRequest(Request.Method.POST, url,
                        response -> handleLogInGuestResponse(response),
                        error -> handleLogInGuestError(error)) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("Content-Type", "application/json");
                        params.put("Username", deviceId);
                        params.put("MobileApplicationId", "YOUR_MOBILE_APPLICATION_ID");
                        params.put("DeviceIMEI", deviceId);
                        params.put("IsPSP", String.valueOf(true));
                        params.put("GrantType", "password");
                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        // The Basic token is fetched when Volley builds the headers, not when the
                        // request is created.
                        headers.put("Authorization", "Basic " + BasicAuth.instance.getToken(context));
                        return headers;
                    }


                };

        request.setRetryPolicy(new DefaultRetryPolicy(
                context.getResources().getInteger(IntegerIds.timeoutMs), 0, 0f
        ));
        BasicAuth.instance.add(context.getApplicationContext(), request);
    }
    /**
     * A guest login succeeds only when the login field equals "success". Any other value is
     * reported with the whole reply and the login text as the exception message.
     */
    private void handleLogInGuestResponse(String response) {
        if (!callback.isActive()) {
            return;
        }

        try {
            UserSession userSession = new Gson()
                    .fromJson(response, UserSession.class);
            if (userSession == null) {
                throw new ApiException(context.getString(StringIds.parseErrorMessage));
            }

            if ("success".equals(userSession.getLogin())) {
                callback.onGuestLoggedIn(userSession, null);

            } else {
                JSONObject object = new JSONObject(response);
                // If the reply has no login key, getString throws JSONException, which the catch
                // below reports instead.
                ApiResult result = new ApiResult(object, new ApiException(object.getString("login")));
                callback.onGuestLoggedIn(null, result);
            }

        } catch (Exception exc) {
            // Activity is checked again here because the listener may have gone inactive during
            // parsing.
            if (callback.isActive()) {
                callback.onGuestLoggedIn(null, new ApiResult(null, exc));
            }
        }
    }

    private void handleLogInGuestError(VolleyError exc) {
        if (callback.isActive()) {
            callback.onGuestLoggedIn(null, new ApiResult(null, exc));
        }
    }

    /**
     * Logs in with credentials. The autorelogin flag is sent as TryAgainLogin.
     */
    public void logIn(
            final String username,
            final String password,
            final boolean autorelogin
    ) {


        if (!callback.isActive()) {
            return;
        }
        String url = PaymentConfig.paymentMethod + "/api/controllers/account/login";

       Request<String> request =
                new StringRequest(Request.Method.POST, url,
                        this::handleLoginResponse,
                        this::handleLoginError) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("Content-Type", "application/json");
                        params.put("Username", username);
                        params.put("Password", password);
                        params.put("MobileApplicationId", "YOUR_MOBILE_APPLICATION_ID");
                        params.put("DeviceIMEI", deviceId);
                        params.put("TryAgainLogin", String.valueOf(autorelogin));
                        String currentPaymentTypeFromPrefs = PrefsUtils.getStringPref(LoginRequests.this.context, "payment_type_value");
                        // IsPSP is "true" only when the stored payment type equals OTHER_PAYMENT's
                        // name. It is evaluated when Volley builds the body, so a payment type
                        // changed before sending is picked up.
                        params.put("IsPSP", String.valueOf(currentPaymentTypeFromPrefs.equals(PaymentConfig.PaymentType.OTHER_PAYMENT.name())));
                        params.put("GrantType", "password");

                        return params;
                    }


                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Authorization", "Basic " + BasicAuth.instance.getToken(context));
                        return headers;
                    }



                };

        request.setRetryPolicy(new DefaultRetryPolicy(
                context.getResources().getInteger(IntegerIds.timeoutMs), 0, 0f
        ));
        BasicAuth.instance.add(context.getApplicationContext(), request);
    }

    /**
     * Here any non-empty login field counts as success, unlike the guest path, which requires
     * "success"; an empty string is the failure case.
     */
    private void handleLoginResponse(String response) {
        if (!callback.isActive()) {
            return;
        }

        try {
            UserSession userSession = new Gson()
                    .fromJson(response, UserSession.class);
            if (userSession == null) {
                throw new ApiException(context.getString(StringIds.parseErrorMessage));

            }

            // A null login field throws NullPointerException, which the catch reports as an error.
            if (!userSession.getLogin().isEmpty()) {
                JSONObject object = new JSONObject(response);
                // For a JSON null, getString returns the text "null", so that text and an empty
                // string both mean there is no station. Otherwise the nested object's JSON text is
                // parsed again with Gson.
                if (object.has("station") && !object.getString("station").equals("null") && !object.getString("station").equals("")) {
                    GasStation gasStation = new Gson().fromJson(object.getString("station"), GasStation.class);
                    userSession.setStation(gasStation);
                }
                if (object.has("pump") && !object.getString("pump").equals("null") && !object.getString("pump").equals("")) {
                    FuelPump fuelPump = new Gson().fromJson(object.getString("pump"), FuelPump.class);
                    userSession.setPump(fuelPump);
                }
                callback.onLoggedIn(userSession, null);
            } else {
                JSONObject object = new JSONObject(response);
                callback.onLoggedIn(null, new ApiResult(object, new ApiException(object.getString("login"))));
            }

        } catch (Exception exc) {
            callback.onLoggedIn(null, new ApiResult(null, exc));
        }
    }

    /**
     * Network failures skip parsing and reach onLoggedIn with the VolleyError as the cause.
     */
    private void handleLoginError(VolleyError exc) {
        if (!callback.isActive()) {
            return;
        }
        callback.onLoggedIn(null, new ApiResult(null, exc));
    }
}
