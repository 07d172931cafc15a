// Stand-in for the host platform: thread pools of daemon threads from java.util.concurrent.
package kd.bos.threads;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import kd.bos.context.RequestContext;

public class ThreadPools {

    /** Pools of executeOnceIncludeRequestContext, one per pool name. */
    private static final Map<String, ExecutorService> SHARED = new ConcurrentHashMap<>();

    public static ThreadPool newFixedThreadPool(String name, int size) {
        ExecutorService executor = Executors.newFixedThreadPool(size, daemonThreads(name));
        return new ThreadPool() {
            @Override
            public <T> Future<T> submit(Callable<T> task) {
                return executor.submit(task);
            }
        };
    }

    /**
     * Returns at once; the task runs once on a thread of the named pool with a copy of the
     * caller's request context.
     */
    public static void executeOnceIncludeRequestContext(String taskName, Runnable task, String poolName) {
        RequestContext ctx = RequestContext.get();
        SHARED.computeIfAbsent(poolName, name -> Executors.newCachedThreadPool(daemonThreads(name)))
                .execute(() -> {
                    RequestContext.copyAndSet(ctx);
                    task.run();
                });
    }

    private static ThreadFactory daemonThreads(String name) {
        return new ThreadFactoryBuilder().setNameFormat(name + "-%d").setDaemon(true).build();
    }
}
