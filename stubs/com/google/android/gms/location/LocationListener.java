// Stand-in for play-services-location's LocationListener (Google Play services cannot run here):
// receives the fixes that LocationServices.FusedLocationApi hands on from Android's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
