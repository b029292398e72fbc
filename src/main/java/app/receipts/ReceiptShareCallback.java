package app.receipts;

import android.net.Uri;

import java.util.List;

/**
 * Receives the images of the receipts to share, or null when they could not be made.
 */
public interface ReceiptShareCallback {

    /**
     * ShareReceiptsTask calls this on the main thread, with null when it fails.
     */
    void shareReceipts(List<Uri> uris);
}
