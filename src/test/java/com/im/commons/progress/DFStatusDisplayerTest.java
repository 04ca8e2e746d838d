/*
 * Registers Displayer through MockServices so that DFStatusDisplayer.getDefault returns it, and
 * checks that the text arrives there.
 */
package com.im.commons.progress;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.netbeans.junit.MockServices;

/**
 * A registered displayer; DFStatusDisplayerDefaultTest, in its own JVM, sees the default one.
 */
public class DFStatusDisplayerTest {

    /**
     * Static, so the instance the Lookup creates records where the test reads; the list is
     * thread-safe.
     */
    static final List<String> TEXTS = new CopyOnWriteArrayList<>();

    public static final class Displayer extends DFStatusDisplayer {

        @Override
        public void setStatusText(String text) {
            TEXTS.add(text);
        }

        @Override
        public void setStatusText(String text, int i) {
            TEXTS.add(text);
        }
    }

    @Test
    public void statusTextGoesToTheRegisteredDisplayer() {
        MockServices.setServices(Displayer.class);
        try {
            DFStatusDisplayer.getDefault().setStatusText("Saved");
        } finally {
            // Clearing the registration keeps later tests in this JVM from seeing Displayer.
            MockServices.setServices();
        }
        assertEquals(List.of("Saved"), TEXTS);
    }
}
