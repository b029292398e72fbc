/*
 * Asks the androidx BiometricManager whether biometric authentication can be used on this device
 * and reduces the answer to a boolean. When it cannot, the reason is logged under the tag
 * "BiometricsHelper".
 */
package app.helpers;

import android.content.Context;
import android.util.Log;

import androidx.biometric.BiometricManager;

public class BiometricHelper {

    public static boolean canAuthenticate(Context context){
        BiometricManager biometricStatusChecker = BiometricManager.from(context);
        boolean status = false;

        // Only BIOMETRIC_SUCCESS sets the result. The three listed error codes just log, and any
        // other status the manager returns matches no case, so it also yields false with no log
        // line.
        switch (biometricStatusChecker.canAuthenticate()) {
            // success
            case BiometricManager.BIOMETRIC_SUCCESS:
                status = true;
                Log.d("BiometricsHelper", "App can authenticate using biometrics.");
                break;
            // no credentials enrolled
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                Log.e("BiometricsHelper", "The user hasn't associated any biometric credentials with their account.");
              break;
            // no biometric hardware
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.e("BiometricsHelper", "No biometric features available on this device.");
              break;
            // hardware currently unavailable
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.e("BiometricsHelper", "Biometric features are currently unavailable.");
              break;
        }
        return status;
    }
}
