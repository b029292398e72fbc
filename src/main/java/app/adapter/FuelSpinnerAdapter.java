/*
 * Supplies a spinner with fuel products, each row showing the product's additional text in the
 * fuelSelectionTitle view of the layout given at construction. The list starts absent, so the
 * spinner stays empty until setFuelTypes swaps in a list and asks the spinner to redraw.
 * BaseAdapter's drop-down view falls back to getView, so the open list uses the same row.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvoto.mobile_terminal.R;
import app.model.FuelProduct;

import java.util.List;

/**
 * Adapter class for spinner with fuel type selection
 */
public class FuelSpinnerAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private int layoutRes;
    private List<FuelProduct> fuelTypes;

    public FuelSpinnerAdapter(Context context, int layoutRes) {
        inflater = LayoutInflater.from(context);
        this.layoutRes = layoutRes;
    }

    private View createRow(int position, ViewGroup parent) {
        View row = inflater.inflate(layoutRes, parent, false);
        TextView title = row.findViewById(R.id.fuelSelectionTitle);
        FuelProduct product = getItem(position);
        title.setText(product.getAdditionalProductText());
        return row;
    }

    @Override
    public int getCount() {
        return fuelTypes == null ? 0 : fuelTypes.size();
    }

    @Override
    public FuelProduct getItem(int position) {
        return fuelTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createRow(position, parent);
    }

    public void setFuelTypes(List<FuelProduct> fuelTypes) {
        this.fuelTypes = fuelTypes;
        this.notifyDataSetChanged();
    }

    /**
     * Returns the index of the first product whose code equals the given code, or -1 when none
     * matches or no list is set.
     */
    public int positionOfCode(String code) {
        for (int i = 0; i < getCount(); i++) {
            if (fuelTypes.get(i).getProductCode().equals(code)) {
                return i;
            }
        }
        return -1;
    }
}
