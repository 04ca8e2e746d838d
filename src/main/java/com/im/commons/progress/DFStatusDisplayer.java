/*
 * Provides one shared status-text sink, taken from the global Lookup on first use, or else a
 * fallback that only logs the text.
 */
package com.im.commons.progress;

import java.util.logging.Logger;

import org.openide.util.Lookup;

/**
 * Simple display text in the bottom line.
 */
public abstract class DFStatusDisplayer {

    private static DFStatusDisplayer instance = null;
    private static final Logger LOG = Logger.getLogger(DFStatusDisplayer.class.getName());

    /**
     * Synchronized on the class so only one instance gets picked. The result is cached after the
     * first call, so an implementation registered later is not seen.
     */
    public static final synchronized DFStatusDisplayer getDefault() {
        if (instance == null) {
            instance = Lookup.getDefault().lookup(DFStatusDisplayer.class);
        }

        if (instance == null) {
            instance = new DefaultStatusDisplayer();
        }

        return instance;
    }

    public abstract void setStatusText(String text);

    public abstract void setStatusText(String text, int i);

    /**
     * This implementation just logs the text.
     */
    private static class DefaultStatusDisplayer extends DFStatusDisplayer {

        @Override
        public void setStatusText(String text) {
            setStatusText(text, 0);
        }

        @Override
        public void setStatusText(String text, int i) {
            // The int argument is ignored, and the text is logged at INFO.
            LOG.info(text);
        }

    }

}
