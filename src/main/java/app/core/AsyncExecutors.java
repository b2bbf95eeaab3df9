/*
 * Lazily creates and caches a Handler for the main looper and two thread pools, all shared
 * process-wide. Each getter uses double-checked locking: the first read of the volatile field
 * skips the lock once the object exists, and the second read inside the shared class-wide lock
 * keeps racing threads from creating two.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncExecutors {
    public static volatile Handler mainHandler;
    public static volatile ExecutorService workerPool;
    public static volatile ExecutorService singlePool;

    public static Handler getMainHandler() {
        Handler handler = mainHandler;
        if (handler == null) {
            synchronized (AsyncExecutors.class) {
                handler = mainHandler;
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                    mainHandler  = handler;
                }
            }
        }

        return handler;
    }

    public static ExecutorService getWorkerPool() {
        ExecutorService pool = workerPool;
        if (pool == null) {
            synchronized (AsyncExecutors.class) {
                pool = workerPool;
                if (pool == null) {
                    // Core and maximum size are both 5 and the queue is unbounded, so extra tasks
                    // wait in the queue instead of adding threads. The 300000 ms (five minutes)
                    // keep-alive never retires these core threads, because core timeout is not
                    // enabled.
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 5, 300000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
                    workerPool = executor;
                    pool = executor;
                }
            }
        }

        return pool;
    }

    public static ExecutorService getSinglePool() {
        ExecutorService pool = singlePool;
        if (pool == null) {
            synchronized (AsyncExecutors.class) {
                pool = singlePool;
                if (pool == null) {
                    // With one thread and a FIFO queue, submitted tasks run one at a time in
                    // submission order.
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 300000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
                    singlePool = executor;
                    pool = executor;
                }
            }
        }

        return pool;
    }
}
