/*
 * Concrete binding for the list screen. The constructor fills four slots from mapBindings, clears
 * the root's binding tag and marks a full invalidation. executeBindings only clears that flag: no
 * view here is written by a binding pass, and setViewModel just stores its argument.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ListBindingImpl extends ListBinding {

    
    private static final android.util.SparseIntArray IDS;

    static {
        IDS = new android.util.SparseIntArray();
        // Slots 1 to 3 are found by view id. Slot 0, the root, comes from its binding tag.
        IDS.put(res.ViewIds.refresh_layout, 1);
        IDS.put(res.ViewIds.empty_view, 2);
        IDS.put(res.ViewIds.recycler_view, 3);
    }

    private final androidx.constraintlayout.widget.ConstraintLayout root;
    
    /**
     * 0x2 is the full-invalidation bit set by invalidateAll; no setter here sets any bit.
     */
    private long dirtyFlags = -1L;

    public ListBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 4 is the size of the bindings array, covering slots 0 to 3.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, IDS));
    }

    private ListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
                (androidx.recyclerview.widget.RecyclerView) bindings[3],
                (android.widget.TextView) bindings[2],
                (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[1]);
        this.root = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.root.setTag(null);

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
        // 10 is the only variable id handled; any other id returns false.
        if (10 == variableId) {
            setViewModel((app.viewmodel.ListViewModel) variable);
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
    public void setViewModel(@Nullable app.viewmodel.ListViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected void executeBindings() {
        // Resetting the flags is all a pass does, so hasPendingBindings returns false after it.
        synchronized (this) {
            dirtyFlags = 0;
        }
    }
}
