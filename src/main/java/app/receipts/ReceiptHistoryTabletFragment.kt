package app.receipts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import res.LayoutIds
import res.ViewIds

/**
 * The receipt history on tablets: the list of receipts beside the pane in which the list opens
 * the chosen receipt.
 */
class ReceiptHistoryTabletFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(LayoutIds.fragment_receipt_history_tablet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On recreation the child fragment manager restores the list on its own. Adding it again
        // here would put a second list in the container.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                    .add(ViewIds.receipt_list_container, ReceiptListFragment(), "RECEIPT_HISTORY_FRAGMENT")
                    .commit()
        }
    }
}
