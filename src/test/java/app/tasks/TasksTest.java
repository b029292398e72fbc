/*
 * Checks two task helpers. TaskRace.race settles one Task from whichever input finishes first,
 * success or failure. SerialExecutor runs posted and submitted work one at a time, in call order,
 * on top of a thread pool.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    /**
     * Waits up to five seconds for the task to complete. Runnable::run calls the listener on the
     * completing thread, so no looper needs idling.
     */
    private static <T> Task<T> awaited(Task<T> task) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        task.addOnCompleteListener(Runnable::run, t -> done.countDown());
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return task;
    }

    @Test
    public void raceTakesTheFirstResult() {
        TaskCompletionSource<String> slow = new TaskCompletionSource<>();
        // The second input is already complete, so the race is settled before slow gets its
        // result, and setting "second" afterwards must not change it.
        Task<String> race = TaskRace.race(slow.getTask(), Tasks.forResult("first"));
        slow.setResult("second");
        assertEquals("first", race.getResult());
    }

    @Test
    public void raceHandsOnTheFirstFailure() {
        IllegalStateException failure = new IllegalStateException("no network");
        TaskCompletionSource<String> pending = new TaskCompletionSource<>();
        // An already failed input wins even though the other is still pending, and its exception
        // is passed through as the same object.
        Task<String> race = TaskRace.race(Tasks.forException(failure), pending.getTask());
        assertFalse(race.isSuccessful());
        assertSame(failure, race.getException());
    }

    @Test
    public void serialExecutorRunsWorkInCallOrder() throws Exception {
        // Three pool threads could run the posts at once, so only SerialExecutor's ordering keeps
        // the plain ArrayList from seeing concurrent adds.
        SerialExecutor serial = new SerialExecutor(Executors.newFixedThreadPool(3));
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            int n = i;
            serial.post(() -> order.add(n));
        }
        // Submitted after the five posts, this runs when order.size() is 5, which gives "done 5".
        Task<String> last = serial.submit(() -> Tasks.forResult("done " + order.size()));

        assertEquals("done 5", awaited(last).getResult());
        assertEquals(List.of(0, 1, 2, 3, 4), order);
        serial.getExecutor().shutdown();
    }
}
