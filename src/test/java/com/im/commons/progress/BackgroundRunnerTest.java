/*
 * Exercises BackgroundRunner's two-phase life cycle. The first phase runs on a pool thread with
 * the starting thread's context class loader, the second runs on the event dispatch thread, and
 * the Task returned by start reports the end of the first phase. The tests also cover restart,
 * thenRun callbacks, cancel and interrupt, and the order in which phase1Finally, the failure
 * handlers and phase2 run. Since phase2 is only queued on the event thread, each test that checks
 * it calls flushEventQueue after waitFinished.
 */
package com.im.commons.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.junit.Test;
import org.openide.util.NbBundle;

public class BackgroundRunnerTest {

    /**
     * invokeAndWait returns only after every event queued before this empty one has run, so any
     * phase2 queued by a finished task has run too.
     */
    private static void flushEventQueue() throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    public void phase1RunsInPoolThenPhase2OnEventThread() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        Task task = new BackgroundRunner(50) {
            @Override
            public void phase1InRequestProcessor() {
                calls.add("phase1 edt=" + SwingUtilities.isEventDispatchThread());
            }

            @Override
            public void phase2InAWT() {
                calls.add("phase2 edt=" + SwingUtilities.isEventDispatchThread());
            }
        }.start();
        assertTrue(task.waitFinished(5000));
        assertTrue(task.isFinished());
        flushEventQueue();
        assertEquals(List.of("phase1 edt=false", "phase2 edt=true"), calls);
    }

    @Test
    public void phase1KeepsTheStartingThreadsContextClassLoader() throws Exception {
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // An empty URLClassLoader is a distinct object, so assertSame below can only pass if
        // phase1 saw this very loader and not the pool thread's own.
        ClassLoader loader = new URLClassLoader(new URL[0], previous);
        ClassLoader[] seen = new ClassLoader[1];
        Thread.currentThread().setContextClassLoader(loader);
        try {
            new BackgroundRunner() {
                @Override
                public void phase1InRequestProcessor() {
                    seen[0] = Thread.currentThread().getContextClassLoader();
                }
            }.start().waitFinished();
        } finally {
            // Puts back the original loader so later tests on this thread are unaffected.
            Thread.currentThread().setContextClassLoader(previous);
        }
        assertSame(loader, seen[0]);
    }

    @Test
    public void restartDropsPhase2OfTheRunningPhase1() throws Exception {
        AtomicInteger phase1Runs = new AtomicInteger();
        AtomicInteger phase2Runs = new AtomicInteger();
        CountDownLatch firstStarted = new CountDownLatch(1);
        CountDownLatch releaseFirst = new CountDownLatch(1);
        CountDownLatch bothFinally = new CountDownLatch(2);
        BackgroundRunner runner = new BackgroundRunner() {
            @Override
            public void phase1InRequestProcessor() {
                // Only the first run blocks; the run started by restart passes straight through,
                // so phase1Runs reaches 2.
                if (phase1Runs.incrementAndGet() == 1) {
                    firstStarted.countDown();
                    try {
                        releaseFirst.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            }

            @Override
            public void phase1Finally() {
                bothFinally.countDown();
            }

            @Override
            public void phase2InAWT() {
                phase2Runs.incrementAndGet();
            }
        };
        Task task = runner.start();
        assertTrue(firstStarted.await(5, TimeUnit.SECONDS));
        runner.restart();
        // The task from the first start ends while its first phase1 is still blocked, so it
        // follows the restarted run.
        assertTrue(task.waitFinished(5000));
        releaseFirst.countDown();
        assertTrue(bothFinally.await(5, TimeUnit.SECONDS));
        // Gives the released first run time to queue a phase2 if it would; the flush then lets
        // such a phase2 run before counting.
        Thread.sleep(200);
        flushEventQueue();
        assertEquals(2, phase1Runs.get());
        // Two first phases but one second phase: the phase2 of the run overtaken by restart is
        // dropped, even though its phase1Finally ran.
        assertEquals(1, phase2Runs.get());
    }

    @Test
    public void thenRunGivenBeforeOrAfterTheEndRuns() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch before = new CountDownLatch(1);
        CountDownLatch after = new CountDownLatch(1);
        Task[] tasks = new Task[2];
        for (int i = 0; i < 2; i++) {
            tasks[i] = new BackgroundRunner() {
                @Override
                public void phase1InRequestProcessor() {
                    try {
                        release.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            }.start();
        }
        // Registered while tasks[0] is still blocked, so the callback must fire when it ends.
        tasks[0].thenRun(before::countDown);
        release.countDown();
        assertTrue(before.await(5, TimeUnit.SECONDS));
        tasks[1].waitFinished();
        // Registered after tasks[1] has ended; the callback still runs.
        tasks[1].thenRun(after::countDown);
        assertTrue(after.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void cancelAndInterruptStopARunningPhase1() throws Exception {
        CountDownLatch started = new CountDownLatch(2);
        CountDownLatch interrupted = new CountDownLatch(2);
        BackgroundRunner[] runners = new BackgroundRunner[2];
        Task[] tasks = new Task[2];
        for (int i = 0; i < 2; i++) {
            runners[i] = new BackgroundRunner() {
                @Override
                public void phase1InRequestProcessor() {
                    started.countDown();
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ex) {
                        interrupted.countDown();
                    }
                }
            };
            tasks[i] = runners[i].start();
        }
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // Cancelling the Task and interrupting the runner both interrupt the running sleep.
        tasks[0].cancel();
        runners[1].interrupt();
        // One second is well below the two-second sleep, so only interruption can meet this bound.
        assertTrue(interrupted.await(1, TimeUnit.SECONDS));
        // Returns although the task was cancelled.
        tasks[0].waitFinished();
        // The timed wait reports false for the cancelled task, while the interrupted one, whose
        // phase1 returned normally, reports finished.
        assertFalse(tasks[0].waitFinished(10));
        assertTrue(tasks[1].waitFinished(1000));
    }

    @Test
    public void phase1FailureDecidesPhase2AndFinallyAlwaysRuns() throws Exception {
        // Four cases: a plain failure and a CancelException, each with the handlers answering
        // false and then true.
        for (RuntimeException failure : new RuntimeException[]{new IllegalStateException("x"), new CancelException()}) {
            for (boolean goOn : new boolean[]{false, true}) {
                List<String> calls = new CopyOnWriteArrayList<>();
                new BackgroundRunner() {
                    @Override
                    public void phase1InRequestProcessor() {
                        throw failure;
                    }

                    @Override
                    public boolean phase1Exception(Exception ex) {
                        calls.add("exception");
                        return goOn;
                    }

                    @Override
                    public boolean phase1Cancelled(CancelException ce) {
                        calls.add("cancelled");
                        return goOn;
                    }

                    @Override
                    public void phase1Finally() {
                        calls.add("finally");
                    }

                    @Override
                    public void phase2InAWT() {
                        calls.add("phase2");
                    }
                }.start().waitFinished();
                flushEventQueue();
                String handler = failure instanceof CancelException ? "cancelled" : "exception";
                // phase1Finally always comes first, then only the handler matching the failure
                // type, and phase2 only if that handler returned true; for a CancelException with
                // goOn true the list is finally, cancelled, phase2.
                assertEquals(goOn ? List.of("finally", handler, "phase2") : List.of("finally", handler), calls);
            }
        }
    }

    /**
     * Without overridden handlers a failing phase1 skips phase2, and a CancelException made
     * without a message takes its text from the MSG_operCancelled bundle key.
     */
    @Test
    public void defaultFailureHandlingSkipsPhase2AndCancelCarriesTheBundleText() throws Exception {
        AtomicInteger phase2Runs = new AtomicInteger();
        new BackgroundRunner() {
            @Override
            public void phase1InRequestProcessor() {
                throw new IllegalStateException("fails");
            }

            @Override
            public void phase2InAWT() {
                phase2Runs.incrementAndGet();
            }
        }.start().waitFinished();
        flushEventQueue();
        assertEquals(0, phase2Runs.get());
        assertEquals(NbBundle.getMessage(CancelException.class, "MSG_operCancelled"), new CancelException().getMessage());
    }
}
