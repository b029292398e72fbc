/*
 * Stores in the preference device_notifications_enabled whether the push subscription or
 * unsubscription that StationsFragment requested went through.
 */
package app.stations;

import androidx.fragment.app.FragmentActivity;

import java.util.Objects;

import app.helpers.PrefsUtils;

import app.model.ApiResult;
import app.model.SimpleResponse;

import callbacks.ResponseCallback;

// Stores whether the push notification (un)registration succeeded
class NotificationRegistrationCallback implements ResponseCallback {
    final StationsFragment fragment;
    final boolean enabled;

    NotificationRegistrationCallback(StationsFragment fragment, boolean enabled) {
        this.fragment = fragment;
        this.enabled = enabled;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void deliver(SimpleResponse result, ApiResult apiResult) {
        boolean state;
        FragmentActivity activity;

        // A null response, or a success value other than success or already_exists, stores false.
        // Otherwise the requested flag is stored, so an accepted unsubscribe with enabled false
        // also stores false.
        if (result == null ||
                (!Objects.equals(result.getSuccess(), "success")
                        && !Objects.equals(result.getSuccess(), "already_exists"))) {
            activity = fragment.getActivity();
            state = false;
        } else {
            activity = fragment.getActivity();
            state = enabled;
        }
        PrefsUtils.putBooleanPref(activity, "device_notifications_enabled", state);
    }
}
