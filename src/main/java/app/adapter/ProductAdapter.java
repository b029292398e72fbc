/*
 * Shows one pump's products as bound cards and passes taps to an ItemClickHandler. The card layout
 * is chosen once, at construction, from the pump: the identifier "H2" selects the hydrogen card,
 * and anything else, including a null pump, selects the wash card.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import app.BR;
import app.cardselect.ItemClickHandler;
import app.model.FuelProduct;
import app.model.FuelPump;

import res.LayoutIds;

import java.util.ArrayList;

/**
 * The products of one pump as cards: hydrogen pumps use the H2 card, every other pump the wash
 * card. A tap hands the product to the listener.
 */
public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {

    private final ArrayList<FuelProduct> products;
    private final ItemClickHandler listener;
    private final boolean hydrogen;

    public ProductAdapter(ArrayList<FuelProduct> products, ItemClickHandler listener, FuelPump pump) {
        this.products = products;
        this.listener = listener;
        // Calling equals on the literal keeps a null identifier from throwing.
        this.hydrogen = pump != null && "H2".equals(pump.getPumpIdentifier());
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All rows share one layout, so viewType is not consulted.
        ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                hydrogen ? LayoutIds.h2_product_item : LayoutIds.wash_product_item, parent, false);
        return new ProductViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        holder.binding.setVariable(BR.item, products.get(position));
        // BR gives listener and presenter the same id, 1, so both branches pass id 1 to
        // setVariable.
        holder.binding.setVariable(hydrogen ? BR.listener : BR.presenter, listener);
        holder.binding.executePendingBindings();
    }

    @Override
    public int getItemCount() {
        // A null product list gives zero rows, so onBindViewHolder is never reached with it.
        return products == null ? 0 : products.size();
    }

    static class ProductViewHolder extends RecyclerView.ViewHolder {

        final ViewDataBinding binding;

        ProductViewHolder(ViewDataBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
