/*
 * Reports whether the device has an active network that is either connected or still connecting,
 * using the ConnectivityManager obtained from the given Activity.
 */
package app.helpers;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static boolean isNetworkConnected(Activity activity){
        boolean state = false;

        // A null activity, a missing service or no active network all give false.
        if(activity != null){
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager != null){
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if(networkInfo != null)
                    state = networkInfo.isConnectedOrConnecting();
            }
        }

        return state;
    }
}
