/*
 * Abstract base built on zai with a request code. Subclasses report, for a given zabq, whether the
 * request is available and which Feature array it carries.
 */
package connection;

import com.google.android.gms.common.api.internal.zai;

public abstract class FeatureRequest extends zai {
    public FeatureRequest(int featureRequestCode) {
        super(featureRequestCode);
    }

    public abstract boolean isAvailable(com.google.android.gms.common.api.internal.zabq client);

    public abstract com.google.android.gms.common.Feature[] getFeatures(com.google.android.gms.common.api.internal.zabq client);

}
