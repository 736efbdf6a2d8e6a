package eu.mimerix.easytranscript3.configs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The executor the services and controllers run background work on.
 */
@Configuration
public class ExecutorConfig {

    /**
     * Threads are created as needed and reused; they are daemons, so pending work never keeps the
     * program from ending. The pool is shut down with the context; shutdown rather than the
     * inferred close, which would wait for every running task.
     */
    @Bean(destroyMethod = "shutdown")
    public ExecutorService executorService() {
        // Counts threads in creation order, giving "et-worker-1", "et-worker-2" and so on. It is
        // atomic because the pool may create threads from several threads at once.
        AtomicInteger count = new AtomicInteger();
        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable, "et-worker-" + count.incrementAndGet());
            // The JVM exits without waiting for these threads.
            thread.setDaemon(true);
            return thread;
        };
        // A cached pool has no upper bound: every task that finds no idle thread gets a new one.
        // Idle threads end after sixty seconds.
        return Executors.newCachedThreadPool(threadFactory);
    }
}
