// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (Google's servers and Play services can't be
// had here), with only the members the app calls: it hands out this device's push token, made here
// once per run from random bytes, through a play-services Task as the real one does.
package com.google.firebase.messaging;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** Completes with the device's token; the same token is returned until the process ends. */
    public synchronized Task<String> getToken() {
        if (token == null) {
            // New each run; Firebase keeps a device's token across app restarts.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        }
        return Tasks.forResult(token);
    }
}
