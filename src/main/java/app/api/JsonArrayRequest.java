/*
 * Volley request that sends an optional JSONObject as the body and parses the reply as a top-level
 * JSONArray, with parse failures reported as ParseError.
 */
package app.api;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

public class JsonArrayRequest extends JsonRequest<JSONArray> {
    public JsonArrayRequest(
            int method,
            String url,
            JSONObject jsonRequest,
            Response.Listener<JSONArray> listener,
            Response.ErrorListener errorListener) {
        // A null jsonRequest sends no body, and otherwise the object's compact JSON text is sent.
        super(method,
                url,
                (jsonRequest == null) ? null : jsonRequest.toString(),
                listener,
                errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes the bytes with the charset from the Content-Type header, defaulting to UTF-8
            // when the header names none.
            String json = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(
                            response.headers,
                            "utf-8"));
            // Cache entries come from the response headers, so Volley's cache honours the server's
            // caching directives for this array.
            return Response.success(
                    new JSONArray(json),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Either failure reaches the error listener as a ParseError wrapping the cause, never
            // as a thrown exception.
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

}
