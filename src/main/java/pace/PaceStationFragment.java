/*
 * Builds the view from the station passed in the arguments and shows it at once. It then asks
 * GasStationRequests for that station's details, which come back through showStation.
 * onDestroyView clears the view fields, and showStation returns early while they are null, so a
 * reply that arrives after the view is gone is dropped. isReady reports whether the fragment is
 * still attached.
 */
package pace;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.adapter.FuelTypeAdapter2;
import app.api.GasStationRequests;
import app.gasstations.StationsView;
import app.model.FuelProduct;
import app.model.FuelPump;
import app.model.GasStation;
import res.LayoutIds;
import res.ViewIds;

/**
 * Shows a PACE station: the station chosen in the list, then its details and fuel prices as the
 * PACE service reports them (GasStationRequests).
 */
public class PaceStationFragment extends Fragment implements StationsView {

    private TextView nameText;
    private TextView addressText;
    private ListView fuelList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_pace_station, container, false);
        nameText = view.findViewById(ViewIds.pace_station_name);
        addressText = view.findViewById(ViewIds.pace_station_address);
        fuelList = view.findViewById(ViewIds.pace_fuel_list);
        // With no arguments or no stored station, nothing is shown and no request is made.
        GasStation station = getArguments() == null ? null
                : (GasStation) getArguments().getSerializable("selected_station");
        if (station != null) {
            showStation(station);
            new GasStationRequests(this, requireActivity()).fetchStationDetails(station.getGuid());
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        nameText = null;
        addressText = null;
        fuelList = null;
    }

    @Override
    public boolean isReady() {
        return isAdded();
    }

    @Override
    public void showStation(GasStation station) {
        if (station == null || nameText == null) {
            return;
        }
        nameText.setText(station.getName());
        addressText.setText(station.getFullAddress());
        // The fuel list joins the products of every pump in pump order. A product offered at two
        // pumps appears twice, and pumps without a product list are skipped.
        ArrayList<FuelProduct> products = new ArrayList<>();
        if (station.getPumps() != null) {
            for (FuelPump pump : station.getPumps()) {
                if (pump.getProducts() != null) {
                    products.addAll(pump.getProducts());
                }
            }
        }
        fuelList.setAdapter(new FuelTypeAdapter2(products, requireContext()));
    }
}
