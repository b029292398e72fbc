/*
 * Abstract data-binding base for a page layout: it holds five non-null view references and two
 * bindable inputs, a position and a receipt list view model. A subclass locates the views, passes
 * them to this constructor and writes position and viewModel through its own setters before
 * binding text into the views.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import app.receipts.ReceiptListViewModel;

public abstract class PageBinding extends ViewDataBinding {
    @NonNull
    public final ImageView backgroundImage;
    @NonNull
    public final FrameLayout container;
    @NonNull
    public final ConstraintLayout contentLayout;
    @NonNull
    public final ImageView pageImage;
    @NonNull
    public final TextView titleView;
    /**
     * Index into the view model's receipt list, read by the subclass when it binds.
     */
    protected int position;
    protected ReceiptListViewModel viewModel;

    protected PageBinding(
            @Nullable final Object bindingComponent,
            @NonNull final View root,
            final int localFieldCount,
            @NonNull final FrameLayout container,
            @NonNull final ImageView backgroundImage,
            @NonNull final ConstraintLayout contentLayout,
            @NonNull final TextView titleView,
            @NonNull final ImageView pageImage
    ) {
        // localFieldCount tells the data-binding base how many observable fields the subclass
        // tracks.
        super(bindingComponent, root, localFieldCount);
        this.container = container;
        this.backgroundImage = backgroundImage;
        this.contentLayout = contentLayout;
        this.titleView = titleView;
        this.pageImage = pageImage;
    }
}
