package app.receipts

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import app.data.remote.ReceiptRepository
import app.helpers.AbsentLiveData
import app.model.ApiResource
import app.model.ReceiptDto

/**
 * View model for the [ReceiptListFragment] screen.
 */
class ReceiptListViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: ReceiptRepository = ReceiptRepository()
    val progress =
        MutableLiveData<Boolean?>()
    val empty =
        MutableLiveData<Boolean?>()
    val receipts =
        MutableLiveData<List<ReceiptDto>>()
    val selectedReceipts =
        MutableLiveData<MutableList<ReceiptDto>>()
    val selectionMode =
        MutableLiveData<Boolean?>()
    val selectedReceipt =
        MutableLiveData<ReceiptDto?>()
    val pageSize = 20
    var page = 1
    var loadingInProgress = false

    /* Trigger API calls */
    private val refreshTrigger: MutableLiveData<Boolean?> = MutableLiveData()
    val receiptPages: LiveData<ApiResource<List<ReceiptDto>>> = (
        refreshTrigger
    ).switchMap { input: Boolean? ->
        if (input == true) loadPage() else AbsentLiveData.create()
    }

    /**
     * Loads the page that follows the receipts already in the list.
     */
    private fun loadPage(): LiveData<ApiResource<List<ReceiptDto>>> {
        // Clears the guard so the result of this request is processed once by the fragment.
        loadingInProgress = false
        page = 1
        // The page comes from the list size, e.g. 45 receipts with a page size of 20 gives page
        // 45/20+1 = 3; fewer than 20 always means page 1.
        if (receipts.value!!.size >= pageSize) {
            page = receipts.value!!.size / pageSize + 1
        }
        return repository.fetchReceipts(getApplication(), page, pageSize)
    }

    /**
     * Updates the underline list with newly added receipts.
     *
     * @param data receipts to append
     */
    fun appendReceipts(data: List<ReceiptDto>) {
        // Needs receipts to hold an ArrayList, which init and the fragment's resets provide; the
        // same list is mutated and set again so observers are notified.
        val list = receipts.value as ArrayList<ReceiptDto>
        list.addAll(data)
        receipts.value = list
    }

    fun selectReceipt(position: Int) {
        // init sets selectionMode to false, so the flag is never null here.
        if (selectionMode.value!!) {
            selectedReceipts.value?.add(receipts.value?.get(position)!!)
        }
        /* Open the receipt only if it is not selected */
        if (receipts.value!![position].isSelected != true) selectedReceipt.value =
            receipts.value!![position]
    }

    fun triggerRefresh(trigger: Boolean) {
        refreshTrigger.value = trigger
    }

    /**
     * Starts with empty mutable lists so the non-null assertions and the ArrayList cast elsewhere
     * hold.
     */
    init {
        receipts.value = ArrayList()
        selectedReceipts.value = ArrayList()
        selectionMode.value = false
        progress.value = false
        empty.value = false
    }
}
