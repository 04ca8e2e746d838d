/*
 * Prints every feedback call as a line on a stream, so progress can be followed from a plain main
 * method. Messages, mode switches and progress values go to the chosen stream, which falls back to
 * standard output. Cancellation is a local flag set only by cancel(), and listeners are never
 * stored.
 */
package com.im.commons.progress;

import java.beans.PropertyChangeListener;
import java.io.PrintStream;
import java.util.UUID;

/**
 * This can be used as {@linkplain DFEnvironmentRO#getFeedback() feedback} when you are coding in class with {@code main} method.
 * This feedback will print the messages and progress into a stream.
 * @see DFEnvironmentRO
 */
public class ConsoleFeedback implements DFFeedback {
    private static final String DEFAULT_PREFIX = "> ";
    
    private PrintStream output;
    private String id = UUID.randomUUID().toString();
    /**
     * A value of -1 marks indeterminate mode, which progress(int) refuses.
     */
    private int workunits = -1;
    private String prefix = DEFAULT_PREFIX;
    private boolean cancelled = false;
    
    public ConsoleFeedback() {
        this(null);
    }
    
    public ConsoleFeedback(PrintStream output) {
        this.output = output;
    }
    
    public void setMessagePrefix(String prefix) {
        this.prefix = prefix;
    }
    
    public String getMessagePrefix() {
        return prefix;
    }

    private PrintStream getOutput() {
        // A null stream is resolved on each call, so the no-argument constructor prints to
        // whatever System.out is at that moment.
        return output != null ? output : System.out;
    }
    
    /**
     * @return true once {@link #cancel()} has been called
     */
    @Override
    public boolean isCancelled() {
        return cancelled;
    }
    
    public void cancel() {
        cancelled = true;
    }

    @Override
    public String getId() {
        return id;
    }    

    @Override
    public void addMessage(Type type, Object message, Throwable t) {
        // With the default prefix, type INFO and message "x", this prints "> (INFO): x".
        getOutput().println(prefix + "(" + type + "): " + message);
        if(t != null) {
            t.printStackTrace(getOutput());
        }
    }

    @Override
    public void switchToIndeterminate() {
        getOutput().println(prefix + "switchToIndeterminate()");
        workunits = -1;
    }

    @Override
    public void switchToDeterminate(int workunits) {
        getOutput().println(prefix + "switchToDeterminate(" + workunits + ")");
        this.workunits = workunits;
    }

    @Override
    public void progress(int workunit) {
        if(workunits == -1) throw new IllegalStateException("progress(int) called in indeterminate mode.");
        // Integer division: workunit 3 of 8 gives 300 / 8 = 37 percent. After
        // switchToDeterminate(0) this divides by zero and throws ArithmeticException.
        int percent = workunit * 100 / workunits;
        getOutput().println(prefix + "progress(" + workunit + ") ... " + percent + "%");
    }

    @Override
    public void finish() {
        getOutput().println(prefix + "finish()");
    }

    /**
     * Listeners are dropped, so no cancel event is ever fired; isCancelled() reflects only
     * cancel().
     */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
    }
    
}
