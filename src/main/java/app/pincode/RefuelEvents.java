/*
 * Callbacks reporting transaction start or failure, plus a readiness check.
 */
package app.pincode;

public interface RefuelEvents {
    void onTransactionStarted(String transactionGuid, boolean saveInPrefs);
    void onTransactionResult(String errorMsg, Boolean isLocalError);
    boolean isReady();
}
