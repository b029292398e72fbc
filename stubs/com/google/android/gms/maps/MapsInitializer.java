// Stand-in for Google Maps' MapsInitializer (play-services-maps cannot run here): there is no map
// renderer to load, so initializing reports the renderer that was asked for.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public enum Renderer {
        LEGACY,
        LATEST
    }

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context, Renderer preferredRenderer,
            OnMapsSdkInitializedCallback callback) {
        if (callback != null) {
            // Always reports the requested renderer; Google Maps reports the one it actually
            // loaded.
            callback.onMapsSdkInitialized(preferredRenderer);
        }
        return 0;
    }
}
