package app.stations;

/**
 * Receives the raw product list of ProductsRequest, or "authorization_error" / "" on failure.
 */
public interface ProductListener {

    /**
     * False when the receiver can no longer take a result.
     */
    boolean isReady();

    void onProductsReceived(String response);

    void onProductsFailed(String error);
}
