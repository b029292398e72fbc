/*
 * Unsupported-operation exception holding a Feature; its message is "Missing " plus the feature's
 * string form, or "Missing null".
 */
package app.results;

import com.google.android.gms.common.Feature;

public final class MissingResultException extends UnsupportedOperationException
{
    private final Feature key;
    
    public MissingResultException(Feature key)
    {
        this.key = key;
    }
    
    @Override
    public String getMessage()
    {
        return "Missing " + String.valueOf(this.key);
    }
}
