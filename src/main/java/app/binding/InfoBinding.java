/*
 * Abstract data-binding base for an info screen. It keeps the views a subclass constructor passes
 * in as final fields and declares setters for two string variables, name and description, which
 * the subclass implements. The static inflate methods do not build the subclass themselves. They
 * pass the layout id and a binding component to the library's inflateInternal, which inflates the
 * layout and returns its binding.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.Barrier;

public abstract class InfoBinding extends androidx.databinding.ViewDataBinding {

    @NonNull
    public final TextView labelOne;

    @NonNull
    public final TextView labelTwo;

    @NonNull
    public final AppCompatImageView iconView;

    @NonNull
    public final TextView labelThree;

    @NonNull
    public final TextView labelFour;

    @NonNull
    public final TextView labelFive;

    @NonNull
    public final AppCompatImageView statusIcon;

    @NonNull
    public final Barrier barrier;

    @NonNull
    public final TextView labelSix;

    @NonNull
    public final TextView valueView;

    @NonNull
    public final TextView labelSeven;

    @NonNull
    public final TextView labelEight;

    /**
     * Holds the last value given to setName; the subclass binding pass reads it into a view.
     */
    @Nullable
    protected String name;

    /**
     * Holds the last value given to setDescription.
     */
    @Nullable
    protected String description;

    protected InfoBinding(
            Object bindingComponent,
            View root,
            int localFieldCount,
            @NonNull TextView labelOne,
            @NonNull TextView labelTwo,
            @NonNull AppCompatImageView iconView,
            @NonNull TextView labelThree,
            @NonNull TextView labelFour,
            @NonNull TextView labelFive,
            @NonNull AppCompatImageView statusIcon,
            @NonNull Barrier barrier,
            @NonNull TextView labelSix,
            @NonNull TextView valueView,
            @NonNull TextView labelSeven,
            @NonNull TextView labelEight) {
        super(bindingComponent, root, localFieldCount);
        this.labelOne = labelOne;
        this.labelTwo = labelTwo;
        this.iconView = iconView;
        this.labelThree = labelThree;
        this.labelFour = labelFour;
        this.labelFive = labelFive;
        this.statusIcon = statusIcon;
        this.barrier = barrier;
        this.labelSix = labelSix;
        this.valueView = valueView;
        this.labelSeven = labelSeven;
        this.labelEight = labelEight;
    }

    /**
     * Implemented by the subclass, which decides whether a new value marks the binding dirty and
     * schedules a rebind.
     */
    public abstract void setName(@Nullable String name);

    public abstract void setDescription(@Nullable String description);


    @NonNull
    public static InfoBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup root,
            boolean attachToRoot
    ) {
        // Supplies the library's default binding component, so callers need not pass one.
        return inflateWithComponent(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static InfoBinding inflateWithComponent(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup root,
            boolean attachToRoot,
            @Nullable Object bindingComponent
    ) {
        // When root is given, it supplies layout params for the inflated view. attachToRoot
        // decides whether the view is added to it.
        return androidx.databinding.ViewDataBinding.inflateInternal(inflater, res.LayoutIds.info, root, attachToRoot, bindingComponent);
    }
}
