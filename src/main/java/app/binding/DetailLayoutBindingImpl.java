/*
 * Binds a GasStation and a FuelPump to three text views: the pump number goes to titleText, the
 * station's full address to priceText and its name to footerText. Each setter stores its value,
 * ors its own dirty bit under the lock and requests a rebind. executeBindings takes the bits,
 * computes only the values whose own bit or the full-rebind bit is set, then writes the matching
 * views. The other ten mapped views are exposed but not bound here.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import res.ViewIds;
import androidx.databinding.adapters.TextViewBindingAdapter;
import app.model.FuelPump;
import app.model.GasStation;

public class DetailLayoutBindingImpl extends DetailLayoutBinding {

    private static final SparseIntArray VIEW_IDS;

    /**
     * Bit 1 is item, bit 2 is count, and bit 4 is a full rebind set by invalidateAll.
     */
    private long dirtyFlags = -1L;
    private final RelativeLayout rootLayout;

    public DetailLayoutBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Fourteen slots: ten come from VIEW_IDS, and the root plus the three bound text views
        // (slots 0 to 3) come from binding tags.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 14, null, VIEW_IDS));
    }

    private DetailLayoutBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (FrameLayout) bindings[9], (Button) bindings[12], (ConstraintLayout) bindings[6],
                (FrameLayout) bindings[7], (ImageView) bindings[8], (ConstraintLayout) bindings[5], (TextView) bindings[3],
                (ImageView) bindings[10], (TextView) bindings[13], (TextView) bindings[4], (TextView) bindings[2],
                (TextView) bindings[1], (ImageView) bindings[11]);
        rootLayout = (RelativeLayout) bindings[0];
        rootLayout.setTag(null);
        titleText.setTag(null);
        priceText.setTag(null);
        footerText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Id 7 sets the station and id 5 sets the pump; any other id returns false.
        if (7 == variableId) {
            setItem((GasStation) value);
        } else if (5 == variableId) {
            setCount((FuelPump) value);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void setCount(FuelPump count) {
        this.count = count;
        synchronized (this) {
            this.dirtyFlags |= 2L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    public void setItem(GasStation item) {
        this.item = item;
        synchronized (this) {
            this.dirtyFlags |= 1L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 4L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        final long flags;
        String _fullAddress = null;
        String _name = null;
        int _pumpNumber;
        String _stringvalueOfFuelPumpGetPumpNumber = null;
        // Reading and clearing under the lock keeps a setter on another thread from losing its bit
        // between the two steps.
        synchronized (this) {
            flags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        final GasStation _item = this.item;
        final FuelPump _count = this.count;
        // Mask 5 means item or full rebind; with a null item both strings stay null.
        if ((5L & flags) != 0L && _item != null) {
            _fullAddress = _item.getFullAddress();
            _name = _item.getName();
        }
        if ((flags & 6L) != 0L) {
            // Mask 6 means count or full rebind; a null count yields 0, so setCount(null) shows
            // "0" in titleText.
            _pumpNumber = (_count != null) ? _count.getPumpNumber() : 0;
            _stringvalueOfFuelPumpGetPumpNumber = String.valueOf(_pumpNumber);
        }
        if ((flags & 6L) != 0L) {
            TextViewBindingAdapter.setText(this.titleText, _stringvalueOfFuelPumpGetPumpNumber);
        }
        // Text views are written only for groups whose bits are set, so setCount alone leaves the
        // address and name untouched.
        if ((flags & 5L) != 0L) {
            TextViewBindingAdapter.setText(this.priceText, _fullAddress);
            TextViewBindingAdapter.setText(this.footerText, _name);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        // Any remaining dirty bit means executeBindings has not yet consumed a change.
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
        VIEW_IDS.put(ViewIds.detail_text, 4);
        VIEW_IDS.put(ViewIds.header_layout, 5);
        VIEW_IDS.put(ViewIds.content_layout, 6);
        VIEW_IDS.put(ViewIds.overlay, 7);
        VIEW_IDS.put(ViewIds.detail_icon, 8);
        VIEW_IDS.put(ViewIds.detail_container, 9);
        VIEW_IDS.put(ViewIds.badge_view, 10);
        VIEW_IDS.put(ViewIds.thumbnail_view, 11);
        VIEW_IDS.put(ViewIds.detail_button, 12);
        VIEW_IDS.put(ViewIds.subtitle_text, 13);
    }
}
