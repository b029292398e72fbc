package connection;

import com.google.android.gms.common.api.internal.f0_2;

/**
 * The request code goes unchanged to the base class; subclasses decide availability and required
 * features per client.
 */
public abstract class FeatureRequest extends f0_2 {
    public FeatureRequest(int featureRequestCode) {
        super(featureRequestCode);
    }

    public abstract boolean isAvailable(com.google.android.gms.common.api.internal.N_2 client);

    public abstract T0.d_2[] getFeatures(com.google.android.gms.common.api.internal.N_2 client);

}
