/* Stand-in for the absent platform: thread pools over executors; workers run with the caller's request context. */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** Wraps a task so it runs with a copy of the current thread's request context. */
    private static Runnable withContext(Runnable task) {
        RequestContext rc = RequestContext.get();
        return () -> {
            RequestContext before = RequestContext.get();
            if (rc != null) RequestContext.copyAndSet(rc);
            try {
                task.run();
            } finally {
                RequestContext.set(before);
            }
        };
    }

    public static void executeOnce(String name, Runnable task) {
        Thread t = new Thread(withContext(task), name + "-" + SEQ.incrementAndGet());
        t.setDaemon(true);
        t.start();
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        ExecutorService ex = Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name + "-" + SEQ.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        return task -> ex.submit(withContext(task));
    }
}
