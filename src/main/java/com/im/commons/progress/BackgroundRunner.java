package com.im.commons.progress;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.im.commons.base.ThreadContext;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import net.jcip.annotations.GuardedBy;

/**
 * Extend this class and implement its methods for parallel computing.
 * <p/>
 * In {@link #phase1InRequestProcessor() } is found code that runs in a
 * separate thread of a shared executor. And in {@link #phase2InAWT() } is
 * found code that runs afterwards in AWT event dispatch thread.
 * <p/>
 * In the code this looks like this:
 * <pre>
 * Task task = new BackgroundRunner(1000) {
 *     &#064;Override
 *     public void phase2InAWT() {
 *         ...
 *     }
 *
 *     &#064;Override
 *     public void phase1InRequestProcessor() {
 *         ...
 *     }
 * }.start();
 * </pre>
 * <p/> Description of the minimal method implementation:
 * <pre>
 * BackgroundRunner.start();
 * </pre> Will call method {@code phase1InRequestProcessor()} in new thread and
 * then in AWT will be invoked method {@code phase2InAWT()}.
 * <p/>
 * If method {@code phase1InRequestProcessor()} throws CancelException, the
 * transition to the next phase (phase2InAWT()) happens only if
 * {@code phase1Cancelled()} returns true.
 * <p/>
 * If method {@code phase1InRequestProcessor()} throws some other exception
 * than CancelException, the transition to the next phase (phase2InAWT())
 * happens only if {@code phase1Exception()} returns true.
 */
public abstract class BackgroundRunner {

    private static final Logger LOGGER = Logger.getLogger(BackgroundRunner.class.getName());

    /**
     * Size of the pool shared by all runners: at most 10 phase 1 runs, across every
     * BackgroundRunner, execute at once; more wait in the queue.
     */
    @VisibleForTesting
    static final int RP_THROUGHPUT = 10;

    /**
     * Shared scheduler.
     */
    private static final ScheduledExecutorService ES
            = Executors.newScheduledThreadPool(
                    RP_THROUGHPUT,
                    new ThreadFactoryBuilder().setNameFormat("BackgroundRunner-%s").build());
    /**
     * Delay in ms before {@link #phase1InRequestProcessor()} runs.
     */
    private int delay;

    /**
     * Each restart() increments this. A run records the value when it starts and drops its phase 2
     * if the value has changed. Example: a run starts at 0, restart() makes it 1, and the queued
     * phase 2 sees 0 != 1 and does nothing.
     */
    private AtomicInteger restartCounter = new AtomicInteger();

    /**
     * The place where the task is kept to exchange data between threads avoid
     * code execution without synchronization.
     */
    private Task task;

    /**
     * Guards both task creation (exposed through getCreateLock) and executingThread.
     */
    private final Object sync = new Object();

    @GuardedBy("sync")
    private Thread executingThread;

    public BackgroundRunner() {
        this(0);
    }

    /**
     * @param delay time waiting period before calling
     * {@link #phase1InRequestProcessor()} in ms.
     */
    public BackgroundRunner(int delay) {
        this.delay = delay;
    }

    /**
     * Start the operation.
     *
     * @return task that can be waited for or cancelled.
     */
    public Task start() {
        synchronized (sync) {
            // The BackgroundTask constructor schedules itself, so with a zero delay phase 1 may
            // already be running before start() returns.
            task = createTask();
        }

        return task;
    }

    protected final Object getCreateLock() {
        return sync;
    }

    /**
     * Here you can create your custom task to modify waitFinished() method.
     * Don't forget to add delay parameter to created task.
     *
     * @return new BackgroundTask(this, delay);
     */
    protected Task createTask() {

        return new BackgroundTask(this, delay);
    }

    /**
     * Handles the given exception as a failure of the 1st phase and, if
     * {@link #phase1Exception(Exception)} allows it, continues with the 2nd
     * phase.
     *
     * @param exc the failure
     */
    protected final void failTask(Exception exc) {

        // Captured before the handler runs, so a restart during phase1Exception or the finally
        // hooks still suppresses this phase 2.
        int currentRestartCounter = restartCounter.intValue();

        final boolean continueInAWT = phase1Exception(exc);

        // The finally hooks run even when phase 2 will not follow.
        phase1FinallyInternal();
        phase1Finally();

        if (continueInAWT) {
            SwingUtilities.invokeLater(() -> {
                // Checked again on the EDT because a restart can happen after queueing and before
                // the event runs.
                if (currentRestartCounter == restartCounter.intValue()) {
                    phase2InAWT();
                }
            });
        }
    }

    /**
     * Invoke 1st phase operation. If it throws, the 2nd phase operation runs
     * only when {@link #phase1Cancelled(CancelException)} or
     * {@link #phase1Exception(Exception)} returns true. The 2nd phase is
     * skipped if the runner was restarted in the meantime.
     * <p/>
     * The method below is executed by
     * {@link BackgroundRunner.BackgroundTask}
     */
    protected final void processTheTask() {

        boolean continueInAWT = true; // invoke 2nd phase till false occurs
        Exception exc = null;

        // Captured before phase 1, so any restart while it runs makes this run skip phase 2.
        int currentRestartCounter = restartCounter.intValue();

        // Only Exception is caught. For an Error the finally hooks still run, then it propagates
        // and phase 2 is never queued.
        try {
            synchronized (sync) {
                // Recorded so interrupt() can reach this pool thread; cleared in finally so a
                // later interrupt never hits a pool thread that has moved on to other work.
                executingThread = Thread.currentThread();
            }
            phase1InRequestProcessor();
        } catch (Exception ex) {
            exc = ex;
        } finally {
            synchronized (sync) {
                executingThread = null;
            }
            // Both hooks run in the pool thread, before the phase 2 decision and whatever the
            // outcome.
            phase1FinallyInternal();
            phase1Finally();
            if (exc != null) {
                if (exc instanceof CancelException) {
                    // The handler is evaluated first, so it is always called, even when a restart
                    // already rules out phase 2.
                    continueInAWT = phase1Cancelled((CancelException) exc)
                            && currentRestartCounter == restartCounter.intValue();
                } else {
                    continueInAWT = phase1Exception(exc)
                            && currentRestartCounter == restartCounter.intValue();
                }
            }
        }

        if (continueInAWT) {
            SwingUtilities.invokeLater(() -> {
                if (currentRestartCounter == restartCounter.intValue()) {
                    phase2InAWT();
                }
            });
        }
    }

    /**
     * Interrupts this processor if it's doing anything.
     */
    public void interrupt() {
        synchronized (sync) {
            // No effect when no phase 1 is running.
            if (executingThread != null) {
                executingThread.interrupt();
            }
        }
    }

    /**
     * @return delay in milliseconds after which
     * {@link #phase1InRequestProcessor()} runs.
     */
    protected int getDelay() {
        return delay;
    }

    /**
     * For sharing this executor with other components. External classes should
     * not work with the executor directly.
     *
     * @return standard java's scheduled executor service.
     */
    protected ScheduledExecutorService getExecutorService() {
        return ES;
    }

    /**
     * Restart computing without creation of a new task. A run that is already
     * in progress is not terminated; its 2nd phase is skipped.
     */
    public void restart() {
        // Bumped before rescheduling so the earlier run's phase 2 is dropped. That run is not
        // stopped, and task must already be set by start().
        restartCounter.incrementAndGet();
        task.schedule(delay);
    }

    /**
     * BackgroundRunner works with one task. Use this when seeking its task.
     *
     * @return the task.
     */
    public Task getTask() {
        synchronized (this.getCreateLock()) {
            return task;
        }
    }

    /**
     * This method is invoked in a background thread.
     */
    public abstract void phase1InRequestProcessor();

    /**
     * This method is invoked by AWT (inside).
     */
    public void phase2InAWT() {
    }

    /**
     * @param ce the thrown exception
     * @return true if the cancellation shall still invoke phase2. Default
     * return value is false.
     */
    public boolean phase1Cancelled(CancelException ce) {
        return false;
    }

    /**
     * Override this method.
     *
     * @param ex the thrown exception
     * @return true if the exception shall still invoke phase2. Default return
     * value is false.
     */
    public boolean phase1Exception(Exception ex) {
        // Default handling logs the exception at WARNING and skips phase 2.
        LOGGER.log(Level.WARNING, "Warning: Exception occurred in {0}. Override phase1Exception() method in your implementation!", this.getClass());
        LOGGER.log(Level.WARNING, BackgroundRunner.class.getName(), ex);
        return false;
    }

    /**
     * Do not call other code in this method. If finally method is needed, call
     * it from phase1Finally() method.
     */
    protected void phase1FinallyInternal() {
    }

    /**
     * This is external method for clients. It is called after
     * phase1InRequestProcessor and before phase2InAWT.
     */
    public void phase1Finally() {
    }

    /**
     * Task implementation.
     */
    public static class BackgroundTask implements Task {

        private final BackgroundRunner runner;
        private Future<?> future;
        private volatile Runnable thenRun = null;
        private final Runnable runnable;

        /**
         * Handshake with thenRun(), guarded by lock. The next task runs exactly once, either here
         * after the run or from the setter when it arrives later.
         */
        private boolean runInSetter = false;
        private final Object lock = new Object();

        /**
         * Does not schedule; the caller must call schedule.
         */
        BackgroundTask(final BackgroundRunner runner, final Runnable runnable) {
            this.runner = runner;
            this.runnable = runnable;
        }

        public BackgroundTask(final BackgroundRunner runner, int delay) {
            this.runner = runner;

            // runnable is not yet assigned here, so schedule sees null and takes the
            // processTheTask branch. That is why this constructor always runs the runner's phases.
            schedule(delay);

            this.runnable = null;
        }

        public BackgroundTask(final BackgroundRunner runner) {
            this(runner, 0);
        }

        @Override
        public final void schedule(int delay) {
            // Every call replaces future, so waitFinished, isFinished and cancel act only on the
            // most recent scheduling.
            if (runnable != null) {
                future = runner.getExecutorService().schedule(ThreadContext.contextAware(runnable), delay,
                        TimeUnit.MILLISECONDS);
            } else {
                future = runner.getExecutorService().schedule(ThreadContext.contextAware(() -> {
                    runner.processTheTask();
                    synchronized (lock) {
                        if (thenRun == null) {
                            runInSetter = true;
                        }
                    }
                    // If thenRun was set before the lock was taken, it runs here. Otherwise
                    // runInSetter is true and the setter submits it.
                    if (thenRun != null && !runInSetter) {
                        thenRun.run();
                    }
                }), delay, TimeUnit.MILLISECONDS);
            }
        }

        /**
         * Wait for finish. If the timeout is exceeded, return false. If
         * terminated forcefully or by an exception return false.
         *
         * @param timeout maximum time to wait in ms
         * @throws InterruptedException
         */
        @Override
        public boolean waitFinished(long timeout) throws InterruptedException {
            try {
                // Exceptions from phase 1 are handled in processTheTask. An ExecutionException
                // here comes from an Error or from the next task run inline.
                future.get(timeout, TimeUnit.MILLISECONDS);
                return true;
            } catch (ExecutionException | CancellationException | TimeoutException e) {
                return false;
            }
        }

        /**
         * Waits for the task without throwing an exception. If an exception
         * occurred, it is logged; an interrupt is kept on the calling thread.
         */
        @Override
        public void waitFinished() {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException | CancellationException ex) {
                if (ex instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                LOGGER.log(Level.INFO, "Thread interrupted", ex);
            }
        }

        /**
         * Check whether this task finished or not.
         *
         * @return true if done
         */
        @Override
        public boolean isFinished() {
            return future.isDone();
        }

        /**
         * When this task has finished, run the next task passed to me in the
         * executor thread. If the task has already finished, the next task is
         * submitted right away.
         *
         * @param nextTask
         */
        @Override
        public void thenRun(Runnable nextTask) {
            // A null task is rejected with NullPointerException.
            Preconditions.checkNotNull(nextTask);
            synchronized (lock) {
                thenRun = nextTask;

                // The run is already past its handshake point, so the next task is submitted as a
                // separate executor job.
                if (runInSetter) {
                    runner.getExecutorService().submit(ThreadContext.contextAware(() -> {
                        thenRun.run();
                    }));
                }
            }
        }

        @Override
        public void cancel() {
            // Interrupts the pool thread if the run has started. A phase 2 already posted to the
            // EDT still runs.
            future.cancel(true);
        }
    }

}
