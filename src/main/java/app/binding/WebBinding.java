/*
 * Abstract data-binding base for a web screen. It keeps the root frame layout and the web view
 * inside it as final fields and declares no variables. inflate supplies the library's default
 * binding component. inflateWithComponent passes the layout id to inflateInternal, which builds
 * the binding.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class WebBinding extends androidx.databinding.ViewDataBinding {

    @NonNull
    public final FrameLayout container;

    /**
     * Found by its id in the subclass constructor. This binding only references it and gives it no
     * settings or content.
     */
    @NonNull
    public final WebView webView;

    protected WebBinding(Object bindingComponent, View root, int localFieldCount,
                         @NonNull FrameLayout container,
                         @NonNull WebView webView) {
        super(bindingComponent, root, localFieldCount);
        this.container = container;
        this.webView = webView;
    }

    public static WebBinding inflate(@NonNull LayoutInflater inflater,
                                     @Nullable ViewGroup root,
                                     boolean attachToRoot) {
        return inflateWithComponent(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static WebBinding inflateWithComponent(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup root,
                                                  boolean attachToRoot,
                                                  @Nullable Object bindingComponent) {
        // When root is given, it provides layout params for the inflated view. attachToRoot
        // decides whether the view is added to it.
        return androidx.databinding.ViewDataBinding.inflateInternal(inflater, res.LayoutIds.web, root,
                attachToRoot, bindingComponent);
    }
}
