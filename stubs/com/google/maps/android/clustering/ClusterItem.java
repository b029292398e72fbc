// Stand-in for android-maps-utils' ClusterItem (it builds on play-services-maps, which cannot run here).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();

    Float getZIndex();
}
