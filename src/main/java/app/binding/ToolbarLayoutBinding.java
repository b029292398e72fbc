/*
 * Base binding for a layout with a toolbar, title text, back button and content container. It
 * exposes those views and keeps a loading flag that ToolbarLayoutBindingImpl reads to choose
 * between the content and a progress bar.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

public abstract class ToolbarLayoutBinding extends ViewDataBinding {

    public final TextView titleText;
    public final ImageButton backButton;
    public final FrameLayout contentContainer;
    public final Toolbar toolbar;

    protected ToolbarLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView titleText, ImageButton backButton, FrameLayout contentContainer, Toolbar toolbar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleText = titleText;
        this.backButton = backButton;
        this.contentContainer = contentContainer;
        this.toolbar = toolbar;
    }

    /**
     * Set by setLoading in the subclass.
     */
    protected boolean loading;
}
