/*
 * Concrete binding for the web screen. It fills two slots from mapBindings: the root frame at slot
 * 0 by its binding tag and the web view at slot 1 by id. It then marks a full invalidation, which
 * executeBindings simply clears, since no view here is bound to data.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class WebBindingImpl extends WebBinding {

    @Nullable
    private static final android.util.SparseIntArray IDS;

    static {
        IDS = new android.util.SparseIntArray();
        IDS.put(res.ViewIds.web_view, 1);
    }

    /**
     * Starts with all bits set until invalidateAll in the constructor replaces it with 0x1, the
     * only bit this class uses.
     */
    private long dirtyFlags = -1L;

    public WebBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, null, IDS));
    }

    private WebBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
                (android.widget.FrameLayout) bindings[0],
                (android.webkit.WebView) bindings[1]);
        this.container.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x1L;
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
        // Returns true for any id and stores nothing, since this layout declares no variables.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, @Nullable Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            dirtyFlags = 0;
        }
    }
}
