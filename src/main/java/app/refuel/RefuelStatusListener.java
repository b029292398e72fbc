/*
 * Contract for a screen that receives polled status and error replies and can stop polling.
 */
package app.refuel;

public interface RefuelStatusListener {
    void onStatusReceived(String status);

    boolean isAttached();

    void stopPolling();

    void onErrorReceived(String errorMessage);
}
