/*
 * Concrete binding for the toolbar screen. It fills six slots from mapBindings, clears the binding
 * tags on the content frame, root and progress bar, and marks a full invalidation. setSelected
 * stores the flag, sets bit 0x1 and requests a rebind. executeBindings then gives the progress bar
 * the selected value and the content frame the opposite value.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ToolbarBindingImpl extends ToolbarBinding {

    @Nullable
    private static final android.util.SparseIntArray VIEWS_WITH_IDS;

    static {
        VIEWS_WITH_IDS = new android.util.SparseIntArray();
        // Slots 3 to 5 are found by view id. Slots 0 to 2 (root, content frame, progress bar) come
        // from binding tags.
        VIEWS_WITH_IDS.put(res.ViewIds.toolbar, 3);
        VIEWS_WITH_IDS.put(res.ViewIds.back_button, 4);
        VIEWS_WITH_IDS.put(res.ViewIds.toolbar_title, 5);
    }

    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout root;

    /**
     * Not exposed by the parent class; only executeBindings changes it.
     */
    @NonNull
    private final android.widget.ProgressBar progressBar;

    /**
     * Bit 0x1 marks a selected change and 0x2 a full invalidation. The constructor's invalidateAll
     * replaces this starting value.
     */
    private long dirtyFlags = -1L;

    public ToolbarBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 6 is the size of the bindings array, covering slots 0 to 5.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, VIEWS_WITH_IDS));
    }

    private ToolbarBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
                (android.widget.TextView) bindings[5],
                (android.widget.ImageButton) bindings[4],
                (android.widget.FrameLayout) bindings[1],
                (androidx.appcompat.widget.Toolbar) bindings[3]);
        this.contentFrame.setTag(null);
        this.root = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.root.setTag(null);
        this.progressBar = (android.widget.ProgressBar) bindings[2];
        this.progressBar.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x2L;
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
        if (2 == variableId) {
            // The cast unboxes a Boolean, so a null variable throws a NullPointerException and any
            // other type a ClassCastException.
            setSelected((boolean) variable);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    protected boolean onFieldChange(int index, @Nullable Object targetData, int objectType) {
        // No observable variables in this layout
        switch (index) {
            default:
                return false;
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // The field is written before the dirty bit is set, so the pass that follows always sees
        // the new value.
        this.selected = selected;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        boolean selected = this.selected;
        boolean selectedNot = false;

        // Mask 0x3 covers a change or a full invalidation. For example, setSelected(true) leaves
        // 0x1, so selectedNot is false: the content frame gets false and the progress bar true.
        if ((dirtyFlags & 0x3L) != 0) {
            selectedNot = !selected;
        }

        if ((dirtyFlags & 0x3L) != 0) {
            app.helpers.ViewUtils.setVisible(this.contentFrame, selectedNot);
            app.helpers.ViewUtils.setVisible(this.progressBar, selected);
        }
    }
}
