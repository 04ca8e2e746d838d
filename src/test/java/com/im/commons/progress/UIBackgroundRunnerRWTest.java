/*
 * Tests UIBackgroundRunnerRW, which runs its first phase only while holding a lock from the given
 * DFLockable. Runners on one lockable take turns, and a busy lockable queues the task under the
 * MSG_TaskQueued name until it is released. A cancel while queued ends the task without phase1,
 * and a lockable locked forever fails the task through the ErrorNotifier. Factory and Notifier are
 * registered per test, so environments print into the TestServices buffer.
 */
package com.im.commons.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.openide.util.NbBundle;

public class UIBackgroundRunnerRWTest {

    /**
     * An instance field, fresh for each test since JUnit makes a new instance per test method.
     */
    private final AtomicInteger phase1Runs = new AtomicInteger();

    @Rule
    public final ExternalResource services = TestServices.registered(TestServices.Factory.class, TestServices.Notifier.class);

    /**
     * phase1 prints whether the lockable is locked and the environment's lock is valid, then
     * counts done down, so the test can see the lock was held while it ran.
     */
    private UIBackgroundRunnerRW runner(DFLockable lockable, String taskName, CountDownLatch done) {
        return new UIBackgroundRunnerRW(lockable, taskName, true) {
            @Override
            public void phase1InRequestProcessor() {
                phase1Runs.incrementAndGet();
                getEnvironment().getFeedback().addMessage(DFFeedback.Type.INFO,
                        "locked=" + lockable.isLocked() + " valid=" + getEnvironment().getLock().isValid(), null);
                done.countDown();
            }
        };
    }

    @Test
    public void runnersOnOneLockableRunOneAtATimeHoldingTheLock() throws Exception {
        SimpleLockable lockable = new SimpleLockable();
        AtomicInteger active = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        Task[] tasks = new Task[3];
        for (int i = 0; i < tasks.length; i++) {
            tasks[i] = new UIBackgroundRunnerRW(lockable, "task " + i, false) {
                @Override
                public void phase1InRequestProcessor() {
                    // most keeps the highest number of first phases seen at once; it stays 1 only
                    // if the three never overlap.
                    most.accumulateAndGet(active.incrementAndGet(), Math::max);
                    // Throws unless this runner holds the lockable's current lock; the NOTIFIED
                    // check below shows that none did.
                    lockable.checkLock(getEnvironment().getLock());
                    phase1Runs.incrementAndGet();
                    active.decrementAndGet();
                }
            }.start();
        }
        for (Task task : tasks) {
            task.waitFinished();
        }
        assertEquals(3, phase1Runs.get());
        assertEquals(1, most.get());
        // Every lock was released after its run.
        assertFalse(lockable.isLocked());
        assertEquals(0, TestServices.NOTIFIED.size());
    }

    @Test
    public void executorThreadOfALockableEndsWhenIdle() throws Exception {
        AtomicReference<Thread> worker = new AtomicReference<>();
        new UIBackgroundRunnerRW(new SimpleLockable(), "Save", false) {
            @Override
            public void phase1InRequestProcessor() {
                worker.set(Thread.currentThread());
            }
        }.start().waitFinished();
        // The test expects the thread that ran phase1 to end by itself once idle; join waits at
        // most 10 s.
        worker.get().join(10000);
        assertFalse(worker.get().isAlive());
    }

    @Test
    public void queuedTaskRunsOnceTheLockIsReleased() throws Exception {
        SimpleLockable lockable = new SimpleLockable();
        DFLock other = lockable.obtainLock("other");
        CountDownLatch done = new CountDownLatch(1);
        runner(lockable, "Save", done).start();
        // Released after the first try, so the task waits for its 2 s retry.
        Thread.sleep(100);
        // While waiting, the environment was made under the MSG_TaskQueued text for the task, not
        // the plain task name.
        assertEquals(List.of(NbBundle.getMessage(UIBackgroundRunnerRW.class, "MSG_TaskQueued", "Save")), TestServices.NAMES);
        other.release();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Once the lock is free the progress name switches to the task name, and phase1 ran
        // holding a valid lock.
        assertTrue(TestServices.output(), TestServices.output().contains("(PROGRESS_NAME): Save"));
        assertTrue(TestServices.output(), TestServices.output().contains("locked=true valid=true"));
    }

    @Test
    public void taskCancelledWhileQueuedEndsWithoutTheLock() throws Exception {
        SimpleLockable lockable = new SimpleLockable();
        DFLock other = lockable.obtainLock("other");
        runner(lockable, "Save", new CountDownLatch(1)).start();
        // lastFeedback is the feedback of the queued task's environment; cancelling it before the
        // release means phase1 must never start.
        TestServices.lastFeedback.cancel();
        other.release();
        long end = System.currentTimeMillis() + 5000;
        // Polls the output for finish(), giving up after 5 s.
        while (!TestServices.output().contains("finish()") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(TestServices.output().contains("finish()"));
        assertEquals(0, phase1Runs.get());
        // The cancelled task never took the lock.
        assertFalse(lockable.isLocked());
    }

    @Test
    public void lockableLockedForeverFailsTheTaskThroughErrorNotifier() throws Exception {
        DFLockable forever = new DFLockable() {
            @Override
            public DFLock obtainLock(String subject) {
                // Every attempt fails at once, and isLockedForever below reports that no attempt
                // will ever succeed.
                throw new AlreadyLockedException(this, subject, null, true);
            }

            @Override
            public boolean isLocked() {
                return true;
            }

            @Override
            public boolean isLockedForever() {
                return true;
            }

            @Override
            public void addPropertyChangeListener(PropertyChangeListener listener) {
            }

            @Override
            public void removePropertyChangeListener(PropertyChangeListener listener) {
            }

            @Override
            public void checkLock(DFLock myLock) {
            }
        };
        runner(forever, "Save", new CountDownLatch(1)).start().waitFinished();
        // The task ends without running phase1, and the AlreadyLockedException reaches the
        // notifier under the task name.
        assertEquals(0, phase1Runs.get());
        assertEquals(1, TestServices.NOTIFIED.size());
        assertTrue(TestServices.NOTIFIED.get(0)[0] instanceof AlreadyLockedException);
        assertEquals("Save", TestServices.NOTIFIED.get(0)[1]);
    }
}
