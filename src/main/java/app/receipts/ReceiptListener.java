package app.receipts;

import app.model.ReceiptDto;

/**
 * Receives the receipt of the transaction that just finished, or the message that there is none.
 */
public interface ReceiptListener {

    void openReceiptFragment(ReceiptDto receipt);

    /**
     * Called instead of openReceiptFragment when there is no receipt to show.
     */
    void showReceiptPrompt(String message);
}
