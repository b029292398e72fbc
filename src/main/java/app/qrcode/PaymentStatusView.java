/*
 * Callback contract for a screen that receives payment status JSON, reports readiness and stops
 * polling.
 */
package app.qrcode;

public interface PaymentStatusView {

    void onStatusReceived(String jsonResponse);

    boolean isReady();

    void stopPolling();
}
