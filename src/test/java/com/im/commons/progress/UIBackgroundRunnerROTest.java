/*
 * With Factory and Notifier registered, checks how UIBackgroundRunnerRO reports a failing first
 * phase. An environment is made under the task name. An ordinary failure goes to the ErrorNotifier
 * with that name, and the feedback still gets finish(). A CancelException only shows its message
 * as a STATUS_BAR_MESSAGE.
 */
package com.im.commons.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class UIBackgroundRunnerROTest {

    @Rule
    public final ExternalResource services = TestServices.registered(TestServices.Factory.class, TestServices.Notifier.class);

    private static UIBackgroundRunnerRO failing(RuntimeException failure) {
        return new UIBackgroundRunnerRO("Import rows", true) {
            @Override
            public void phase1InRequestProcessor() {
                throw failure;
            }
        };
    }

    @Test
    public void failureGoesToErrorNotifierAndFeedbackIsFinished() {
        IllegalArgumentException failure = new IllegalArgumentException("row 3 is empty");
        UIBackgroundRunnerRO runner = failing(failure);
        runner.start().waitFinished();
        assertEquals(List.of("Import rows"), TestServices.NAMES);
        assertSame(TestServices.lastFeedback, runner.getEnvironment().getFeedback());
        assertEquals(1, TestServices.NOTIFIED.size());
        assertSame(failure, TestServices.NOTIFIED.get(0)[0]);
        assertEquals("Import rows", TestServices.NOTIFIED.get(0)[1]);
        // The output is passed as the assertion message so a failure shows what was printed.
        assertTrue(TestServices.output(), TestServices.output().contains("finish()"));
    }

    @Test
    public void cancelIsShownAsStatusBarMessage() {
        failing(new CancelException("stopped by user")).start().waitFinished();
        // Nothing reaches the notifier for a cancel.
        assertEquals(0, TestServices.NOTIFIED.size());
        assertTrue(TestServices.output(), TestServices.output().contains("(STATUS_BAR_MESSAGE): stopped by user"));
    }
}
