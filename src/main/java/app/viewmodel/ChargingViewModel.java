package app.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model.GasStation;

/**
 * Activity-scoped holder of the station the user chose, which the pump selection screen shows.
 */
public class ChargingViewModel extends ViewModel {

    private final MutableLiveData<GasStation> selectedStation = new MutableLiveData<>();

    public void setChargePoint(GasStation station) {
        // setValue must run on the main thread. Active observers get the new station at once.
        selectedStation.setValue(station);
    }

    public LiveData<GasStation> getSelectedStation() {
        return selectedStation;
    }
}
