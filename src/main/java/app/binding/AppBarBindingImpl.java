/*
 * Binds the loading flag to two views: the content container gets the inverse of the flag and the
 * progress bar gets the flag itself, both through ViewUtils.setVisible. setLoading stores the
 * flag, ors bit 1 into the dirty bits and requests a rebind. executeBindings later takes and
 * clears the bits under the lock and updates both views together. invalidateAll, called at the end
 * of the constructor, sets bit 2 so the first pass runs even if setLoading is never called.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import res.ViewIds;
import app.helpers.ViewUtils;

public class AppBarBindingImpl extends AppBarBinding {

    private static final SparseIntArray VIEW_IDS;

    /**
     * Bit 1 means loading changed and bit 2 means a full rebind; the -1 start value is replaced by
     * invalidateAll in the constructor.
     */
    private long dirtyFlags = -1L;
    private final ConstraintLayout rootLayout;
    private final ProgressBar progressBar;

    public AppBarBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Six slots: toolbar, back button and title come from VIEW_IDS, and slots 0 to 2 come from
        // the layout's binding tags.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, null, VIEW_IDS));
    }

    private AppBarBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (TextView) bindings[5], (ImageButton) bindings[4],
                (FrameLayout) bindings[1], (Toolbar) bindings[3]);
        // Clears the binding tags now that the views are mapped.
        contentContainer.setTag(null);
        rootLayout = (ConstraintLayout) bindings[0];
        rootLayout.setTag(null);
        progressBar = (ProgressBar) bindings[2];
        progressBar.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        boolean handled;
        // Only id 2 is known here; a null Boolean fails to unbox with NullPointerException.
        if (2 == variableId) {
            setLoading((Boolean) value);
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 2L;
        }
        requestRebind();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        synchronized (this) {
            this.dirtyFlags |= 1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        final long flags;
        synchronized (this) {
            flags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        final boolean _loading = this.loading;
        // content is shown while not loading
        final boolean showContent = (flags & 3L) != 0L ? !_loading : false;
        // Mask 3 covers both bits, so setLoading(true) gives flags 1 and the container gets false
        // while the progress bar gets true.
        if ((3L & flags) != 0L) {
            ViewUtils.setVisible(this.contentContainer, showContent);
            ViewUtils.setVisible(this.progressBar, _loading);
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
        VIEW_IDS.put(ViewIds.toolbar, 3);
        VIEW_IDS.put(ViewIds.back_button, 4);
        VIEW_IDS.put(ViewIds.toolbar_title, 5);
    }
}
