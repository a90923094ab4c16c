package net.brataro.atlassian.dry.util;

import java.util.concurrent.Callable;

/**
 * Runs code with a given context class loader, restoring the previous one afterwards, also when
 * the code fails.
 */
public final class ContextClassLoaderSwitchingUtil {

    private ContextClassLoaderSwitchingUtil() {
    }

    public static <T> T runInContext(ClassLoader classLoader, Callable<T> callable) throws Exception {
        Thread currentThread = Thread.currentThread();
        // Captured before switching, so the finally block restores exactly the loader that was
        // there.
        ClassLoader previousClassLoader = currentThread.getContextClassLoader();
        currentThread.setContextClassLoader(classLoader);
        try {
            return callable.call();
        } finally {
            // Runs even when call() throws; the exception still reaches the caller after the
            // restore.
            currentThread.setContextClassLoader(previousClassLoader);
        }
    }
}
