package app.helpers;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scroll listener that asks for more items when the list nears its end.
 */

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    // Total item count recorded when the last load finished
    public static int previousTotal;

    /**
     * True while waiting for the item count to grow after a load request.
     */
    private boolean isLoading = true;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Number of child views currently attached
        int visibleItemCount = recyclerView.getChildCount();
        // Total number of items known to the layout manager
        int totalItemCount = recyclerView.getLayoutManager().getItemCount();
        // Position of the first item currently shown
        int firstVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

        // The item count grew, so the pending load has finished
        if (isLoading && totalItemCount > previousTotal) {
            isLoading = false;
            // This is static, so every instance shares it; it should be reset when a list starts
            // over, or a shorter new list never leaves the loading state.
            previousTotal = totalItemCount;
        }

        // Load more once the end is within 5 items of the shown range
        if (!isLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItemPosition + 5)) {
            onLoadMore();
            // Prevent repeated requests until the new items arrive
            isLoading = true;
        }
    }

    // Called when more items should be loaded
    public abstract void onLoadMore();
}
