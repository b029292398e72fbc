package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenvoto.mobile_terminal.R;
import app.model.FuelProduct;

import java.util.ArrayList;

/**
 * Adapter class for ArrayList view containing list of station fuel types with pricing details
 */
public class FuelTypeAdapter2 extends ArrayAdapter<FuelProduct> {

    private ArrayList<FuelProduct> fuelTypes;
    Context context;

    public FuelTypeAdapter2(ArrayList<FuelProduct> fuelTypes, Context context) {
        super(context, R.layout.row_fuelspinner_item, fuelTypes);
        this.fuelTypes = fuelTypes;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FuelProduct elem = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_fuel2_detail, parent, false);
        }

        TextView typeName = convertView.findViewById(R.id.tv_item_fuel2_typename);
        TextView price = convertView.findViewById(R.id.tv_item_fuel2_price);
        TextView currency = convertView.findViewById(R.id.tv_item_fuel2_currency);

        if (elem != null) {
            typeName.setText(elem.getAdditionalProductText());

            // A price of exactly "0" hides both the price and the currency. Other text, such as
            // "0.00", is still shown. getUnitPrice() must not be null.
            if (elem.getUnitPrice().equals("0")) {
                price.setVisibility(View.GONE);
                currency.setVisibility(View.GONE);
            } else {
                price.setVisibility(View.VISIBLE);
                currency.setVisibility(View.VISIBLE);
                price.setText(elem.getUnitPrice());
                currency.setText(elem.getCurrency());
            }
        }

        return convertView;
    }

}
