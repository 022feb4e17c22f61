package com.transsion.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The process's background worker thread, and a scheduler for repeated tasks.
 */
public class AppExecutor {

    private static final AppExecutor INSTANCE = new AppExecutor();

    private final ExecutorService workThread = Executors.newSingleThreadExecutor(daemon("AppExecutor-work"));
    private final Scheduler scheduler = new Scheduler();

    public static AppExecutor getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the task later on the worker thread; tasks run one at a time, in the order posted.
     */
    public void doOnWorkThread(Runnable runnable) {
        workThread.execute(runnable);
    }

    public Scheduler scheduledExecutor() {
        return scheduler;
    }

    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Runs tasks on its own thread, each a given number of times at most.
     */
    public static class Scheduler {
        private final ScheduledExecutorService executor =
                Executors.newSingleThreadScheduledExecutor(daemon("AppExecutor-scheduler"));
        private final Map<Runnable, Range> ranges = new ConcurrentHashMap<>();

        /**
         * Runs runnable after initialDelayMillis, then once every periodMillis, times runs at most.
         * After its last run, unless cancel was called, runs endRunnable once.
         */
        public void postIntervalRange(Runnable runnable, Runnable endRunnable, long initialDelayMillis,
                                      long periodMillis, int times) {
            Range range = new Range(runnable, endRunnable, periodMillis, times);
            ranges.put(runnable, range);
            executor.schedule(range, initialDelayMillis, TimeUnit.MILLISECONDS);
        }

        /**
         * Stops the runs of runnable still to come, and its endRunnable. A runnable may cancel
         * itself while it runs.
         */
        public void cancel(Runnable runnable) {
            ranges.remove(runnable);
        }

        private class Range implements Runnable {
            private final Runnable runnable;
            private final Runnable endRunnable;
            private final long periodMillis;
            private int timesLeft;

            Range(Runnable runnable, Runnable endRunnable, long periodMillis, int times) {
                this.runnable = runnable;
                this.endRunnable = endRunnable;
                this.periodMillis = periodMillis;
                this.timesLeft = times;
            }

            @Override
            public void run() {
                if (ranges.get(runnable) != this) {
                    return;
                }
                runnable.run();
                if (--timesLeft > 0) {
                    executor.schedule(this, periodMillis, TimeUnit.MILLISECONDS);
                } else if (ranges.remove(runnable, this)) {
                    endRunnable.run();
                }
            }
        }
    }
}
