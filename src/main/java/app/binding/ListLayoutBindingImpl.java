/*
 * Binds the loading and empty flags of a list screen to a progress bar and the empty-state text,
 * both through ViewUtils.setVisible. setLoading and setEmpty store their flag, set their own dirty
 * bit and request a rebind. executeBindings updates only the view whose bit, or the full-rebind
 * bit, is set. setViewModel only stores the view model; it sets no bit, requests no rebind, and no
 * binding step reads it.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import res.ViewIds;
import app.helpers.ViewUtils;
import app.receipts.ReceiptListViewModel;

public class ListLayoutBindingImpl extends ListLayoutBinding {

    private static final SparseIntArray VIEW_IDS;

    private long dirtyFlags = -1L;
    private final ConstraintLayout rootLayout;
    private final ProgressBar progressBar;

    public ListLayoutBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Nine slots: six come from VIEW_IDS, and the root, empty text and progress bar (slots 0
        // to 2) come from binding tags.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, null, VIEW_IDS));
    }

    private ListLayoutBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (RelativeLayout) bindings[6], (TextView) bindings[1], (RecyclerView) bindings[5],
                (RelativeLayout) bindings[4], (SwipeRefreshLayout) bindings[3], (TextView) bindings[7], (ImageButton) bindings[8]);
        rootLayout = (ConstraintLayout) bindings[0];
        rootLayout.setTag(null);
        progressBar = (ProgressBar) bindings[2];
        progressBar.setTag(null);
        emptyText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Ids 6, 10 and 2 map to the three setters; a null Boolean for id 6 or 2 fails to unbox
        // with NullPointerException.
        if (6 == variableId) {
            setEmpty((Boolean) value);
        } else if (10 == variableId) {
            setViewModel((ReceiptListViewModel) value);
        } else if (2 == variableId) {
            setLoading((Boolean) value);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void setLoading(boolean showLoading) {
        this.showLoading = showLoading;
        synchronized (this) {
            // Bit 4 marks the loading change and is matched by mask 12 in executeBindings.
            this.dirtyFlags |= 4L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void setEmpty(boolean showEmpty) {
        this.showEmpty = showEmpty;
        synchronized (this) {
            // Bit 1 marks the empty change and is matched by mask 9.
            this.dirtyFlags |= 1L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    public void setViewModel(ReceiptListViewModel viewModel) {
        // Without a dirty bit or notifyPropertyChanged, observers of the binding are not told
        // about this change.
        this.viewModel = viewModel;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 8 makes both masks match, so the first pass sets both views.
            this.dirtyFlags = 8L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        final long flags;
        // Bits are read and cleared under the lock so that a setter on another thread cannot lose
        // its bit.
        synchronized (this) {
            flags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        final boolean _showEmpty = this.showEmpty;
        final boolean _showLoading = this.showLoading;
        // bit 0: showEmpty changed, bit 2: showLoading changed, bit 3: full rebind
        final boolean emptyChanged = (9L & flags) != 0L;
        // Mask 12 means loading or full rebind; setEmpty(true) alone gives flags 1, so only the
        // empty text is updated and the progress bar keeps its state.
        if ((flags & 12L) != 0L) {
            ViewUtils.setVisible(this.progressBar, _showLoading);
        }
        if (emptyChanged) {
            ViewUtils.setVisible(this.emptyText, _showEmpty);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    static {
        VIEW_IDS = new SparseIntArray();
        VIEW_IDS.put(ViewIds.swipe_refresh, 3);
        VIEW_IDS.put(ViewIds.footer, 4);
        VIEW_IDS.put(ViewIds.recycler_view, 5);
        VIEW_IDS.put(ViewIds.list_container, 6);
        VIEW_IDS.put(ViewIds.list_title, 7);
        VIEW_IDS.put(ViewIds.action_button, 8);
    }
}
