package app.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Chains posted work so that each piece starts only after the previous one has finished.
 */
public class SerialExecutor implements Executor {

  private static Task runRunnable(Runnable runnable, Task task) {
    runnable.run();
    return Tasks.forResult(null);
  }

  private static Task callCallable(Callable callable, Task task) throws Exception {
    // The Task returned by the callable becomes the chained result that later work waits on.
    return (Task) callable.call();
  }

  private final Object lock = new Object();

  private final java.util.concurrent.ExecutorService executor;

  /**
   * Guarded by lock. Each post or submit chains onto it and then replaces it, so work starts in
   * call order.
   */
  private Task<?> tail = Tasks.forResult(null);

  SerialExecutor(ExecutorService executor) {
    this.executor = executor;
  }

  public ExecutorService getExecutor() {
    return executor;
  }

  @Override
  public void execute(Runnable command) {
    executor.execute(command);
  }

  public Task<Void> post(Runnable runnable) {
    synchronized (lock) {
      tail = tail.continueWithTask(executor, task -> runRunnable(runnable, task));
      return (Task<Void>) tail;
    }
  }

  public <T> Task<T> submit(Callable<Task<T>> callable) {
    synchronized (lock) {
      tail = tail.continueWithTask(executor, task -> callCallable(callable, task));
      return (Task<T>) tail;
    }
  }

}
