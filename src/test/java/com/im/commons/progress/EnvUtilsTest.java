/*
 * Tests EnvUtils: default environments with and without a registered EnvironmentsFactory, sub-task
 * feedback that maps a child's progress onto a slice of a parent ConsoleFeedback, and the cancel
 * wrapper. The parent prints into out, which lines() splits for comparison.
 */
package com.im.commons.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.netbeans.junit.MockServices;

public class EnvUtilsTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ConsoleFeedback console = new ConsoleFeedback(new PrintStream(out, true));

    @After
    public void unregister() {
        // Clears any service registered by a test so the next one starts from the defaults.
        MockServices.setServices();
    }

    private List<String> lines() {
        return List.of(out.toString().split(System.lineSeparator()));
    }

    @Test
    public void defaultsWithoutRegistrationAndWithAFactory() {
        DFLock lock = new SimpleLockable().obtainLock("x");
        // Without a registered factory every environment gets DEV_NULL feedback, and the RW one
        // keeps the lock it was given.
        assertSame(DFFeedback.DEV_NULL, EnvUtils.createDefaultEnvironmentRO("task", true).getFeedback());
        DFEnvironmentRW rw = EnvUtils.createDefaultEnvironmentRW(lock, "task", true);
        assertSame(DFFeedback.DEV_NULL, rw.getFeedback());
        assertSame(lock, rw.getLock());
        assertSame(DFFeedback.DEV_NULL, DFEnvironmentRO.DEV_NULL.getFeedback());

        TestServices.reset();
        // With Factory registered, each create call goes through it, recording the progress names
        // in call order.
        MockServices.setServices(TestServices.Factory.class);
        DFEnvironmentRO ro = EnvUtils.createDefaultEnvironmentRO("read", true);
        assertSame(TestServices.lastFeedback, ro.getFeedback());
        rw = EnvUtils.createDefaultEnvironmentRW(lock, "write", true);
        assertSame(TestServices.lastFeedback, rw.getFeedback());
        assertSame(lock, rw.getLock());
        assertEquals(List.of("read", "write"), TestServices.NAMES);
        rw = EnvUtils.createRWFromRO(ro, lock);
        assertSame(ro.getFeedback(), rw.getFeedback());
        assertSame(lock, rw.getLock());
    }

    @Test
    public void subTaskProgressIsMappedOntoItsRangeOfTheParent() {
        // The sub-task covers units 2 to 5 of a parent total of 10; progress before
        // switchToDeterminate is refused.
        DFFeedback sub = EnvUtils.createSubTaskEnvironment(() -> console, "part", 2, 5, 10).getFeedback();
        assertThrows(IllegalStateException.class, () -> sub.progress(1));
        sub.switchToDeterminate(4);
        sub.progress(2);
        sub.finish();
        // Trace: determinate(4) scales the parent to 4 × 10 = 40 and starts it at 2 × 4 = 8 (20%);
        // progress(2) gives 8 + 2 × (5 − 2) = 14 (35%); finish leaves the parent at unit 5 of 10.
        assertEquals(List.of("> (PROGRESS_MESSAGE): part", "> switchToDeterminate(40)", "> progress(8) ... 20%",
                "> progress(14) ... 35%", "> switchToDeterminate(10)", "> progress(5) ... 50%"), lines());
    }

    @Test
    public void subTaskOfAnEventTakesTheWholeBarOrADefault() {
        // An event carrying an environment gives the sub-task the parent's whole bar, so progress
        // 1 of 2 shows unscaled as 50%; a plain event yields DEV_NULL feedback.
        DFFeedback sub = EnvUtils.createSubTaskEnvironment(
                new PropertyChangeEventWithEnv(this, "p", null, null, () -> console), "part").getFeedback();
        sub.switchToDeterminate(2);
        sub.progress(1);
        assertEquals("> progress(1) ... 50%", lines().get(3));
        assertSame(DFFeedback.DEV_NULL, EnvUtils.createSubTaskEnvironment(
                new PropertyChangeEvent(this, "p", null, null), "part").getFeedback());
    }

    @Test
    public void requestCancelFiresOnceAndWrappedCancelCounts() {
        List<PropertyChangeEvent> events = new CopyOnWriteArrayList<>();
        EnvUtils.DFFeedbackWithCancel feedback = EnvUtils.createFeedbackWithCancel(console);
        feedback.addPropertyChangeListener(events::add);
        assertFalse(feedback.isCancelled());
        // A second request changes nothing: only one PROPERTY_CANCEL event is fired.
        feedback.requestCancel();
        feedback.requestCancel();
        assertTrue(feedback.isCancelled());
        assertEquals(1, events.size());
        assertEquals(DFFeedback.PROPERTY_CANCEL, events.get(0).getPropertyName());

        ConsoleFeedback other = new ConsoleFeedback(new PrintStream(out, true));
        EnvUtils.DFFeedbackWithCancel wrapper = EnvUtils.createFeedbackWithCancel(other);
        // Cancelling the wrapped feedback directly also makes the wrapper report cancelled.
        other.cancel();
        assertTrue(wrapper.isCancelled());
    }
}
