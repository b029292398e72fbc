/*
 * Reserves an indoor fueling slot at a gas station by POSTing the station's identifiers to the
 * payment backend, with the stored access token as a cookie, and then interprets the JSON reply
 * for a ReservationView. Before it decides success or failure, the reply handler saves two flags
 * from the server, IgnorePin and RequestMileage, into preferences, even when the view is no longer
 * active. A success status hands the TransactionMatchCode and the mileage flag to the view. Other
 * statuses show the server's Code, and empty, unparsable or failed replies show localized error
 * strings.
 */
package app.api;

import res.IntegerIds;
import res.StringIds;

import android.content.Context;

import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.model.GasStation;
import stations.ReservationView;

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

public class ReservationApi {

    private ReservationView view;
    private Context context;

    public ReservationApi(ReservationView view, Context context) {
        this.view = view;
        this.context = context;
    }

    private String getAccessToken() {

        return PrefsUtils.getStringPref(context, "access_token");

    }

    /**
     * Called on every parsed reply, so a reply without RequestMileage resets the stored preference
     * to false.
     */
    private void saveRequestMileage(boolean requestMileage) {

        PrefsUtils.putBooleanPref(context, "request_mileage", requestMileage);

    }

    /**
     * The same GasStation instance is captured for both the form fields and the success callback,
     * so the view receives the station it asked to reserve.
     */
    public void reserveIndoor(final GasStation gasStation) {

        if (!view.isActive()) {
            return;
        }

        String url = PaymentConfig.paymentMethod + "/api/controllers/filling/ReserveIndoor";

        StringRequest req = new StringRequest(Request.Method.POST,
                url, response -> handleReserveResponse(gasStation, response), error -> handleReserveError(error)) {

            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("StationGuid", gasStation.getGuid());
                params.put("CardAcceptorID", gasStation.getCardAcceptorId());
                params.put("StationName", gasStation.getName());

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Cookie", "ASP_COOKIE=" + getAccessToken());
                return headers;
            }

        };

        int socketTimeout = context.getResources().getInteger(IntegerIds.requestTimeout);
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 0);
        req.setRetryPolicy(policy);

        BasicAuth.instance.add(context, req);

    }

    private void handleReserveResponse(final GasStation gasStation, String response) {

        // An empty body skips JSON parsing entirely and is shown as its own error, separate from a
        // parse failure.
        if (!response.equals("")) {

            try {

                JSONObject response_body = new JSONObject(response);

                String status = response_body.get("Status").toString();

                // IgnorePin is written only when present, so an absent key leaves the previously
                // stored value in place. A present value that is not a boolean throws and is
                // reported as a parse error.
                if (response_body.has("IgnorePin")) {

                    PrefsUtils.putBooleanPref(context, "ignore_pin_flag", response_body.getBoolean("IgnorePin"));

                }

                boolean requestMileage = false;

                if (response_body.has("RequestMileage")) {
                    if (response_body.getBoolean("RequestMileage")) {
                        requestMileage = true;
                    }
                }

                saveRequestMileage(requestMileage);

                // The else-if also runs when the status is success but the view is inactive; its
                // own isActive check then fails, so nothing is shown. Status is compared
                // case-sensitively, so any other spelling counts as a failure.
                if (status.equals("success") && view.isActive()) {

                    // TransactionMatchCode is required only for a success, so a failure reply
                    // without it still shows its Code.
                    String reservationToken = response_body.getString("TransactionMatchCode");
                    view.onReserveSuccess(gasStation, reservationToken, requestMileage);

                } else if (view.isActive()) {

                    String errorCode = response_body.getString("Code");

                    // The second argument is false only for codes sent by the server; the messages
                    // produced locally below pass true.
                    view.showError(errorCode, false);

                }

            } catch (JSONException e) {

                e.printStackTrace();

                if (!view.isActive()) {
                    return;
                }

                view.showError(context.getResources().getString(StringIds.parseError), true);

            }

        } else {

            if (!view.isActive()) {
                return;
            }

            view.showError(context.getResources().getString(StringIds.emptyResponseError), true);

        }


    }

    private void handleReserveError(VolleyError error) {

        // An auth failure is passed to the hosting activity, which must implement FragmentNavigator;
        // the view gets no error.
        if (error instanceof AuthFailureError) {

            // the hosting activity handles re-authentication
            FragmentNavigator navigator = (FragmentNavigator) context;
            navigator.showLogin();

        } else {

            if (!view.isActive()) {
                return;
            }

            view.showError(context.getResources().getString(StringIds.connectionError), true);

        }

    }

}
