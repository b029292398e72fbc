/*
 * Abstract data-binding base for a screen with a toolbar, a back button, a title and a content
 * frame. It also holds a boolean selected variable, which the subclass sets. inflate supplies the
 * default binding component, and inflateWithComponent inflates the layout with no parent through
 * inflateInternal.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

public abstract class ToolbarBinding extends androidx.databinding.ViewDataBinding {

    @NonNull
    public final ImageButton backButton;

    @NonNull
    public final FrameLayout contentFrame;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final TextView titleView;

    /**
     * False until setSelected runs.
     */
    protected boolean selected;

    protected ToolbarBinding(Object _bindingComponent, View _root, int _localFieldCount,
                             @NonNull TextView titleView,
                             @NonNull ImageButton backButton,
                             @NonNull FrameLayout contentFrame,
                             @NonNull Toolbar toolbar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleView = titleView;
        this.backButton = backButton;
        this.contentFrame = contentFrame;
        this.toolbar = toolbar;
    }

    /**
     * The subclass uses this value to swap visibility between the content frame and a progress
     * bar.
     */
    public abstract void setSelected(boolean selected);

    @NonNull
    public static ToolbarBinding inflate(@NonNull LayoutInflater inflater) {
        // Supplies the library's default binding component.
        return inflateWithComponent(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ToolbarBinding inflateWithComponent(@NonNull LayoutInflater inflater,
                                                      @Nullable Object bindingComponent) {
        // No parent is passed and attaching is off, so callers add the returned root to a
        // container themselves.
        return androidx.databinding.ViewDataBinding.inflateInternal(inflater, res.LayoutIds.toolbar, null,
                false, bindingComponent);
    }
}
