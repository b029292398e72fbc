/*
 * Combines two Play services tasks into one whose outcome is set by the first of them to succeed
 * or fail. Both continuations run directly on the completing thread and report into a shared
 * TaskCompletionSource.
 */
package app.tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

public final class TaskRace {

  /**
   * Runs each continuation on the thread that completes the task, with no hand-off.
   */
  private static final Executor DIRECT_EXECUTOR = Runnable::run;

  /**
   * The trySet calls let only the first outcome through, and later ones are ignored. A cancelled
   * task only flips the flag. The second cancellation finds it already true and cancels the token,
   * which cancels the combined task. The returned task is never read.
   */
  private static Task onTaskDone(TaskCompletionSource tcs, AtomicBoolean completed, CancellationTokenSource token,
      Task task) {
    if (task.isSuccessful()) {
      tcs.trySetResult(task.getResult());
    } else if (task.getException() != null) {
      tcs.trySetException(task.getException());
    } else if (completed.getAndSet(true)) {
      token.cancel();
    }
    return Tasks.forResult(null);
  }

  /**
   * Returns a task that completes with the outcome of whichever of the two tasks finishes first;
   * it is cancelled only once both tasks have been cancelled.
   */
  public static <T> Task<T> race(Task<T> task1, Task<T> task2) {
    CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
    TaskCompletionSource<T> tcs = new TaskCompletionSource<>(cancellationTokenSource.getToken());
    AtomicBoolean completed = new AtomicBoolean(false);
    Continuation onCompleteListener =
        task -> onTaskDone(tcs, completed, cancellationTokenSource, task);
    task1.continueWithTask(DIRECT_EXECUTOR, onCompleteListener);
    task2.continueWithTask(DIRECT_EXECUTOR, onCompleteListener);
    return tcs.getTask();
  }

}
