package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import res.LayoutIds;
import app.receipts.ReceiptListViewModel;

public abstract class ListLayoutBinding extends ViewDataBinding {

    public final RelativeLayout container;
    public final TextView emptyText;
    public final RecyclerView recyclerView;
    public final RelativeLayout footer;
    public final SwipeRefreshLayout swipeRefresh;
    public final TextView titleText;
    public final ImageButton actionButton;

    protected ListLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount, RelativeLayout container,
                                TextView emptyText, RecyclerView recyclerView, RelativeLayout footer, SwipeRefreshLayout swipeRefresh,
                                TextView titleText, ImageButton actionButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.container = container;
        this.emptyText = emptyText;
        this.recyclerView = recyclerView;
        this.footer = footer;
        this.swipeRefresh = swipeRefresh;
        this.titleText = titleText;
        this.actionButton = actionButton;
    }

    public static ListLayoutBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ListLayoutBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        return (ListLayoutBinding) ViewDataBinding.inflateInternal(inflater, LayoutIds.list_layout, root, attachToRoot, component);
    }

    public abstract void setLoading(boolean showLoading);

    public abstract void setEmpty(boolean showEmpty);

    public abstract void setViewModel(ReceiptListViewModel viewModel);

    protected boolean showEmpty;
    protected boolean showLoading;
    protected ReceiptListViewModel viewModel;
}
