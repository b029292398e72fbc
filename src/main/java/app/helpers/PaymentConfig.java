package app.helpers;

import android.content.Context;

/**
 * Holds the backend base URL (paymentMethod) and the payment types as shared static state.
 */
public class PaymentConfig {
    /**
     * The backend base URL; null until initBaseUrl runs at start.
     */
    public static String paymentMethod = null;

    /**
     * Sets the backend base once at start, before the first request: the server URL saved in the
     * login screen's override field when there is one, else the default server.
     */
    public static void initBaseUrl(Context context) {
        String url = PrefsUtils.getStringPref(context, "user_server_url");
        paymentMethod = url.equals("") ? "https://staging.example/WebAPI" : url;
    }

    public enum PaymentType {
        FUEL_CARD_PAYMENT,
        OTHER_PAYMENT
    }
}
