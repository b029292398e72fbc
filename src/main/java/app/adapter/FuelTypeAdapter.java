/*
 * Lists fuel products as rows showing a name, a unit price and a currency-per-unit label, taken
 * from a Set given to setOptions. Like the charger list, it keeps a shown list and a full list.
 * moveSelectedFirst rebuilds the shown list from the full one and swaps the product with a
 * matching code to the top, and keepSelectedOnly narrows the shown list to one product.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import app.model.FuelProduct;
import res.LayoutIds;
import res.ViewIds;

public class FuelTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<FuelProduct> options;
    private ArrayList<FuelProduct> allOptions;

    private static class OptionViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView subtitleText;
        TextView rangeText;

        OptionViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(ViewIds.name_text);
            subtitleText = itemView.findViewById(ViewIds.subtitle_text);
            rangeText = itemView.findViewById(ViewIds.range_text);
        }

        static void bind(OptionViewHolder holder, FuelProduct option) {
            holder.bindValues(option);
        }

        private void bindValues(FuelProduct option) {
            nameText.setText(option.getAdditionalProductText());
            subtitleText.setText(option.getUnitPrice());
            // Example: currency "EUR" and unit measure "l" give "EUR/l".
            rangeText.setText(option.getCurrency() + "/" + option.getUnitMeasure());
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.item_fuel_type, parent, false);
        return new OptionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        OptionViewHolder optionHolder = (OptionViewHolder) holder;
        FuelProduct option = options.get(position);
        OptionViewHolder.bind(optionHolder, option);
    }

    @Override
    public int getItemCount() {
        return (options == null) ? 0 : options.size();
    }

    // falls back to the first position when no product has the code
    private int indexOfOption(String option) {
        // The first match wins. Products are compared by getProductCode(), so a null code throws
        // when the loop reaches it.
        int result = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).getProductCode().equals(option)) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Example: options [P, Q, R] with R's code give [R, Q, P], and a code that is not found leaves
     * the full order. Needs setOptions first, because allOptions is null until then.
     */
    public void moveSelectedFirst(String selectedOption) {
        options = new ArrayList<>(allOptions);

        if (selectedOption != null && !options.isEmpty()) {
            int index = indexOfOption(selectedOption);
            Collections.swap(options, 0, index);
        }
        notifyDataSetChanged();
    }

    public void setOptions(Set<FuelProduct> options) {
        // Row order is the Set's iteration order; the two lists are separate copies.
        this.options = new ArrayList<>(options);
        this.allOptions = new ArrayList<>(options);
        notifyDataSetChanged();
    }

    public void keepSelectedOnly(String selectedOption) {
        // Narrows the current shown list, so after an earlier call only that one product can be
        // found. An empty list is left unchanged.
        if (options.size() > 0) {
            FuelProduct option;

            if (selectedOption != null) {
                option = options.get(indexOfOption(selectedOption));
            } else {
                option = options.get(0);
            }

            options = new ArrayList<>();
            options.add(option);
            notifyDataSetChanged();
        }
    }

}
