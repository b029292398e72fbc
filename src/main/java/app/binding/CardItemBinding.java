/*
 * Abstract data-binding base for a card row. A subclass constructor hands it the card, icon and
 * title views, which it keeps as final fields. The subclass setters fill the item and
 * click-handler variables, which its binding pass and click path then read.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class CardItemBinding extends androidx.databinding.ViewDataBinding {

    @NonNull
    public final androidx.cardview.widget.CardView cardView;

    @NonNull
    public final android.widget.ImageView iconView;

    @NonNull
    public final android.widget.TextView titleView;

    @Nullable
    protected app.model.FuelProduct item;

    @Nullable
    protected app.cardselect.ItemClickHandler presenter;

    protected CardItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
                              androidx.cardview.widget.CardView cardView,
                              android.widget.ImageView iconView,
                              android.widget.TextView titleView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cardView = cardView;
        this.iconView = iconView;
        this.titleView = titleView;
    }
}
