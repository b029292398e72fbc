/*
 * Binds a FuelProduct's additional product text to the card label and routes card clicks to an
 * ItemClickHandler. The setters store their value, set a dirty bit and request a rebind.
 * executeBindings rewrites the label when the item changed and attaches the click listener only on
 * a full rebind. Clicks read item and listener at click time, so a later change to either takes
 * effect without reattaching the listener.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import res.ViewIds;
import androidx.databinding.adapters.TextViewBindingAdapter;
import app.callback.OnClickDispatcher;
import app.cardselect.ItemClickHandler;
import app.model.FuelProduct;

public class ItemCardBindingImpl extends ItemCardBinding implements OnClickDispatcher.Listener {

    private static final SparseIntArray VIEW_IDS;

    /**
     * Bit 1 is item, bit 2 is listener, and bit 4 is a full rebind.
     */
    private long dirtyFlags = -1L;
    private final CardView cardView;
    private final View.OnClickListener clickListener;

    public ItemCardBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Three slots: the icon comes from VIEW_IDS, and the card root and label come from binding
        // tags.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, null, VIEW_IDS));
    }

    private ItemCardBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (ImageView) bindings[2], (TextView) bindings[1]);
        labelText.setTag(null);
        cardView = (CardView) bindings[0];
        cardView.setTag(null);
        setRootTag(root);
        // Created once per binding with source id 1 and set on the card during the first full
        // bind.
        clickListener = new OnClickDispatcher(this, 1);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        boolean handled = true;
        // Id 4 sets the item and id 1 sets the listener; other ids return false.
        if (4 == variableId) {
            setItem((FuelProduct) value);
        } else if (1 == variableId) {
            setListener((ItemClickHandler) value);
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 4L;
        }
        requestRebind();
    }

    public void setListener(ItemClickHandler listener) {
        this.listener = listener;
        synchronized (this) {
            this.dirtyFlags |= 2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    public void setItem(FuelProduct item) {
        this.item = item;
        synchronized (this) {
            this.dirtyFlags |= 1L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    public final void onClick(int sourceId, View view) {
        // A null item is still passed to the handler; with no handler the click is dropped.
        FuelProduct model = this.item;
        ItemClickHandler handler = this.listener;
        if (handler != null) {
            handler.onItemClick(model);
        }
    }

    @Override
    protected void executeBindings() {
        final long flags;
        String _labelText = null;
        synchronized (this) {
            flags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        final FuelProduct _item = this.item;
        // Mask 5 means item or full rebind; a null item sets the label text to null.
        if ((5L & flags) != 0L) {
            if (_item != null) {
                _labelText = _item.getAdditionalProductText();
            }
        }
        if ((5L & flags) != 0L) {
            TextViewBindingAdapter.setText(this.labelText, _labelText);
        }
        // Bit 2 has no branch here because onClick reads the listener field directly.
        if ((flags & 4L) != 0L) {
            this.cardView.setOnClickListener(this.clickListener);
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
        VIEW_IDS.put(ViewIds.card_icon, 2);
    }
}
