/*
 * Checks three things about ErrorNotifier. With no notifier registered, notifyUser logs a WARNING
 * with the task name as message and the failure attached. With one registered, the failure is
 * handed to it instead. getRootCause picks the deepest non-blank message.
 */
package com.im.commons.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.Test;
import org.netbeans.junit.MockServices;

public class ErrorNotifierTest {

    @After
    public void unregister() {
        MockServices.setServices();
    }

    @Test
    public void defaultNotifierLogsAWarningAndARegisteredOneTakesOver() {
        IllegalArgumentException failure = new IllegalArgumentException("row 3 is empty");
        List<LogRecord> records = TestServices.logged(ErrorNotifier.class,
                () -> ErrorNotifier.notifyUser(failure, "Import rows"));
        assertEquals(1, records.size());
        assertEquals(Level.WARNING, records.get(0).getLevel());
        assertEquals("Import rows", records.get(0).getMessage());
        assertSame(failure, records.get(0).getThrown());

        TestServices.reset();
        // From here the registered Notifier receives the call.
        MockServices.setServices(TestServices.Notifier.class);
        ErrorNotifier.notifyUser(failure, "Import rows");
        assertEquals(1, TestServices.NOTIFIED.size());
        assertSame(failure, TestServices.NOTIFIED.get(0)[0]);
    }

    @Test
    public void rootCauseIsTheDeepestNonBlankMessage() {
        // The innermost message is blank and skipped, and the middle one is trimmed to "deep";
        // with a null inner message the top one is used.
        assertEquals("deep", ErrorNotifier.getRootCause(
                new RuntimeException("top", new RuntimeException(" deep ", new RuntimeException("  ")))));
        assertEquals("top", ErrorNotifier.getRootCause(
                new RuntimeException("top", new RuntimeException((String) null))));
    }
}
