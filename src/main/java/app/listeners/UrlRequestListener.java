package app.listeners;

import app.model.ApiResult;

/**
 * Receives the raw reply of UrlRequester, or null and the error.
 */
public interface UrlRequestListener {

    boolean isActive();

    void onResult(String response, ApiResult error);
}
