/*
 * Shows one row per ChargingPoint with its id, a status text and three plug-group icons, and
 * reports row taps to an EvseSelectListener. The inner SummaryViewHolder reads the adapter's list,
 * context and listener directly, so a tap resolves to the station at that row's position when it
 * is tapped. The list is kept by reference as given to the constructor or to setChargingPoints,
 * and each bind sets the status text first, then the icons.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.model.ChargingPoint;
import res.ColorIds;
import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class EvseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, so changes the caller makes to this list show up on the next
     * notify; null gives zero rows.
     */
    private ArrayList<ChargingPoint> stations;
    private Context context;
    /**
     * Receives the station of a tapped row. It is called without a null check, so it must be
     * non-null whenever a row can be tapped.
     */
    private final EvseSelectListener listener;

    public interface EvseSelectListener {
        void onStationClick(ChargingPoint station);
    }

    public EvseAdapter(Context context, EvseSelectListener listener, ArrayList<ChargingPoint> stations) {
        this.listener = listener;
        this.stations = stations;
        this.context = context;
    }

    /**
     * Not static, so it can read the stations, context and listener fields of the enclosing
     * adapter.
     */
    private class SummaryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView statusText;
        ImageView chademoIcon;
        ImageView type2Icon;
        ImageView ccsIcon;
        TextView chademoLabel;
        TextView type2Label;
        TextView ccsLabel;
        TextView connectorCount;
        // The labels' colour from the layout, given back to a plug's label that is not present.
        ColorStateList labelColors;

        private SummaryViewHolder(@NonNull View itemView) {
            super(itemView);
            // The whole row is the click target, and onClick below forwards the tap.
            itemView.setOnClickListener(this);
            connectorCount = itemView.findViewById(ViewIds.connector_count);
            statusText = itemView.findViewById(ViewIds.status_text);
            chademoIcon = itemView.findViewById(ViewIds.chademo_icon);
            type2Icon = itemView.findViewById(ViewIds.type2_icon);
            ccsIcon = itemView.findViewById(ViewIds.ccs_icon);
            chademoLabel = itemView.findViewById(ViewIds.chademo_label);
            type2Label = itemView.findViewById(ViewIds.type2_label);
            ccsLabel = itemView.findViewById(ViewIds.ccs_label);
            // Captured before any bind changes colours, so it holds the layout's own label colour.
            labelColors = chademoLabel.getTextColors();
        }

        /**
         * Same plug checks as the charger list. Each group sets the icon and the label colour in
         * both branches, so a recycled row does not keep the previous station's look.
         */
        private void setConnectorIcons(ChargingPoint station) {
            if (station.getPlugs().contains("CHAdeMO")) {
                chademoIcon.setImageResource(DrawableIds.ic_chademo_active);
                chademoLabel.setTextColor(context.getResources().getColor(ColorIds.connector_active));
            } else {
                chademoIcon.setImageResource(DrawableIds.ic_chademo_inactive);
                chademoLabel.setTextColor(labelColors);
            }

            // Type 2 is on for the outlet, "Tesla Connector" or the cable-attached Type 2 name.
            if (station.getPlugs().contains("Type 2 Outlet") ||
                    station.getPlugs().contains("Tesla Connector") ||
                    station.getPlugs().contains("Type 2 Connector (Cable Attached)")) {
                type2Icon.setImageResource(DrawableIds.ic_type2_active);
                type2Label.setTextColor(context.getResources().getColor(ColorIds.connector_active));
            } else {
                type2Icon.setImageResource(DrawableIds.ic_type2_inactive);
                type2Label.setTextColor(labelColors);
            }

            if (station.getPlugs().contains("CCS Combo 2 Plug (Cable Attached)") ||
                    station.getPlugs().contains("CCS Combo 1 Plug (Cable Attached)")) {
                ccsIcon.setImageResource(DrawableIds.ic_ccs_active);
                ccsLabel.setTextColor(context.getResources().getColor(ColorIds.connector_active));
            } else {
                ccsIcon.setImageResource(DrawableIds.ic_ccs_inactive);
                ccsLabel.setTextColor(labelColors);
            }
        }

        private void setStatusText(ChargingPoint station) {
            // The id fills the count field through String.valueOf.
            connectorCount.setText(String.valueOf(station.getEvseId()));

            if (station.getStatus() != null && !station.getStatus().equals("")) {
                // Lower-casing first makes the match case-insensitive: "OutOfService" and
                // "OUTOFSERVICE" both reach the outofservice case, and "Charging" shows as
                // occupied. A value not listed sets neither text nor colour.
                switch (station.getStatus().toLowerCase()) {
                    case "available":
                        statusText.setText(StringIds.status_available);
                        statusText.setTextColor(ContextCompat.getColor(context, ColorIds.status_available));
                        break;
                    case "occupied":
                    case "charging":
                        statusText.setText(StringIds.status_occupied);
                        statusText.setTextColor(ContextCompat.getColor(context, ColorIds.status_occupied));
                        break;
                    // Reserved has its own text but uses the occupied colour.
                    case "reserved":
                        statusText.setText(StringIds.status_reserved);
                        statusText.setTextColor(ContextCompat.getColor(context, ColorIds.status_occupied));
                        break;
                    case "unknown":
                        statusText.setText(StringIds.status_unknown);
                        statusText.setTextColor(ContextCompat.getColor(context, ColorIds.status_unavailable));
                        break;
                    // Two spellings share the out-of-order text.
                    case "outofservice":
                    case "out of order":
                        statusText.setText(StringIds.status_out_of_order);
                        statusText.setTextColor(ContextCompat.getColor(context, ColorIds.status_unavailable));
                        break;
                    case "evsenotfound":
                        statusText.setText(StringIds.status_evse_not_found);
                        statusText.setTextColor(ContextCompat.getColor(context, ColorIds.status_unavailable));
                        break;
                    case "blocked":
                        statusText.setText(StringIds.status_blocked);
                        statusText.setTextColor(ContextCompat.getColor(context, ColorIds.status_unavailable));
                        break;
                }
            } else {
                // A null or empty status shows the status_none text and colour.
                statusText.setText(StringIds.status_none);
                statusText.setTextColor(ContextCompat.getColor(context, ColorIds.status_none));
            }
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it follows the list's current order rather than
            // the order at the last bind.
            listener.onStationClick(stations.get(getAdapterPosition()));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView adds the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_evse, parent, false);
        return new SummaryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates SummaryViewHolder.
        SummaryViewHolder stationHolder = (SummaryViewHolder) holder;
        ChargingPoint station = stations.get(position);
        stationHolder.setStatusText(station);
        stationHolder.setConnectorIcons(station);
    }

    @Override
    public int getItemCount() {
        return (stations == null) ? 0 : stations.size();
    }

    /**
     * Swaps in the caller's list by reference and redraws every row.
     */
    public void setChargingPoints(ArrayList<ChargingPoint> stations) {
        this.stations = stations;
        notifyDataSetChanged();
    }
}
