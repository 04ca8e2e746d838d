/*
 * Checks the lines ConsoleFeedback prints to a given stream, each starting with the "> " prefix it
 * uses when none is set, and its cancel flag.
 */
package com.im.commons.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ConsoleFeedbackTest {

    @Test
    public void printsMessagesAndProgressWithPercent() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ConsoleFeedback feedback = new ConsoleFeedback(new PrintStream(out, true));
        feedback.addMessage(DFFeedback.Type.INFO, "hello", null);
        feedback.switchToDeterminate(8);
        feedback.progress(3);
        feedback.switchToIndeterminate();
        feedback.finish();
        // Progress shows the share of the determinate total, truncated: 3 of 8 is 37.5, printed as
        // 37%.
        assertEquals(String.join(System.lineSeparator(), "> (INFO): hello", "> switchToDeterminate(8)",
                "> progress(3) ... 37%", "> switchToIndeterminate()", "> finish()", ""), out.toString());
        // Once it is no longer determinate, here after switchToIndeterminate and finish, progress
        // is refused.
        assertThrows(IllegalStateException.class, () -> feedback.progress(1));
        assertFalse(feedback.isCancelled());
        feedback.cancel();
        assertTrue(feedback.isCancelled());
    }
}
