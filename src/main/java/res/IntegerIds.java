/*
 * Gives integer resource ids the names the code reads them by. The numbers themselves live in the
 * resources, not here. Each field points at its own R field, even where two names look alike.
 */
package res;

import com.zenvoto.mobile_terminal.R;

/** Integer resources the code reads under these names, each standing for the app's R field. */
public final class IntegerIds {
    public static final int logo_column_no = R.integer.logo_column_no;
    public static final int max_button_text_length = R.integer.max_button_text_length;
    public static final int max_location_attempts = R.integer.max_location_attempts;
    public static final int min_location_accuracy = R.integer.min_location_accuracy;
    public static final int password_min_length = R.integer.password_min_length;
    public static final int pump_grid_columns = R.integer.pump_grid_columns;
    public static final int receipt_poll_interval = R.integer.receipt_poll_interval;
    /**
     * requestTimeout and requestTimeoutMs are separate resources, so choosing the wrong field
     * reads a different value.
     */
    public static final int requestTimeout = R.integer.requestTimeout;
    public static final int requestTimeoutMs = R.integer.requestTimeoutMs;
    public static final int sessionTimeoutMs = R.integer.sessionTimeoutMs;
    public static final int statusPollInterval = R.integer.statusPollInterval;
    public static final int statusTimeoutMs = R.integer.statusTimeoutMs;
    /**
     * timeout and timeoutMs are likewise two distinct resources.
     */
    public static final int timeout = R.integer.timeout;
    public static final int timeoutMs = R.integer.timeoutMs;
}
