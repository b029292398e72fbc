/*
 * Base binding for one row of a news list. It exposes the row's text, icon and arrow views, and
 * holds the row position and the ListViewModel whose news LiveData supplies the row's texts in
 * ProgressLayoutBindingImpl.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import app.viewmodel.ListViewModel;

public abstract class ProgressLayoutBinding extends ViewDataBinding {
    public final FrameLayout container;
    public final ImageView arrowView;
    public final ImageView iconView;
    public final ConstraintLayout rootLayout;
    public final TextView subtitleText;
    public final TextView titleText;

    protected ProgressLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView titleText, FrameLayout container, TextView subtitleText, ImageView iconView, ImageView arrowView, ConstraintLayout rootLayout) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleText = titleText;
        this.container = container;
        this.subtitleText = subtitleText;
        this.iconView = iconView;
        this.arrowView = arrowView;
        this.rootLayout = rootLayout;
    }

    /**
     * Index into the view model's news list; clicks report this position back to the view model.
     */
    protected int position;
    protected ListViewModel viewModel;
}
