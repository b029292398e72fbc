/*
 * Shows the news list in a RecyclerView whose row count follows the view model's news LiveData.
 * Each row binding gets the whole view model and its position rather than a single item, so the
 * news_layout expressions look the item up themselves.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.BR;
import app.binding.ProgressLayoutBinding;
import app.viewmodel.ListViewModel;
import res.LayoutIds;

/**
 * The rows of the news list, each bound to the view model and its position; a tap on a row goes
 * to the view model.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {

    private final ListViewModel viewModel;

    public NewsAdapter(ListViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @NonNull
    @Override
    public NewsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ProgressLayoutBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                LayoutIds.news_layout, parent, false);
        return new NewsViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull NewsViewHolder holder, int position) {
        // executePendingBindings applies both variables now, inside the bind pass, so a recycled
        // row is measured with its new content instead of showing the old content until the next
        // frame.
        holder.binding.setVariable(BR.viewModel, viewModel);
        holder.binding.setVariable(BR.position, position);
        holder.binding.executePendingBindings();
    }

    @Override
    public int getItemCount() {
        // A news list that has not loaded yet (a null value) gives zero rows.
        return viewModel.getNewsList().getValue() == null ? 0 : viewModel.getNewsList().getValue().size();
    }

    static class NewsViewHolder extends RecyclerView.ViewHolder {
        final ProgressLayoutBinding binding;

        NewsViewHolder(ProgressLayoutBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
