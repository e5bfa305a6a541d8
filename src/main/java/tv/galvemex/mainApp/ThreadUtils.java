/*
 * Builds executors whose threads are all daemon threads, so open pools do not keep the JVM alive.
 * It also adds a shutdown hook that stops an executor and its task.
 */
package tv.galvemex.mainApp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {
    public static ScheduledExecutorService generateScheduledExecutorService(int poolSize) {
        ThreadFactory threadFactory = generateDaemonThreadFactory();
        ScheduledExecutorService scheduledExecutorService;
        // A poolSize of 1, 0 or below gets a single-thread scheduler rather than a pool.
        if (poolSize > 1) scheduledExecutorService = Executors.newScheduledThreadPool(poolSize, threadFactory);
        else {
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(threadFactory);
        }
        return scheduledExecutorService;
    }

    public static ExecutorService generateFixedExecutorService(int poolSize) {
        // newFixedThreadPool throws IllegalArgumentException when poolSize is 0 or below.
        return Executors.newFixedThreadPool(poolSize, generateDaemonThreadFactory());
    }

    public static ThreadFactory generateDaemonThreadFactory() {
        return r -> {
            // Keeps the default factory's naming and priority and changes only the daemon flag.
            Thread thread = Executors.defaultThreadFactory().newThread(r);
            thread.setDaemon(true); // Sets the thread as a daemon thread
            return thread;
        };
    }

    public static void addSafeShutdownHandling(ExecutorService executor, Future<?> future) {
        // On shutdown the task is cancelled with an interrupt, then the executor gets an orderly
        // shutdown and up to 5 seconds before tasks are forced to stop; an interrupt during the
        // wait forces the stop at once.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (future != null) future.cancel(true);
            executor.shutdown();
            try {
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (Exception e) {
                executor.shutdownNow();
            }
        }));
    }
}
