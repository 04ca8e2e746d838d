package com.im.commons.base;

/**
 * Carries the context of the thread that hands a job to an executor over to the pool thread that
 * runs it.
 */
public final class ThreadContext {

    private ThreadContext() {
    }

    /**
     * Wraps the given runnable so that it runs with the context class loader of the calling thread,
     * through which the default Lookup finds its registrations. The pool thread's own class loader
     * is put back afterwards.
     *
     * @param runnable the job
     * @return the job bound to the calling thread's context
     */
    public static Runnable contextAware(final Runnable runnable) {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return () -> {
            Thread thread = Thread.currentThread();
            ClassLoader previous = thread.getContextClassLoader();
            thread.setContextClassLoader(loader);
            try {
                runnable.run();
            } finally {
                thread.setContextClassLoader(previous);
            }
        };
    }
}
