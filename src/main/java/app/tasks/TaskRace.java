package app.tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import v1.b_2;
import v1.c_2;
import v1.l_2;
import v1.m_2;
import v1.o_2;

public final class TaskRace {

  /**
   * Runs the listener inline on whichever thread completes the task, with no hop to another
   * thread.
   */
  private static final Executor DIRECT_EXECUTOR = Runnable::run;

  private static l_2 onTaskDone(m_2 tcs, AtomicBoolean completed, b_2 token,
      l_2 task) {
    if (task.p()) {
      tcs.e(task.l());
    } else if (task.k() != null) {
      tcs.d(task.k());
    } else if (completed.getAndSet(true)) {
      token.a();
    }
    return o_2.e(null);
  }

  /**
   * Returns a task that completes with the outcome of whichever of the two tasks finishes first;
   * it is cancelled only once both tasks have been cancelled.
   */
  public static <T> l_2<T> race(l_2<T> task1, l_2<T> task2) {
    b_2 cancellationTokenSource = new b_2();
    m_2<T> tcs = new m_2<>(cancellationTokenSource.b());
    AtomicBoolean completed = new AtomicBoolean(false);
    c_2 onCompleteListener =
        task -> onTaskDone(tcs, completed, cancellationTokenSource, task);
    task1.j(DIRECT_EXECUTOR, onCompleteListener);
    task2.j(DIRECT_EXECUTOR, onCompleteListener);
    return tcs.a();
  }

}
