/*
 * Checks how ResultCallbacks.onResult routes a result by its status. A successful result reaches
 * onSuccess. A failed one reaches onFailure with only its Status, and the result is released. Both
 * anonymous callbacks append what they receive to one list, so each test reads delivered to see
 * which branch ran.
 */
package app.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ResultCallbacksTest {
    /**
     * Implements Releasable as well as Result so the test can see whether onResult released it.
     */
    private static final class Outcome implements Result, Releasable {
        final Status status;
        boolean released;

        Outcome(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public void release() {
            released = true;
        }
    }

    /**
     * Receives an Outcome on success or a Status on failure, in arrival order.
     */
    private final List<Object> delivered = new ArrayList<>();
    private final ResultCallbacks<Outcome> callbacks = new ResultCallbacks<Outcome>() {
        @Override
        public void onSuccess(Outcome result) {
            delivered.add(result);
        }

        @Override
        public void onFailure(Status status) {
            delivered.add(status);
        }
    };

    @Test
    public void successGoesToOnSuccess() {
        Outcome outcome = new Outcome(Status.RESULT_SUCCESS);
        callbacks.onResult(outcome);
        assertEquals(List.of(outcome), delivered);
    }

    @Test
    public void failureGoesToOnFailureAndReleasesTheResult() {
        // NETWORK_ERROR is not a success code, so this result takes the failure path.
        Outcome outcome = new Outcome(new Status(CommonStatusCodes.NETWORK_ERROR));
        callbacks.onResult(outcome);
        assertSame(outcome.status, delivered.get(0));
        assertTrue(outcome.released);
    }
}
