/*
 * Pairs a JSON response with the exception that came with it; only the response has a getter, and
 * the no-argument constructor leaves both null.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ApiResult implements Serializable {
    private JSONObject response;

    public JSONObject getResponse() {
        return response;
    }

    private Exception error;

    public ApiResult(){}

    public ApiResult(JSONObject response, Exception error) {
        this.response = response;
        this.error = error;
    }
}
