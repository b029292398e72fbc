package app.helpers;

import android.content.Context;
import android.provider.Settings;

import java.util.ArrayList;

import app.model.GasStation;

public class GeoUtils {

    // great-circle distance in meters
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double theta = lon1 - lon2;
        // Rounding can push dist slightly above 1 for points that are nearly the same, so it is
        // capped at 1 before acos, which would return NaN for it.
        double dist = Math.sin(toRadians(lat1)) * Math.sin(toRadians(lat2)) + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) * Math.cos(toRadians(theta));

        return (toDegrees(Math.acos(Math.min(dist, 1.0))) * 60 * 1.1515 * 1.609344 * 1000f);
    }

    private static double toRadians(double deg) {
        return (deg * Math.PI / 180.0f);
    }

    private static double toDegrees(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    /**
     * Strict comparison: a station exactly targetDistance meters away counts as outside.
     */
    public static boolean isWithinDistance(double userLat, double userLng, GasStation station, int targetDistance) {
        double distance = distanceMeters(userLat, userLng, station.getGpsLat(), station.getGpsLong());
        return distance < targetDistance;
    }

    public static ArrayList<GasStation> filterNearby(double userLat, double userLng, ArrayList<GasStation> stations) {
        ArrayList<GasStation> nearby = new ArrayList<>();
        for (GasStation s : stations) {
            double distance = distanceMeters(userLat, userLng, s.getGpsLat(), s.getGpsLong());
            // The radius is fixed at 100 meters.
            if (distance < 100.0) {
                nearby.add(s);
            }
        }
        return nearby;
    }

    //Contains Help Method to check if location switch in nav bar on?. True = on or false = off
    public static boolean isLocationEnabled(Context context) {
        // If LOCATION_MODE cannot be read, location counts as off.
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }

    }


}
