// Stand-in for android-maps-utils' ClusterManager (it builds on play-services-maps, which cannot run
// here). Clustering is grid based, as in the library's distance-based algorithm: at the map's
// current zoom, items whose screen positions fall in the same 100 dp cell form one cluster; the
// renderer then draws each cluster as one marker or as its items, and marker taps are handed on to
// the cluster and item listeners.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnMarkerClickListener {
    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private static final int CELL_DP = 100;

    private final GoogleMap map;
    private final float density;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> itemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * The real manager starts with a DefaultClusterRenderer of its own; here there is none until
     * one is set, and without it cluster() only groups the items.
     */
    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public boolean addItem(T item) {
        return items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        this.clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        this.itemClickListener = listener;
    }

    /** Groups the items for the current zoom and has the renderer redraw them. */
    public void cluster() {
        // Clustering runs synchronously on the calling thread; the real manager clusters on a
        // background thread and renders the result afterwards.
        double cell = CELL_DP * density / (256 * Math.pow(2, map.getCameraPosition().zoom));
        Map<String, StaticCluster<T>> cells = new LinkedHashMap<>();
        for (T item : items) {
            LatLng position = item.getPosition();
            long column = (long) Math.floor((position.longitude + 180) / 360 / cell);
            double sin = Math.sin(Math.toRadians(position.latitude));
            long row = (long) Math.floor((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) / cell);
            String key = column + ":" + row;
            StaticCluster<T> group = cells.get(key);
            if (group == null) {
                cells.put(key, group = new StaticCluster<>());
            }
            group.items.add(item);
        }
        if (renderer != null) {
            renderer.onClustersChanged(new ArrayList<>(cells.values()));
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (renderer == null) {
            return false;
        }
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getClusterItem(marker);
        return item != null && itemClickListener != null && itemClickListener.onClusterItemClick(item);
    }

    private static final class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        final List<T> items = new ArrayList<>();

        @Override
        public LatLng getPosition() {
            // The cluster sits at the average of its items' positions; the real distance-based
            // algorithm places it at the item it grew from.
            double latitude = 0;
            double longitude = 0;
            for (T item : items) {
                latitude += item.getPosition().latitude;
                longitude += item.getPosition().longitude;
            }
            return new LatLng(latitude / items.size(), longitude / items.size());
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
