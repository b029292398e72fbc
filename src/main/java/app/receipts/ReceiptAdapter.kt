package app.receipts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import app.binding.PageBinding
import res.LayoutIds

/**
 * The rows of the receipt history. A tap opens a receipt; a long press starts the selection of
 * receipts to share, in which a tap selects or deselects.
 */
class ReceiptAdapter(private val viewModel: ReceiptListViewModel) : RecyclerView.Adapter<ReceiptViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReceiptViewHolder {
        val binding: PageBinding = DataBindingUtil.inflate(LayoutInflater.from(parent.context),
                LayoutIds.receipt_history_layout, parent, false)
        return ReceiptViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ReceiptViewHolder, position: Int) {
        holder.bind(viewModel, position)
        // receipts is non-null whenever rows exist, because getItemCount returns 0 for null.
        val receipt = viewModel.receipts.value!![position]
        holder.binding.pageImage.visibility = if (receipt.isSelected) View.VISIBLE else View.GONE
        holder.binding.root.setOnClickListener {
            // Read at click time, because the bound position can be stale after rows move.
            val at = holder.bindingAdapterPosition
            // While selecting, a tap toggles the receipt. Otherwise it opens it.
            if (viewModel.selectionMode.value == true) toggleSelection(at) else viewModel.selectReceipt(at)
        }
        holder.binding.root.setOnLongClickListener {
            // Entered before toggling, so selectReceipt adds the receipt instead of opening it.
            viewModel.selectionMode.value = true
            if (!viewModel.receipts.value!![holder.bindingAdapterPosition].isSelected) {
                toggleSelection(holder.bindingAdapterPosition)
            }
            // Consumes the long press so that no tap follows it.
            true
        }
    }

    private fun toggleSelection(position: Int) {
        val receipt = viewModel.receipts.value!![position]
        // Flipped first, so the branch below sees the new state.
        receipt.isSelected = !receipt.isSelected
        // selectReceipt adds the receipt to the selection and, as it is selected, does not open it.
        if (receipt.isSelected) viewModel.selectReceipt(position) else viewModel.selectedReceipts.value?.remove(receipt)
        // Redraws the row so its check image follows isSelected.
        notifyItemChanged(position)
    }

    override fun getItemCount(): Int = viewModel.receipts.value?.size ?: 0
}
