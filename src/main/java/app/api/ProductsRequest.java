/*
 * Fetches the station product list with the session cookie and hands the raw response string to a
 * ProductListener without parsing it. A failure reports "authorization_error" for an
 * authentication failure and an empty message otherwise. Each request makes a single attempt, and
 * callbacks are skipped while the listener is not ready.
 */
package app.api;

import res.IntegerIds;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.stations.ProductListener;

import app.network.BasicAuth;

public class ProductsRequest {

    private ProductListener view;
    private Context context;

    public ProductsRequest(ProductListener view, Context context) {
        this.view = view;
        this.context = context;
    }

    /**
     * Read from preferences at header-building time, so the cookie reflects the latest stored
     * token.
     */
    private String getAccessToken() {
        return PrefsUtils.getStringPref(context, "access_token");
    }

    public void fetchProducts() {
        if (view == null || !view.isReady()) {
            return;
        }

        String url = PaymentConfig.paymentMethod + "/api/controllers/station/GetProductsForStations";

       StringRequest request = new StringRequest(Request.Method.GET, url,
                    this::handleProductsResponse,
                    this::handleProductsError) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cookie", "ASP_COOKIE=" + getAccessToken());
                    return headers;
                }


            };

        request.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(IntegerIds.timeoutMs),
                0, 0f));
        BasicAuth.instance.add(context, request);

    }

    /**
     * The body is passed on unchanged; parsing is left to the listener.
     */
    private void handleProductsResponse(String response) {
        if (!view.isReady()) {
            return;
        }
        view.onProductsReceived(response);

    }


    private void handleProductsError(VolleyError error) {
        if (!view.isReady()) {
            return;
        }
        // Callers tell an authentication failure apart only by this exact string; every other
        // failure yields the empty string.
        String message = "";
        if (error instanceof AuthFailureError) {
            message = "authorization_error";
        }
        view.onProductsFailed(message);
    }


}
