/*
 * Lists a station's pumps in a RecyclerView, each row showing an icon, a pump number and a short
 * detail line, and reports a tapped pump to the listener. The pump identifier drives all three:
 * "Wash" and "WashBox" get the wash icon, no number and the service text. "OICP" gets no number
 * but the normal icon and product list, and any other pump shows its number and its products.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvoto.mobile_terminal.R;
import app.model.FuelPump;
import app.model.FuelProduct;

import java.util.ArrayList;

public class StationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<FuelPump> stations;
    private final OnStationClickListener listener;

    public StationAdapter(OnStationClickListener listener, ArrayList<FuelPump> stations) {
        this.listener = listener;
        this.stations = stations;
    }

    public void setStations(ArrayList<FuelPump> stations) {
        this.stations = stations;
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_station_detail, parent, false);
        return new StationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        StationViewHolder viewHolder = (StationViewHolder) holder;
        FuelPump pump = stations.get(position);
        // Price and icon are set separately; their order does not matter, as they touch different
        // views.
        viewHolder.bindPrice(viewHolder, pump);
        viewHolder.bindIcon(viewHolder, pump);
    }

    @Override
    public int getItemCount() {
        return stations == null ? 0 : stations.size();
    }

    public interface OnStationClickListener {
        void onStationClick(FuelPump station);
    }

    private class StationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView iconView;
        TextView priceView;
        TextView detailView;

        private StationViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            iconView = v.findViewById(R.id.imv_station_detail_icon);
            priceView = v.findViewById(R.id.tv_station_detail_price);
            detailView = v.findViewById(R.id.tv_station_detail_extra);
            // The detail view is made visible once here; binding only changes its text.
            detailView.setVisibility(View.VISIBLE);
        }

        static void bindIcon(StationViewHolder holder, FuelPump pump) {
            holder.applyIcon(pump);
        }

        static void bindPrice(StationViewHolder holder, FuelPump pump) {
            holder.applyPriceAndDetail(pump);
        }

        private void applyIcon(FuelPump pump) {
            // Wash pumps get the wash icon; every other pump gets the layout's pump icon back, so
            // a reused row does not keep the wash icon.
            if (pump.getPumpIdentifier().equals("Wash") || pump.getPumpIdentifier().equals("WashBox")) {
                iconView.setImageResource(R.drawable.icon_washingstation);
                iconView.setImageTintList(null);
            } else {
                iconView.setImageResource(R.drawable.ic_pump);
            }
        }

        private void applyPriceAndDetail(FuelPump pump) {
            // The identifier must not be null, as equals is called on it in both bind steps.
            if (pump.getPumpIdentifier().equals("OICP") || pump.getPumpIdentifier().equals("Wash") || pump.getPumpIdentifier().equals("WashBox")) {
                priceView.setText("");
            } else {
                priceView.setText(String.valueOf(pump.getPumpNumber()));
            }
            if (detailView != null) {
                if (pump.getPumpIdentifier().equals("Wash") || pump.getPumpIdentifier().equals("WashBox")) {
                    detailView.setText(R.string.tv_service);
                } else {
                    // Joins the product texts with ", ", skipping any text already found in the
                    // result; the pump's product list must not be null. Example: "Diesel",
                    // "Diesel", "Super" gives "Diesel, Super".
                    ArrayList<FuelProduct> products = pump.getProducts();

                    String tempResult = "";
                    int i = 0;
                    for (int s = 0; s < products.size(); s++) {
                        // The check is a substring test on the joined text, so a text contained in
                        // an earlier one, such as "Diesel" after "Diesel Plus", is skipped as
                        // well.
                        if (!tempResult.contains(products.get(s).getAdditionalProductText())) {
                            // i counts the texts added so far, so the separator appears only from
                            // the second one on.
                            String separator = ++i >= 2 ? ", " : "";
                            tempResult += separator + products.get(s).getAdditionalProductText();
                        }
                    }

                    detailView.setText(tempResult);
                }
            }
        }

        @Override
        public void onClick(View view) {
            // The pump is taken at the row's current adapter position when the tap happens.
            listener.onStationClick(stations.get(getAdapterPosition()));
        }
    }
}
