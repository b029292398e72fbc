/*
 * Base binding for a card that shows an icon and a label. It holds the FuelProduct whose text is
 * bound and the ItemClickHandler that receives clicks on the card.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import app.cardselect.ItemClickHandler;
import app.model.FuelProduct;

public abstract class ItemCardBinding extends ViewDataBinding {

    public final ImageView iconView;
    public final TextView labelText;

    protected ItemCardBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView iconView, TextView labelText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.iconView = iconView;
        this.labelText = labelText;
    }

    protected FuelProduct item;
    protected ItemClickHandler listener;
}
