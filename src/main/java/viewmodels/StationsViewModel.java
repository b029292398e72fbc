package viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

import app.model.GasStation;

/**
 * Activity-scoped station state shared by the list tab and the map tab: the stations last loaded
 * (kept so that a recreated list shows them again), the filtered list on screen, which the map
 * observes, and whether the list is ready, which lets the news hint show.
 */
public class StationsViewModel extends ViewModel {

    private ArrayList<GasStation> stations;
    private final MutableLiveData<ArrayList<GasStation>> filteredStations = new MutableLiveData<>();
    private final MutableLiveData<Boolean> ready = new MutableLiveData<>();

    public boolean hasCache() {
        // An empty list counts as no cache.
        return stations != null && !stations.isEmpty();
    }

    public ArrayList<GasStation> getStations() {
        // This returns the cached list itself, not a copy, so a caller's changes alter the cache.
        return stations;
    }

    public void setStations(ArrayList<GasStation> stations) {
        // The list is copied, so the caller's later changes do not reach the cache. A null
        // argument throws.
        this.stations = new ArrayList<>(stations);
    }

    public LiveData<ArrayList<GasStation>> getFilteredStations() {
        return filteredStations;
    }

    public void setFilteredStations(ArrayList<GasStation> stations) {
        // Null is passed through as null rather than copied, so observers must accept it.
        filteredStations.setValue(stations == null ? null : new ArrayList<>(stations));
    }

    public void setReady(Boolean isReady) {
        ready.setValue(isReady);
    }

    /**
     * This is the same flag that setReady writes, read under another name.
     */
    public LiveData<Boolean> getNewsAvailable() {
        return ready;
    }
}
