/*
 * Shows gas stations in a RecyclerView, mixing header rows (stations marked as named) with station
 * rows whose layout depends on station type, and lets the user search them. setItems with the
 * full-list flag sorts the list and keeps a copy in allItems. filter then rebuilds the shown list
 * from that copy, so a search finds nothing until such a call has been made. Each change is
 * reported through onFilterResult, and a tap on a station row reaches onItemClick.
 * getItemViewType, onCreateViewHolder and onBindViewHolder must agree on the type numbers: 0 and 1
 * become headers, 2 to 6 station rows, anything else an empty row.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvoto.mobile_terminal.R;
import app.model.GasStation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ItemListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list currently shown; it can be the caller's own list or a filtered copy built by
     * filter.
     */
    private List<GasStation> items;
    /**
     * Master copy, filled only by setItems with the full-list flag; filter always searches this
     * list and never the shown one.
     */
    private List<GasStation> allItems;

    private final ItemListListener listener;

    private int pendingPosition = -1;
    private int headerState;
    private Context context;

    public ItemListAdapter(Context context, ItemListListener mListener) {
        this.context = context;
        this.listener = mListener;
        items = new ArrayList<>();
        allItems = new ArrayList<>();
    }

    private void onFilterModeChanged(int type) {
    }

    public List<GasStation> getItems() {
        return items;
    }

    public List<GasStation> getAllItems() {
        return allItems;
    }

    /**
     * True when any shown row is flagged as a favourite, header rows included.
     */
    public boolean hasSelection() {
        for (GasStation s: items) {
            if (s.isFavorite()) {
                return true;
            }
        }
        return false;
    }

    /**
     * With allItems true, the caller's list itself is sorted in place before being copied into the
     * master list, so the caller sees the new order. With false, the list is shown as given and
     * the master list is left as it was. A null list shows no rows and sends no filter result.
     */
    public void setItems(List<GasStation> items, boolean allItems) {
        this.items = items;
        if (items != null && allItems) {
            Collections.sort(items);
            this.allItems.clear();
            this.allItems.addAll(items);
            if (!items.isEmpty()) {
                headerState = items.get(0).isNamed() ? 1 : 0;
            }
        }
        notifyDataSetChanged();

        if (this.items != null) {
            // No search text applies after setItems, so the listener gets null for it.
            listener.onFilterResult(this.items.isEmpty(), null);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);

        GasStation station = items.get(position);
        if (station.isNamed()) {
            // Only the header whose name matches the "choose" string gets type 0. Other headers
            // get type 1; onCreateViewHolder draws both as headers, coloured apart on bind.
            return station.getName().equals(context.getResources().getString(R.string.s_header_choose)) ? 0 : 1;
        }
        // Several fuel station types share the standard layout, type 2; any type text not listed
        // here falls to 7, the empty row.
        switch (station.getType()) {
            case "H2Station":
            case "LNGStation":
            case "StandardStation":
                return 2;
            case "ChargingStation":
                return 3;
            case "Wash":
                return 4;
            case "MixtStation":
                return 6;
            case "WashMixt":
                return 5;
            default:
                return 7;
        }
        //        2 - standard
        //        3 - charging
        //        4 - wash
        //        5 - wash mixt
        //        6 - mixt
        //        7 - empty
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // An empty row, type 7, is neither holder kind, so it is left unbound.
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
            GasStation station = items.get(position);
            viewHolder.bindTitle(viewHolder, station.getName());
            // The "choose" header gets the primary colour and every other header the light
            // background, matching the 0/1 split made in getItemViewType.
            viewHolder.containerView.setBackgroundColor(station.getName().equals(context.getString(R.string.s_header_choose)) ? context.getResources().getColor(R.color.colorPrimary) : context.getResources().getColor(R.color.background_light));
        } else if (holder instanceof ItemViewHolder) {

            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            GasStation station = items.get(position);
            viewHolder.bindItem(viewHolder, station);

            // Both branches set the icon, frame colour and border, so a recycled row never keeps
            // another station's favourite look.
            if (station.isFavorite()) {
                viewHolder.statusIcon.setVisibility(View.VISIBLE);
                viewHolder.backgroundFrame.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
                viewHolder.rootLayout.setBackground(context.getResources().getDrawable(R.drawable.border_inner_selected_row));
            } else {
                viewHolder.statusIcon.setVisibility(View.GONE);
                // A lone result gets its own frame colour; with more rows the onboarding
                // background colour is used.
                viewHolder.backgroundFrame.setBackgroundColor(items.size() == 1 ? context.getResources().getColor(R.color.white_two) : context.getResources().getColor(R.color.onboarding_bg_top));
                viewHolder.rootLayout.setBackground(context.getResources().getDrawable(R.drawable.border_inner_row));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // header
        if (viewType <= 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_station_list, parent, false);
            return new HeaderViewHolder(v);
        }

        // standard
        else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_normal_station, parent, false);
            return new ItemViewHolder(v);
        }

        // charging
        else if (viewType == 3) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_charging_station, parent, false);
            return new ItemViewHolder(v);
        }

        // wash mixt
        else if (viewType == 5) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_mixt_service_station, parent, false);
            return new ItemViewHolder(v);
        }

        // wash
        else if (viewType == 4) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_wash_station, parent, false);
            return new ItemViewHolder(v);
        }

        // mixt
        else if (viewType == 6) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_mixt_station, parent, false);
            return new ItemViewHolder(v);
        }

        // empty
        else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_empty_star, parent, false);
            return new EmptyViewHolder(v);
        }
    }

    /**
     * Callbacks to the screen hosting the list: a tapped station, and whether the shown list is
     * now empty together with the search text (null after setItems).
     */
    public interface ItemListListener {
        void onItemClick(GasStation station);
        void onFilterResult(boolean emptyList, String searchText);
    }

    /**
     * True when one row is shown, or two where the first is a header; a header followed by one
     * station counts as a single result.
     */
    public boolean hasSingleResult() {
        return (items.size() == 1) || (items.size() == 2 && items.get(0).isNamed());
    }

    /**
     * The constraint must not be null. Lower-casing it here pairs with lower-casing each field
     * below, so matching ignores case.
     */
    public void filter(String constraint) {

        constraint = constraint.toLowerCase();

        if (items != null) {
            // items may be the same list object the caller passed to setItems, so a new list is
            // made rather than clearing the caller's.
            items = new ArrayList<>();
        } else {
            items = new ArrayList<>();
        }

        // Searches start at three characters; shorter or empty text restores the full list,
        // headers included. Example: "par" matches a station in town "Paris", while "pa" shows
        // everything.
        if (!constraint.isEmpty() && constraint.length() >= 3) {
            for (GasStation item : allItems) {
                // Header rows never match a search, so filtered results carry no headers.
                if (!item.isNamed()) {
                    // Town, name, post code and first street line are each matched by substring;
                    // String.valueOf turns a null post code into the text "null" instead of
                    // throwing, but the other three fields must not be null.
                    if (item.getTown().toLowerCase().contains(constraint)
                            || item.getName().toLowerCase().contains(constraint)
                            || String.valueOf(item.getPostCode()).toLowerCase().contains(constraint)
                            || item.getStreet1().toLowerCase().contains(constraint)) {
                        items.add(item);
                    }
                }
            }
        } else {
            items.addAll(allItems);
        }

        if (items != null) {
            // The listener hears about every filter, with the lower-cased text.
            listener.onFilterResult(items.isEmpty(), constraint);

            if (!items.isEmpty()) {
                if (items.get(0).isNamed()) {
                    onFilterModeChanged(1);
                } else {
                    onFilterModeChanged(0);
                }
            }
        }

        // The redraw comes last, after the listener has been told the outcome.
        notifyDataSetChanged();
    }

    /**
     * Row holder for station types 2 to 6; the whole row is the click target.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameView;
        TextView addressView;

        FrameLayout backgroundFrame;
        ConstraintLayout rootLayout;

        ImageView statusIcon;

        ItemViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.tv_rv_label_name);
            addressView = v.findViewById(R.id.tv_rv_label_address);
            backgroundFrame = v.findViewById(R.id.fl_container);
            rootLayout = v.findViewById(R.id.cl_rv_root);
            statusIcon = v.findViewById(R.id.imv_fl_favorite);
            v.setOnClickListener(this);
        }

        static void bindItem(ItemViewHolder viewHolder, GasStation station) {
            viewHolder.setDetails(station);
        }

        /**
         * Builds one address line from street, post code and town, treating the literal text
         * "null" like a missing value. Example: street "Main St", post code "1000", town "Ville"
         * gives "Main St, 1000 Ville"; without a post code it gives "Main St, Ville".
         */
        private void setDetails(GasStation item) {
            String title = item.getName();
            nameView.setText(title);

            String street = item.getStreet1();
            String town = item.getTown();
            String postCode = item.getPostCode();

            if (!TextUtils.isEmpty(postCode) && !postCode.equals("null")) {
                street += ", " + postCode;
                if (!TextUtils.isEmpty(town) && !town.equals("null")) {
                    street += " " + town;
                }
            } else if (!TextUtils.isEmpty(town) && !town.equals("null")) {
                street += ", " + town;
            }

            // The address is hidden with INVISIBLE rather than GONE, so the row keeps its height.
            if (street.isEmpty() || street.equals("null") || street.equals("null, null")) {
                addressView.setVisibility(View.INVISIBLE);
            } else {
                // Shown again, as a recycled row may have hidden it for a station without address.
                addressView.setVisibility(View.VISIBLE);
                addressView.setText(street);
            }
        }

        @Override
        public void onClick(View view) {
            // The station is read at the holder's current adapter position, so after a filter the
            // tap maps to the row now shown.
            int position = getAdapterPosition();
            onFilterModeChanged(position);
            listener.onItemClick(items.get(position));
        }
    }

    /**
     * Holder for both header types; containerView is exposed so onBindViewHolder can colour it.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        FrameLayout containerView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_station_rv_header_title);
            containerView = itemView.findViewById(R.id.fl_container);
        }

        static void bindTitle(HeaderViewHolder viewHolder, String title) {
            viewHolder.setTitle(title);
        }

        private void setTitle(String title) {
            titleView.setText(title);
        }
    }

    /**
     * Holder for type 7 rows; it keeps no views, as nothing is bound to them.
     */
    private class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
