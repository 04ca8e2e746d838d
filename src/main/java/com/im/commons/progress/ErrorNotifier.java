package com.im.commons.progress;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Lookup;

/**
 * Handles common way of error presentation to user.
 */
public final class ErrorNotifier {

    private static final Logger LOG = Logger.getLogger(ErrorNotifier.class.getName());

    private ErrorNotifier() {
    }

    /**
     * Default implementation just logs at level WARNING.
     *
     * @param exc the failure
     * @param taskName used as context for exception
     */
    public static void notifyUser(Throwable exc, String taskName) {
        // Looked up on every call, so a Notifier registered later takes effect.
        Notifier notifier = Lookup.getDefault().lookup(Notifier.class);
        if (notifier == null) {
            notifier = TRIVIAL;
        }

        notifier.notifyUser(exc, taskName);
    }

    /**
     * Drill down exception.getCause() until there is no cause left. Skip empty messages.
     * @param exc
     * @return the deepest non-empty message, or exc.getLocalizedMessage().
     */
    public static String getRootCause(Throwable exc) {
        // The deepest cause with a non-blank message wins; blank or null ones fall back one level
        // up. Example: A("x") caused by B("  ") caused by C(null) returns "x".
        if (exc.getCause() != null) {
            String down = getRootCause(exc.getCause());
            if (down != null) {
                down = down.trim();
                if (down.length() > 0) {
                    return down;
                }
            }
        }
        // exc's own message is returned untrimmed, and may be null.
        return exc.getLocalizedMessage();
    }

    /**
     * Functionality can be changed by {@link Notifier} override.
     */
    public interface Notifier {

        void notifyUser(Throwable exc, String taskName);
    }
    /** Default notifier impl. */
    private static final Notifier TRIVIAL = new Trivial();

    private static final class Trivial implements Notifier {

        @Override
        public void notifyUser(Throwable exc, String taskName) {
            LOG.log(Level.WARNING, taskName, exc);
        }
    }
}
