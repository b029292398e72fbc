/*
 * Shows pre-authorization amounts as text rows. updateItems replaces the amounts and the currency
 * together, and getView formats each amount with that currency.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import res.StringIds;

import java.util.List;

/**
 * Rows of pre-authorization amounts, each shown with the station's currency.
 */
public class AmountAdapter extends ArrayAdapter<Integer> {

    private final int rowLayout;
    private String currency;

    public AmountAdapter(Context context, int rowLayout) {
        super(context, rowLayout);
        this.rowLayout = rowLayout;
    }

    public void updateItems(List<Integer> amounts, String currency) {
        this.currency = currency;
        // With notification turned off, clear and addAll do not each refresh the list.
        // notifyDataSetChanged then refreshes once, and ArrayAdapter turns notification back on
        // there.
        setNotifyOnChange(false);
        clear();
        addAll(amounts);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout's root must be a TextView, because both new and recycled rows are cast to
        // it.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(rowLayout, parent, false));
        row.setText(getContext().getString(StringIds.pre_auth_amount, getItem(position), currency == null ? "" : currency));
        return row;
    }
}
