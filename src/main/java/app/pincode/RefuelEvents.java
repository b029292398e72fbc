package app.pincode;

public interface RefuelEvents {
    void onTransactionStarted(String transactionGuid, boolean isEditMode);
    void onTransactionResult(String errorMsg, Boolean success);
    boolean isReady();
}
