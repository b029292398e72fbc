/*
 * Fills charger rows of a RecyclerView from a list of ChargingPoint objects. onCreateViewHolder
 * inflates a row, and onBindViewHolder hands the station at that position to the holder. The
 * holder colours a status bar, lists opening times in a nested list and marks which of three plug
 * groups the station has. setStations must run first, and it keeps two copies: the shown list and
 * the full list. sortSelectedFirst rebuilds the shown list from the full one and swaps the chosen
 * station to the top, while showOnly cuts the shown list down to one station; each change ends
 * with notifyDataSetChanged.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import app.model.ChargingPoint;
import res.ColorIds;
import res.DrawableIds;
import res.LayoutIds;
import res.ViewIds;

public class ChargerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Supplied by the caller and used for every colour lookup while binding.
     */
    private Context context;

    /**
     * Rows currently shown; null until setStations runs, which getItemCount reports as zero rows.
     * sortSelectedFirst and showOnly replace it with a new list rather than editing it.
     */
    private ArrayList<ChargingPoint> stations;
    /**
     * Full list from the last setStations call; sortSelectedFirst restores the shown rows from it,
     * so a showOnly cut can be undone.
     */
    private ArrayList<ChargingPoint> allStations;

    /**
     * Holds one row's views, looked up once by id in the constructor so each bind only updates
     * them.
     */
    private static class StationViewHolder extends RecyclerView.ViewHolder {

        TextView chademoLabel;
        TextView type2Label;
        TextView ccsLabel;
        ImageView chademoIcon;
        ImageView type2Icon;
        ImageView ccsIcon;
        ImageView expandToggle;
        RecyclerView connectorList;
        View statusBar;
        // The labels' colour from the layout, given back to a plug's label that is not present.
        ColorStateList labelColors;

        StationViewHolder(@NonNull View itemView) {
            super(itemView);
            connectorList = itemView.findViewById(ViewIds.connector_list);
            expandToggle = itemView.findViewById(ViewIds.expand_toggle);
            chademoIcon = itemView.findViewById(ViewIds.chademo_icon);
            type2Icon = itemView.findViewById(ViewIds.type2_icon);
            ccsIcon = itemView.findViewById(ViewIds.ccs_icon);
            chademoLabel = itemView.findViewById(ViewIds.chademo_label);
            type2Label = itemView.findViewById(ViewIds.type2_label);
            ccsLabel = itemView.findViewById(ViewIds.ccs_label);
            statusBar = itemView.findViewById(ViewIds.status_bar);
            // Read before any bind has changed a text colour, so it holds the layout's own colour.
            labelColors = chademoLabel.getTextColors();
        }

        /**
         * Static entry points used by onBindViewHolder; each just forwards to the instance method
         * on the holder.
         */
        static void bindIcons(StationViewHolder holder, ChargingPoint station, Context context) {
            holder.setConnectorIcons(station, context);
        }

        static void bindDetails(StationViewHolder holder, ChargingPoint station, Context context) {
            holder.setStatusAndStyle(station, context);
        }

        /**
         * Each plug group sets both the icon and the label colour in either branch, because a
         * recycled holder would otherwise keep the look of the station it showed before.
         */
        private void setConnectorIcons(ChargingPoint station, Context context) {
            if (station.getPlugs().contains("CHAdeMO")) {
                chademoIcon.setImageResource(DrawableIds.ic_chademo_active);
                chademoLabel.setTextColor(context.getResources().getColor(ColorIds.connector_active));
            } else {
                chademoIcon.setImageResource(DrawableIds.ic_chademo_inactive);
                chademoLabel.setTextColor(labelColors);
            }

            // Three plug names turn the Type 2 icon on, "Tesla Connector" among them.
            if (station.getPlugs().contains("Type 2 Outlet") ||
                    station.getPlugs().contains("Tesla Connector") ||
                    station.getPlugs().contains("Type 2 Connector (Cable Attached)")) {
                type2Icon.setImageResource(DrawableIds.ic_type2_active);
                type2Label.setTextColor(context.getResources().getColor(ColorIds.connector_active));
            } else {
                type2Icon.setImageResource(DrawableIds.ic_type2_inactive);
                type2Label.setTextColor(labelColors);
            }

            // CCS is on for either the Combo 2 or the Combo 1 cable-attached name.
            if (station.getPlugs().contains("CCS Combo 2 Plug (Cable Attached)") ||
                    station.getPlugs().contains("CCS Combo 1 Plug (Cable Attached)")) {
                ccsIcon.setImageResource(DrawableIds.ic_ccs_active);
                ccsLabel.setTextColor(context.getResources().getColor(ColorIds.connector_active));
            } else {
                ccsIcon.setImageResource(DrawableIds.ic_ccs_inactive);
                ccsLabel.setTextColor(labelColors);
            }
        }

        /**
         * A new LinearLayoutManager and a new OpeningTimesAdapter are made on every bind, and the
         * day and time lists are filled in step, so entry i of each belongs to the same row.
         */
        private void setStatusAndStyle(ChargingPoint station, Context context) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.VERTICAL, false);

            ArrayList<String> days = new ArrayList<>();
            ArrayList<String> times = new ArrayList<>();

            // When getOpeningTimes() is null, the toggle and the nested list are left as they are
            // and only the status bar below changes.
            if (station.getOpeningTimes() != null) {
                // A 24-hour station with no listed times gets one row, "Everyday" with
                // "00:00-24:00". A 24-hour station that does list times goes to the else branch
                // and shows those entries instead.
                if (station.isOpen24Hour() && station.getOpeningTimes().isEmpty()) {
                    days.add("Everyday");
                    times.add("00:00-24:00");

                    expandToggle.setVisibility(View.VISIBLE);
                    connectorList.setVisibility(View.VISIBLE);
                    connectorList.setLayoutManager(layoutManager);
                    // Returning true for ACTION_MOVE consumes drags, so the nested list does not
                    // scroll by itself; taps and other events still reach it.
                    connectorList.setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_MOVE);

                    OpeningTimesAdapter openingTimesAdapter = new OpeningTimesAdapter();
                    openingTimesAdapter.setData(days, times);
                    connectorList.setAdapter(openingTimesAdapter);
                } else {

                    // Example: ["Mon;08:00-20:00", "Sat;10:00-16:00"] gives days [Mon, Sat] and
                    // times [08:00-20:00, 10:00-16:00].
                    if (station.getOpeningTimes().size() > 0) {
                        // each entry is "day;time"
                        for (String openingTime : station.getOpeningTimes()) {
                            // Each entry must contain ';', or dayAndTime[1] throws. Any parts after
                            // the second are dropped.
                            String[] dayAndTime = openingTime.split(";");
                            days.add(dayAndTime[0]);
                            // An entry such as "Mon;" also fails here, because split drops
                            // trailing empty strings and leaves only one part.
                            times.add(dayAndTime[1]);
                        }

                        expandToggle.setVisibility(View.VISIBLE);
                        connectorList.setVisibility(View.VISIBLE);
                        connectorList.setLayoutManager(layoutManager);

                        connectorList.setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_MOVE);

                        OpeningTimesAdapter openingTimesAdapter = new OpeningTimesAdapter();
                        openingTimesAdapter.setData(days, times);
                        connectorList.setAdapter(openingTimesAdapter);
                    } else {
                        // There are no listed times and this is not the 24-hour case, so the
                        // toggle and the list are hidden.
                        expandToggle.setVisibility(View.GONE);
                        connectorList.setVisibility(View.GONE);
                    }
                }
            }

            // Statuses match case-sensitively, so "available" in lower case sets no colour, and
            // neither does any other non-empty value outside the six names below. A null or empty
            // status takes the status_none colour.
            if (station.getStatus() != null && !station.getStatus().equals("")) {
                switch (station.getStatus()) {
                    case "Available":
                        statusBar.setBackgroundColor(ContextCompat.getColor(context, ColorIds.status_available));
                        break;
                    // Occupied and Reserved share one colour.
                    case "Occupied":
                    case "Reserved":
                        statusBar.setBackgroundColor(ContextCompat.getColor(context, ColorIds.status_occupied));
                        break;
                    // Unknown, EvseNotFound and OutOfService all show as unavailable.
                    case "Unknown":
                    case "EvseNotFound":
                    case "OutOfService":
                        statusBar.setBackgroundColor(ContextCompat.getColor(context, ColorIds.status_unavailable));
                        break;
                }
            } else {
                statusBar.setBackgroundColor(ContextCompat.getColor(context, ColorIds.status_none));
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed so the row's layout params apply, with attachToRoot false because
        // RecyclerView adds the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_charger, parent, false);
        return new StationViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates StationViewHolder.
        StationViewHolder stationHolder = (StationViewHolder) holder;
        ChargingPoint station = stations.get(position);
        // Status and opening times are bound first, then plug icons; the two steps touch separate
        // views.
        StationViewHolder.bindDetails(stationHolder, station, context);
        StationViewHolder.bindIcons(stationHolder, station, context);
    }

    @Override
    public int getItemCount() {
        return (stations == null) ? 0 : stations.size();
    }

    /**
     * Starts with no stations; rows appear only after setStations.
     */
    public ChargerListAdapter(Context context) {
        this.context = context;
    }

    // falls back to the first position when no station has the name
    private int indexOfStation(String name) {
        // Returns the first match, so names [A, B, B] searched for "B" give 1. A station whose
        // getName() is null throws when the loop reaches it.
        int result = 0;
        for (int i = 0; i < stations.size(); i++) {
            if (stations.get(i).getName().equals(name)) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Example: full list [A, B, C] and "C" gives [C, B, A], because the two stations are swapped,
     * not moved. An unknown name finds 0 and swaps the first station with itself, so the full
     * order comes back. This throws if setStations has not run, since allStations is then null.
     */
    public void sortSelectedFirst(String selectedStation) {
        stations = new ArrayList<>(allStations);
        if (selectedStation != null && !stations.isEmpty()) {
            int index = indexOfStation(selectedStation);
            Collections.swap(stations, 0, index);
        }
        notifyDataSetChanged();
    }

    public void setStations(ArrayList<ChargingPoint> stations) {
        // Two separate copies, so narrowing the shown list never changes the full list or the
        // caller's list.
        this.stations = new ArrayList<>();
        this.stations.addAll(stations);
        this.allStations = new ArrayList<>();
        this.allStations.addAll(stations);
        notifyDataSetChanged();
    }

    public void showOnly(String selectedStation) {
        // Works on the shown list, not the full one. After an earlier showOnly, the name is
        // searched only in that single row, and if it is missing that row stays. An empty list is
        // left unchanged.
        if (stations.size() > 0) {
            ChargingPoint station;
            if (selectedStation != null) {
                station = stations.get(indexOfStation(selectedStation));
                stations = new ArrayList<>();
                stations.add(station);
                notifyDataSetChanged();
            } else {
                // With no selection, whatever is first in the shown list is kept.
                station = stations.get(0);
                stations = new ArrayList<>();
                stations.add(station);
                notifyDataSetChanged();
            }
        }
    }
}
