/*
 * Concrete binding for the info screen. The constructor locates thirteen slots through mapBindings
 * and passes them to the parent in its field order. It then clears the binding tags on the scroll
 * view root and the value view and marks everything dirty. Only the name reaches a view: setName
 * sets bit 0x2 and requests a rebind, and executeBindings writes the name into the value view. The
 * description setter stores its value without marking anything dirty.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class InfoBindingImpl extends InfoBinding {

    
    private static final android.util.SparseIntArray VIEWS_WITH_IDS;

    static {
        VIEWS_WITH_IDS = new android.util.SparseIntArray();
        // Slots 2 to 12 are found by view id. Slot 0 (the scroll view root) and slot 1 (the value
        // view) come from binding tags.
        VIEWS_WITH_IDS.put(res.ViewIds.status_icon, 2);
        VIEWS_WITH_IDS.put(res.ViewIds.label_six, 3);
        VIEWS_WITH_IDS.put(res.ViewIds.label_one, 4);
        VIEWS_WITH_IDS.put(res.ViewIds.label_seven, 5);
        VIEWS_WITH_IDS.put(res.ViewIds.label_four, 6);
        VIEWS_WITH_IDS.put(res.ViewIds.label_two, 7);
        VIEWS_WITH_IDS.put(res.ViewIds.label_eight, 8);
        VIEWS_WITH_IDS.put(res.ViewIds.label_five, 9);
        VIEWS_WITH_IDS.put(res.ViewIds.info_icon, 10);
        VIEWS_WITH_IDS.put(res.ViewIds.label_three, 11);
        VIEWS_WITH_IDS.put(res.ViewIds.barrier, 12);
    }

    private final android.widget.ScrollView scrollView;
    
    /**
     * Bit 0x2 marks a name change and 0x4 a full invalidation. The constructor's invalidateAll
     * replaces this starting value.
     */
    private long dirtyFlags = -1L;

    public InfoBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 13 is the size of the bindings array, covering slots 0 to 12.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, null, VIEWS_WITH_IDS));
    }

    private InfoBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the parent constructor's order, not slot order. For example, labelOne
        // comes from slot 4 and valueView from slot 1.
        super(bindingComponent, root, 0,
                (android.widget.TextView) bindings[4],
                (android.widget.TextView) bindings[7],
                (androidx.appcompat.widget.AppCompatImageView) bindings[10],
                (android.widget.TextView) bindings[11],
                (android.widget.TextView) bindings[6],
                (android.widget.TextView) bindings[9],
                (androidx.appcompat.widget.AppCompatImageView) bindings[2],
                (androidx.constraintlayout.widget.Barrier) bindings[12],
                (android.widget.TextView) bindings[3],
                (android.widget.TextView) bindings[1],
                (android.widget.TextView) bindings[5],
                (android.widget.TextView) bindings[8]
        );
        this.scrollView = (android.widget.ScrollView) bindings[0];
        this.scrollView.setTag(null);
        this.valueView.setTag(null);

        setRootTag(root);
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
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean result = true;
        // Variable ids 8 and 9 select description and name. Any other id returns false, telling
        // the caller it was not handled.
        if (8 == variableId) {
            setDescription((String) variable);
        } else if (9 == variableId) {
            setName((String) variable);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, @Nullable Object object, int fieldId) {
        return false;
    }

    @Override
    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    @Override
    public void setName(@Nullable String name) {
        this.name = name;
        synchronized (this) {
            dirtyFlags |= 0x2L;
        }
        // 9 is the same id that setVariable maps to setName.
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            // Clearing under the lock lets a setName call made during this pass set its bit again
            // for the next pass.
            this.dirtyFlags = 0;
        }
        String name = this.name;

        // Mask 0x6 covers a name change or a full invalidation. A null name is passed through to
        // the view as is.
        if ((dirtyFlags & 0x6L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.valueView, name);
        }
    }
}
