/*
 * A one-worker ThreadPoolExecutor that also owns a lazily made single-thread scheduler for delayed
 * work. scheduleDelayed puts tasks on that scheduler. remove shuts the scheduler down, dropping
 * every pending delayed task, and then removes the given task from this pool's own queue. Worker
 * threads come from NamedThreadFactory.
 */
package com.galnenor.iot.lilly.permission;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DelayedThreadPool extends ThreadPoolExecutor {

    private ScheduledExecutorService scheduler;

    public DelayedThreadPool() {
        // With one core thread the 5-second keep-alive never ends the worker. The queue is
        // unbounded, so AbortPolicy rejects only after shutdown.
        super(
                1,
                1,
                5,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new NamedThreadFactory(),
                new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * Runs r on a single-thread scheduler after `delay` ms, not on this pool's worker. One
     * scheduler holds every pending task, so remove cancels them all; it is made anew only after
     * remove shut it down.
     */
    public void scheduleDelayed(Runnable r, long delay) {
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        scheduler.schedule(r, delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean remove(Runnable task) {
        if (scheduler != null) {
            scheduler.shutdown();
            try {
                // Under the default policy, shutdown alone would still run delayed tasks already
                // scheduled. The zero wait returns at once, and shutdownNow then drops those tasks
                // and interrupts one that is running.
                scheduler.awaitTermination(0,TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            scheduler.shutdownNow();
        }
        // Affects only tasks queued on this pool, never those passed to scheduleDelayed.
        return super.remove(task);
    }

    private static class NamedThreadFactory implements ThreadFactory {
        /**
         * Static, so each factory gets its own prefix: pool-1-thread-, pool-2-thread-, and so on.
         * threadNumber counts within one factory.
         */
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        NamedThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            namePrefix = "pool-" +
                    poolNumber.getAndIncrement() +
                    "-thread-";
        }
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r,
                    namePrefix + threadNumber.getAndIncrement(),
                    0);
            // New threads inherit daemon status and priority from the creating thread; these
            // checks reset them to non-daemon and normal priority.
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }
}
