/*
 * With no displayer registered, the default one turns setStatusText into a single INFO record,
 * carrying the text as its message, on the logger named after DFStatusDisplayer.
 */
package com.im.commons.progress;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class DFStatusDisplayerDefaultTest {

    @Test
    public void statusTextIsLoggedWithoutRegistration() {
        List<LogRecord> records = TestServices.logged(DFStatusDisplayer.class,
                () -> DFStatusDisplayer.getDefault().setStatusText("Saved"));
        assertEquals(1, records.size());
        assertEquals(Level.INFO, records.get(0).getLevel());
        assertEquals("Saved", records.get(0).getMessage());
    }
}
