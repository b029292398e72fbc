/*
 * Base binding for a detail layout that exposes thirteen views as final fields and declares two
 * variables, a GasStation and a FuelPump. Subclasses store these in item and count and bind them
 * to text views. Callers set both through the abstract setters; the constructor only assigns the
 * views it receives from the subclass.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import app.model.FuelPump;
import app.model.GasStation;

public abstract class DetailLayoutBinding extends ViewDataBinding {

    public final FrameLayout container;
    public final Button actionButton;
    public final ConstraintLayout contentLayout;
    public final FrameLayout overlay;
    public final ImageView iconView;
    public final ConstraintLayout headerLayout;
    public final TextView titleText;
    public final ImageView badgeView;
    public final TextView subtitleText;
    public final TextView detailText;
    public final TextView priceText;
    public final TextView footerText;
    public final ImageView thumbnailView;

    /**
     * In DetailLayoutBindingImpl, item feeds priceText and footerText, and count feeds titleText.
     */
    protected GasStation item;
    protected FuelPump count;

    protected DetailLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount, FrameLayout container, Button actionButton,
                                  ConstraintLayout contentLayout, FrameLayout overlay, ImageView iconView, ConstraintLayout headerLayout,
                                  TextView titleText, ImageView badgeView, TextView subtitleText, TextView detailText, TextView priceText,
                                  TextView footerText, ImageView thumbnailView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.container = container;
        this.actionButton = actionButton;
        this.contentLayout = contentLayout;
        this.overlay = overlay;
        this.iconView = iconView;
        this.headerLayout = headerLayout;
        this.titleText = titleText;
        this.badgeView = badgeView;
        this.subtitleText = subtitleText;
        this.detailText = detailText;
        this.priceText = priceText;
        this.footerText = footerText;
        this.thumbnailView = thumbnailView;
    }

    /**
     * Implementations store the station, mark it dirty and schedule a rebind; a null station sets
     * the address and name texts to null.
     */
    public abstract void setItem(GasStation gasStation);

    /**
     * In DetailLayoutBindingImpl a null pump is shown as pump number 0.
     */
    public abstract void setCount(FuelPump fuelPump);
}
