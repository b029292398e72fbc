package app.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import v1.l_2;
import v1.o_2;

/**
 * Chains posted work so that each piece starts only after the previous one has finished.
 */
public class SerialExecutor implements Executor {

  private static l_2 runRunnable(Runnable runnable, l_2 task) {
    runnable.run();
    return o_2.e(null);
  }

  private static l_2 callCallable(Callable callable, l_2 task) throws Exception {
    // The l_2 returned by the callable becomes the chained result that later work waits on.
    return (l_2) callable.call();
  }

  private final Object lock = new Object();

  private final java.util.concurrent.ExecutorService executor;

  /**
   * Guarded by lock. Each post or submit chains onto it and then replaces it, so work starts in
   * call order.
   */
  private l_2<?> tail = o_2.e(null);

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

  public l_2<Void> post(Runnable runnable) {
    synchronized (lock) {
      tail = tail.j(executor, task -> runRunnable(runnable, task));
      return (l_2<Void>) tail;
    }
  }

  public <T> l_2<T> submit(Callable<l_2<T>> callable) {
    synchronized (lock) {
      tail = tail.j(executor, task -> callCallable(callable, task));
      return (l_2<T>) tail;
    }
  }

}
