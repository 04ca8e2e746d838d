/*
 * Provides test doubles and helpers. Factory and Notifier are registered through MockServices and
 * record what they receive in static fields. registered wraps registration and reset in a JUnit
 * rule, and logged captures log records. The statics are shared by every test in the JVM, so reset
 * must run before each test that reads them.
 */
package com.im.commons.progress;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.rules.ExternalResource;
import org.netbeans.junit.MockServices;

/**
 * Services that tests register in the default Lookup with MockServices. Their feedback prints to
 * one shared buffer, and what they are handed is recorded.
 */
public final class TestServices {

    static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    static final List<String> NAMES = new CopyOnWriteArrayList<>();
    static final List<Object[]> NOTIFIED = new CopyOnWriteArrayList<>();
    /**
     * Set on whichever thread asks Factory for an environment and read by the test thread, hence
     * volatile; reset leaves it unchanged.
     */
    static volatile ConsoleFeedback lastFeedback;

    private TestServices() {
    }

    static void reset() {
        OUTPUT.reset();
        NAMES.clear();
        NOTIFIED.clear();
    }

    static String output() {
        return OUTPUT.toString();
    }

    /**
     * Registers the given services for each test alone, with the records cleared before it.
     */
    static ExternalResource registered(Class<?>... services) {
        return new ExternalResource() {
            @Override
            protected void before() {
                reset();
                MockServices.setServices(services);
            }

            @Override
            protected void after() {
                MockServices.setServices();
            }
        };
    }

    /**
     * @return what the logger named after source publishes while action runs
     */
    static List<LogRecord> logged(Class<?> source, Runnable action) {
        // Keeps every record published to this logger while action runs; only records at or above
        // the logger's effective level, INFO in the default logging setup, reach the handler.
        List<LogRecord> records = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(source.getName());
        logger.addHandler(handler);
        try {
            action.run();
        } finally {
            // Removing the handler in finally keeps it from collecting records of later tests even
            // when action throws.
            logger.removeHandler(handler);
        }
        return records;
    }

    public static final class Factory implements EnvironmentsFactory {

        @Override
        public DFEnvironmentRO createRO(String progressName, boolean cancellable) {
            NAMES.add(progressName);
            ConsoleFeedback feedback = new ConsoleFeedback(new PrintStream(OUTPUT, true));
            lastFeedback = feedback;
            return () -> feedback;
        }

        @Override
        public DFEnvironmentRW createRW(DFLock lock, String progressName, boolean cancellable) {
            // RW goes through createRO, so it too records the name, prints to OUTPUT and becomes
            // lastFeedback.
            return EnvUtils.createRWFromRO(createRO(progressName, cancellable), lock);
        }
    }

    public static final class Notifier implements ErrorNotifier.Notifier {

        @Override
        public void notifyUser(Throwable exc, String taskName) {
            // Stored as a pair of failure and task name.
            NOTIFIED.add(new Object[]{exc, taskName});
        }
    }
}
