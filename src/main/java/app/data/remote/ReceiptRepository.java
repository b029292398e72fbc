package app.data.remote;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.LiveData;

import java.util.List;

import app.model.ApiResource;
import app.model.ReceiptDto;
import app.receipts.ReceiptListener;

/**
 * Loads receipts from the backend: the paged history and the receipt of the last transaction.
 */
public class ReceiptRepository {

    public void fetchReceiptDetail(Context context, ReceiptListener listener) {
        throw new UnsupportedOperationException("written with the receipts (cards and receipts issue)");
    }

    public LiveData<ApiResource<List<ReceiptDto>>> fetchReceipts(Application application, int page, int pageSize) {
        throw new UnsupportedOperationException("written with the receipts (cards and receipts issue)");
    }
}
