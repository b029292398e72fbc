/*
 * Concrete binding for the card row. The constructor finds views through mapBindings, puts them in
 * the parent's slots, creates a click dispatcher and marks everything dirty. Each setter stores
 * its value, sets its bit in dirtyFlags and requests a rebind. executeBindings takes and clears
 * the flags under the lock, updates the title from the item and, on a full invalidation only,
 * attaches the click listener. A click then reaches onClick, which forwards the current item to
 * the current presenter.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CardItemBindingImpl extends CardItemBinding implements app.callback.OnClickDispatcher.Listener {

    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Maps view ids to slots in the bindings array. The root (slot 0) and the title (slot 1)
        // are found by their binding tags instead, and the constructor clears those tags.
        sViewsWithIds.put(res.ViewIds.card_view, 2);
        sViewsWithIds.put(res.ViewIds.card_icon, 3);
    }

    @NonNull
    private final androidx.cardview.widget.CardView root;

    @Nullable
    private final android.view.View.OnClickListener clickCallback;

    /**
     * Bits: 0x1 means the item changed, 0x2 the presenter changed, 0x4 a full invalidation. The
     * constructor replaces this starting value through invalidateAll.
     */
    private long dirtyFlags = -1L;

    public CardItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 4 is the size of the bindings array, covering slots 0 to 3.
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }

    private CardItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
                (androidx.cardview.widget.CardView) bindings[2],
                (android.widget.ImageView) bindings[3],
                (android.widget.TextView) bindings[1]);
        this.root = (androidx.cardview.widget.CardView) bindings[0];
        this.root.setTag(null);
        this.titleView.setTag(null);
        setRootTag(root);
        clickCallback = new app.callback.OnClickDispatcher(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int arg, @Nullable Object o) {
        boolean result = true;
        // These variable ids match the ones the setters pass to notifyPropertyChanged. Any other
        // id returns false.
        if (4 == arg) {
            setItem((app.model.FuelProduct) o);
        } else if (1 == arg) {
            setPresenter((app.cardselect.ItemClickHandler) o);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, @Nullable Object object, int fieldId) {
        return false;
    }

    public void setPresenter(@Nullable app.cardselect.ItemClickHandler presenter) {
        this.presenter = presenter;
        synchronized (this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    public void setItem(@Nullable app.model.FuelProduct item) {
        this.item = item;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Reading and clearing the flags in one locked step means a setter running during this
            // pass re-marks its bit for the next pass instead of losing it.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        app.model.FuelProduct item = this.item;
        String itemToString = null;

        // Mask 0x5 means the item changed or a full invalidation happened. For example, setItem
        // after the first pass leaves 0x1: 0x1 & 0x5 is nonzero, so the title updates, while 0x1 &
        // 0x4 is zero, so the listener is not reattached.
        if ((dirtyFlags & 0x5L) != 0) {
            // item may be null here (handled below via null-check)
            if (item != null) {
                itemToString = item.getAdditionalProductText();
            }
        }

        if ((dirtyFlags & 0x4L) != 0) {
            this.root.setOnClickListener(clickCallback);
        }

        if ((dirtyFlags & 0x5L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, itemToString);
        }
    }

    @Override
    public final void onClick(int mSourceId, android.view.View callbackArg_0) {
        // Both fields are read at click time, so a presenter set later takes effect without a
        // rebind. With no presenter the click is dropped, and a null item is passed on as is.
        app.model.FuelProduct item = this.item;
        app.cardselect.ItemClickHandler presenter = this.presenter;

        if (presenter != null) {
            presenter.onItemClick(item);
        }
    }
}
