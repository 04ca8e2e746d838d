/*
 * Runs a background job that needs the write lock of a DFLockable. createTask tries to take the
 * lock at once and, if that works, runs the job normally. Otherwise a retry task shows a queued
 * progress and reschedules itself until the lock is obtained, the user cancels, or retries run
 * out. All runners sharing a lockable use one single-thread executor, and phase1FinallyInternal
 * finishes the feedback and releases the lock.
 */
package com.im.commons.progress;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.openide.util.NbBundle;

/**
 *
 * Tasks that are run by this class are always executed in a single-threaded fashion when they are protected by
 * the same DFLockable.
 *
 */
public abstract class UIBackgroundRunnerRW extends BackgroundRunner {

    /**
     * Access goes only through findES, which synchronizes on this map because WeakHashMap is not
     * thread safe.
     */
    private static final Map<DFLockable, ScheduledExecutorService> REQUEST_PROCESSOR_POOL = new WeakHashMap<DFLockable, ScheduledExecutorService>();

    ///Wait max. MAX_LOCK_RETRIES * LOCK_RETRY_DELAY ms for lock to get released but don't wait more than 80 secs
    private static final int MAX_LOCK_RETRIES = 40;
    private static final int LOCK_RETRY_DELAY = 2000;

    private final DFLockable lockable;
    private final String taskName;
    private final boolean cancellable;
    private DFLock lock;
    private DFEnvironmentRW env;
    /**
     * Non-null only while the task waits for the lock; it is the progress shown as queued.
     */
    private DFEnvironmentRO envTmpRO;
    /**
     * The most recent lock failure, reported if waiting is given up.
     */
    private AlreadyLockedException lockException;

    public UIBackgroundRunnerRW(final DFLockable lockable, final String taskName, final boolean cancellable) {
        this.lockable = lockable;
        this.taskName = taskName;
        this.cancellable = cancellable;
    }

    @Override
    protected Task createTask() {
        boolean initSuccessful = init();
        if (initSuccessful) {
            return super.createTask();
        }

        // The retries counter lives in this runnable, so each queued task counts its own attempts.
        Task task = new BackgroundTask(this, new Runnable() {

            private int retries = 0;

            public void run() {
                // Cancelling while queued just closes the queued progress; the job never runs and
                // no lock is taken.
                if (envTmpRO != null && envTmpRO.getFeedback().isCancelled()) {
                    envTmpRO.getFeedback().finish();
                } else {
                    if (init()) {
                        processTheTask();
                    } else {
                        // Lockables locked forever fail at once; otherwise there are at most 40
                        // retries, each 2000 ms apart.
                        if (!lockable.isLockedForever() && retries < MAX_LOCK_RETRIES) {
                            retries++;
                            getTask().schedule(LOCK_RETRY_DELAY);
                        } else {
                            // The failing task still needs a writable environment, so the queued
                            // one is converted using FAKE_LOCK.
                            env = EnvUtils.createRWFromRO(envTmpRO, FAKE_LOCK);
                            failTask(lockException);
                        }
                    }
                }
            }
        });

        task.schedule(getDelay());
        return task;
    }
    /**
     * Reports itself invalid and does nothing on release, so the failing task holds no real lock.
     */
    private static final DFLock FAKE_LOCK = new DFLock() {

        public void release() {
        }

        public boolean isValid() {
            return false;
        }

        public String getReason() {
            return "";
        }
    };

    /**
     * Never-queued tasks get a fresh environment; queued ones keep their progress, renamed back to
     * the task name.
     */
    private boolean init() {
        try {
            lock = lockable.obtainLock(taskName);
            if (envTmpRO == null) {
                env = EnvUtils.createDefaultEnvironmentRW(lock, taskName, cancellable);
            } else {
                env = EnvUtils.createRWFromRO(envTmpRO, lock);
                env.getFeedback().addMessage(DFFeedback.Type.PROGRESS_NAME, taskName, null);
                // Cleared so later code no longer treats the task as queued.
                envTmpRO = null;
            }
            return true;
        } catch (AlreadyLockedException exc) {
            lockException = exc;
            // The queued environment is created only on the first failure; later retries reuse the
            // same progress.
            if (envTmpRO == null) {
                String queuedTaskName = NbBundle.getMessage(UIBackgroundRunnerRW.class, "MSG_TaskQueued", taskName);
                envTmpRO = EnvUtils.createDefaultEnvironmentRO(queuedTaskName, cancellable);
            }
            return false;
        }
    }

    public DFEnvironmentRW getEnvironment() {
        return env;
    }

    @Override
    public boolean phase1Cancelled(final CancelException exc) {
        getEnvironment().getFeedback().addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE, exc.getMessage(), null);
        return false; //we do not redraw GUI here
    }

    @Override
    protected final void phase1FinallyInternal() {
        if (env != null) {
            env.getFeedback().finish();
        }
        // lock stays null if the lock was never obtained, because obtainLock throws before the
        // assignment.
        if (lock != null) {
            lock.release();
        }
    }

    @Override
    protected ScheduledExecutorService getExecutorService() {
        return findES(lockable);
    }

    private static ScheduledExecutorService findES(final DFLockable lockable) {
        synchronized (REQUEST_PROCESSOR_POOL) {
            ScheduledExecutorService es = REQUEST_PROCESSOR_POOL.get(lockable);
            if (es == null) {
                // One thread means that tasks guarded by the same lockable run one after another.
                ScheduledThreadPoolExecutor stpe = new ScheduledThreadPoolExecutor(1);
                // The thread ends when idle, so executors whose lockable is gone leave no thread.
                stpe.setKeepAliveTime(LOCK_RETRY_DELAY, TimeUnit.MILLISECONDS);
                stpe.allowCoreThreadTimeOut(true);
                es = stpe;
                REQUEST_PROCESSOR_POOL.put(lockable, es);
            }
            return es;
        }
    }

    @Override
    public boolean phase1Exception(final Exception exc) {
        ErrorNotifier.notifyUser(exc, taskName);
        return false; //we do not redraw GUI here
    }
}
