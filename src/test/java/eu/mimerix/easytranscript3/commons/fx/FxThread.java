package eu.mimerix.easytranscript3.commons.fx;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;

import net.rgielen.fxweaver.core.FxWeaver;
import net.rgielen.fxweaver.spring.SpringFxWeaver;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Starts the JavaFX toolkit once, runs test code on the FX thread and waits for conditions.
 */
public final class FxThread {

    private static final int WAIT_SECONDS = 30;

    private FxThread() {
    }

    /**
     * Synchronized so that test classes starting at the same time do not race. Platform.startup
     * throws IllegalStateException once the toolkit is running, so a second call changes nothing.
     */
    public static synchronized void start() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
        // Without this, closing the last window of one test would end the toolkit that every later
        // test still needs.
        Platform.setImplicitExit(false);
    }

    /**
     * Must not be called from the FX thread: the queued task could not run while that thread
     * waits, so the call would time out after 10 s. Checked exceptions from the callable come back
     * as they are. Errors such as AssertionError stay wrapped in ExecutionException.
     */
    public static <T> T call(Callable<T> callable) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(callable.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.get(10, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            if (e.getCause() instanceof Exception cause) {
                throw cause;
            }
            throw e;
        }
    }

    public static void run(Runnable runnable) throws Exception {
        call(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Waits until the condition, read on the FX thread, holds; fails after {@value #WAIT_SECONDS} s.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        await(condition, Boolean.TRUE::equals);
    }

    /**
     * Reads the value on the FX thread until it is done; fails after {@value #WAIT_SECONDS} s.
     *
     * @return the first value that is done
     */
    public static <T> T await(Callable<T> value, Predicate<T> done) throws Exception {
        // The value is read once before the first deadline check, so a condition that already
        // holds returns without sleeping. Each later read is a separate FX call, about 50 ms
        // apart.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(WAIT_SECONDS);
        T current = call(value);
        while (!done.test(current)) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("Still not done after " + WAIT_SECONDS + " s: " + current);
            }
            Thread.sleep(50);
            current = call(value);
        }
        return current;
    }

    /**
     * Added to a test's program context: the program's FxWeaver ends the JavaFX toolkit when its context closes,
     * which the tests after it still need (and which never completes in a shutdown hook); this one leaves it running.
     */
    @Configuration(proxyBeanMethods = false)
    public static class KeepToolkitRunning {

        /**
         * An empty destroyMethod turns off Spring's inferred close or shutdown call, so closing
         * the context leaves the toolkit running.
         */
        @Bean(destroyMethod = "")
        FxWeaver fxWeaver(ConfigurableApplicationContext context) {
            return new SpringFxWeaver(context);
        }
    }
}
