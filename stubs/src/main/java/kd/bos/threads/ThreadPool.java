/* Stand-in for the absent platform: a named pool of worker threads. */
package kd.bos.threads;

import java.util.concurrent.Future;

public interface ThreadPool {
    Future<?> submit(Runnable task);
}
