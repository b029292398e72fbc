package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Binding for the list layout; the view model is stored but never reaches any view.
 */
public abstract class ListBinding extends androidx.databinding.ViewDataBinding {

    /**
     * These fields are nullable, unlike those of the other bindings, so callers have to handle a
     * layout where any of them is absent.
     */
    @Nullable
    public final RecyclerView recyclerView;

    @Nullable
    public final android.widget.TextView emptyView;

    @Nullable
    public final SwipeRefreshLayout refreshLayout;

    /**
     * Written only by the subclass setter; no binding expression reads it.
     */
    @Nullable
    protected app.viewmodel.ListViewModel viewModel;

    protected ListBinding(Object bindingComponent, View root, int localFieldCount,
                          androidx.recyclerview.widget.RecyclerView recyclerView,
                          android.widget.TextView emptyView,
                          androidx.swiperefreshlayout.widget.SwipeRefreshLayout refreshLayout) {
        super(bindingComponent, root, localFieldCount);
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;
        this.refreshLayout = refreshLayout;
    }

    /**
     * The implementation only stores the model and does not schedule a rebind.
     */
    public abstract void setViewModel(@Nullable app.viewmodel.ListViewModel viewModel);

    public static ListBinding inflate(@NonNull LayoutInflater inflater,
                                      @Nullable ViewGroup root,
                                      boolean attachToRoot) {
        // Uses the default component; with attachToRoot true the root must be non-null.
        return inflateWithComponent(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ListBinding inflateWithComponent(@NonNull LayoutInflater inflater,
                                                   @Nullable ViewGroup root,
                                                   boolean attachToRoot,
                                                   @Nullable Object bindingComponent) {
        // Inflation goes through ViewDataBinding, so the layout's generated binding class is
        // created.
        return androidx.databinding.ViewDataBinding.inflateInternal(inflater, res.LayoutIds.list, root,
                attachToRoot, bindingComponent);
    }
}
