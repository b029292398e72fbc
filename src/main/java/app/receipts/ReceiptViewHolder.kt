/*
 * Binds one receipt row by giving its layout the shared list view model and the row's position,
 * and the layout reads the row's data from them.
 */
package app.receipts

import androidx.recyclerview.widget.RecyclerView
import app.BR
import app.binding.PageBinding

/**
 * View holder for receipts list.
 */
class ReceiptViewHolder(val binding: PageBinding) :
        RecyclerView.ViewHolder(binding.root) {

    fun bind(viewModel: ReceiptListViewModel, position: Int) {
        binding.setVariable(BR.viewModel, viewModel)
        binding.setVariable(BR.position, position)
        binding.executePendingBindings()
    }

}
