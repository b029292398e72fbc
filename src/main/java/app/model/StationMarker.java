/*
 * Wraps a GasStation as a map-cluster item. The marker position is fixed from the station's
 * latitude and longitude when the marker is built.
 */
package app.model;

import com.google.maps.android.clustering.ClusterItem;

import com.google.android.gms.maps.model.LatLng;

public class StationMarker implements ClusterItem {
    private LatLng position;
    /**
     * Title and snippet are not assigned anywhere in this class, so getTitle and getSnippet return
     * null.
     */
    private String title;
    private String snippet;
    private GasStation station;
    public StationMarker(GasStation station){
        this.station = station;
        // The position is copied once, so later changes to the station's coordinates do not move
        // this marker.
        this.position = new LatLng(station.getGpsLat(), station.getGpsLong());
    }
    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public Float getZIndex() {
        // Every marker reports z-index 0, so none is drawn above another by z-index.
        return 0f;
    }

    @Override
    public String getSnippet() {
        return this.snippet;
    }

    public GasStation getStation() {
        return station;
    }

    @Override
    public String getTitle() {
        return this.title;
    }
}
