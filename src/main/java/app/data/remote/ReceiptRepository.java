package app.data.remote;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.helpers.PaymentConfig;
import app.helpers.PrefsUtils;
import app.model.ApiResource;
import app.model.ReceiptDto;
import app.model.ReceiptODataResponse;
import app.network.BasicAuth;
import app.receipts.ReceiptListener;
import res.IntegerIds;

/**
 * Loads receipts from the backend: the paged history and the receipt of the last transaction.
 */
public class ReceiptRepository {

    /**
     * GET {base}/api/controllers/receipt/GetLastReceipt: the receipt of the user's transaction that
     * finished last goes to openReceiptFragment; no receipt, or a failed request, to
     * showReceiptPrompt with the reason.
     */
    public void fetchReceiptDetail(Context context, ReceiptListener listener) {
        String url = PaymentConfig.paymentMethod + "/api/controllers/receipt/GetLastReceipt";
        send(context, url, response -> {
            ReceiptDto receipt;
            try {
                // An empty body parses to null and is reported below as NO_RECEIPT.
                receipt = new Gson().fromJson(response, ReceiptDto.class);
            } catch (JsonParseException exc) {
                // A parse error without a message reports the text "null".
                listener.showReceiptPrompt(String.valueOf(exc.getMessage()));
                return;
            }
            if (receipt != null) {
                listener.openReceiptFragment(receipt);
            } else {
                listener.showReceiptPrompt("NO_RECEIPT");
            }
        }, error -> listener.showReceiptPrompt(errorMessage(error)));
    }

    /**
     * GET {base}/api/controllers/receipt/GetReceipts/{page}/{pageSize}, pages counting from 1,
     * newest first. An answer refused as unauthorized comes as an error whose message is
     * "UNAUTHORIZED".
     */
    public LiveData<ApiResource<List<ReceiptDto>>> fetchReceipts(Application application, int page, int pageSize) {
        MutableLiveData<ApiResource<List<ReceiptDto>>> result = new MutableLiveData<>();
        String url = PaymentConfig.paymentMethod + "/api/controllers/receipt/GetReceipts/" + page + "/" + pageSize;
        // setValue, not postValue, so the value is set at once. This needs the main thread, where
        // Volley's default delivery calls these listeners.
        send(application, url, response -> {
            try {
                ReceiptODataResponse body = new Gson().fromJson(response, ReceiptODataResponse.class);
                // A missing body or value becomes an empty page, not an error.
                List<ReceiptDto> receipts = body == null || body.getValue() == null ? new ArrayList<>() : body.getValue();
                result.setValue(ApiResource.ResourceFactory.success(receipts));
            } catch (JsonParseException exc) {
                result.setValue(ApiResource.ResourceFactory.error(String.valueOf(exc.getMessage()), null));
            }
        }, error -> result.setValue(ApiResource.ResourceFactory.error(errorMessage(error), null)));
        // Returned before any answer arrives. It holds no value until the request ends.
        return result;
    }

    /**
     * Sends a GET with the session cookie through the shared queue; the news use it too.
     */
    public static void send(Context context, String url, Response.Listener<String> onResponse,
                             Response.ErrorListener onError) {
        StringRequest request = new StringRequest(Request.Method.GET, url, onResponse, onError) {
            @Override
            public Map<String, String> getHeaders() {
                // Built in getHeaders, so the token is read when the request is performed, not
                // when it is built.
                Map<String, String> headers = new HashMap<>();
                headers.put("Cookie", "ASP_COOKIE=" + PrefsUtils.getStringPref(context, "access_token"));
                return headers;
            }
        };
        // One attempt with no retries and no backoff. The timeout, in milliseconds, comes from the
        // timeoutMs resource.
        request.setRetryPolicy(new DefaultRetryPolicy(context.getResources().getInteger(IntegerIds.timeoutMs), 0, 0f));
        BasicAuth.instance.add(context, request);
    }

    /**
     * "UNAUTHORIZED" for a 401 answer, else what Volley tells of the failure.
     */
    public static String errorMessage(VolleyError error) {
        // Only 401 maps to UNAUTHORIZED. Other status codes fall through to Volley's message.
        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
            return "UNAUTHORIZED";
        }
        // With no message, the class name is used, for example "TimeoutError".
        return error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
    }
}
