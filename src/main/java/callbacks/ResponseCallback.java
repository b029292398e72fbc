package callbacks;

import app.model.ApiResult;
import app.model.SimpleResponse;

/**
 * Receives the reply of DeviceSubscription: a response, or null and the error.
 */
public interface ResponseCallback {

    /**
     * False when the receiver can no longer take the reply.
     */
    boolean isReady();

    void deliver(SimpleResponse response, ApiResult error);
}
