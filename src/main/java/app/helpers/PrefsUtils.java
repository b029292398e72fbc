/*
 * Reads and writes single typed values, plus a JSON-encoded station list, in one private
 * SharedPreferences file named after the app's package, so every method here shares the same key
 * space. Getters fall back to a fixed default when the context is null or the key is absent, and
 * setters do nothing for a null context. Writes go through apply, so the in-memory values change
 * at once while the disk write happens in the background. The station list lives under one fixed
 * key that the save, load and clear methods share.
 */
package app.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;

import app.model.GasStation;
import typetoken.TypeToken;

public class PrefsUtils {

    public static String getStringPref(Context context, String key) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            // An empty string comes back both for a missing key and for a stored empty value, so
            // callers can't tell the two apart.
            return prefs.getString(key, "");
        }

        return "";
    }

    public static void putStringPref(Context context, String key, String value) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(key, value);
            edit.apply();
        }
    }

    public static boolean getBooleanPref(Context context, String key) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            // False is the default for absent keys, so an unset flag reads as off.
            return prefs.getBoolean(key, false);
        }

        return false;
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(key, value);
            edit.apply();
        }
    }

    public static long getLongPref(Context context, String key) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            // A missing key reads as 0, the same as a stored 0.
            return prefs.getLong(key, 0);
        }

        return 0L;
    }

    public static void putLongPref(Context context, String key, long value) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong(key, value);
            edit.apply();
        }
    }

    public static int getIntPref(Context context, String key) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            return prefs.getInt(key, 0);
        }

        return 0;
    }

    public static void putIntPref(Context context, String key, int value) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(key, value);
            edit.apply();
        }
    }

    public static void removePref(Context context, String key) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove(key);
            edit.apply();
        }
    }

    public static void saveNearStations(Context context, ArrayList<GasStation> nearStations) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();

            Gson gson = new Gson();
            // Gson turns the whole list into one JSON string; a null list is written as the text
            // "null", which loads back as null.
            String result = gson.toJson(nearStations);
            edit.putString("near_stations_list", result);
            edit.apply();
        }
    }

    public static ArrayList<GasStation> loadNearStations(Context context) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            Gson gson = new Gson();
            // null is the default here, so a missing key reaches fromJson as null and the method
            // returns null rather than an empty list.
            String result = prefs.getString("near_stations_list", null);
            // The type token gives Gson the element type, so it builds GasStation objects rather
            // than generic maps.
            java.lang.reflect.Type type = new TypeToken<ArrayList<GasStation>>() {
            }.getType();

            return gson.fromJson(result, type);
        }

        return null;
    }

    public static void clearNearStations(Context context) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            // Removing the key makes a later loadNearStations return null.
            edit.remove("near_stations_list");
            edit.apply();
        }
    }


}
