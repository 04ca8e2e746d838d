package com.im.commons.progress;

import java.beans.PropertyChangeListener;

/**
 * Feedback that info dialogs etc. can be created to show messages to user while
 * task is running.
 */
public interface DFFeedback {

    /**
     * Event name for cancel event. 
     */
    String PROPERTY_CANCEL = "cancel";

    /**
     * Check whether we are cancelled or not. Does not throw CancelException.
     * User clicked cancel button!
     *
     * @return true if task should be cancelled and not continued
     */
    boolean isCancelled();

    /**
     * Get unique ID for this feedback.
     *
     * @return String id
     */
    String getId();

    /**
     * Add info message.
     */
    void addMessage(Type type, Object text, Throwable t);

    enum Type {

        PROGRESS_MESSAGE, PROGRESS_NAME, INFO, WARNING, ERROR, STATUS_BAR_MESSAGE
    }

    // progress methods

    void switchToIndeterminate();

    /**
     * The total for later progress(int) calls. The implementations here reject progress before
     * this has been called.
     */
    void switchToDeterminate(int workunits);

    /**
     * Tell current progress.
     *
     * @param workunit
     */
    void progress(int workunit);

    /**
     * Hide progress window and release all resources.
     */
    void finish();
    
    /**
     * Where cancel is supported, listeners receive PROPERTY_CANCEL events. DEV_NULL and
     * ConsoleFeedback ignore registrations.
     */
    void addPropertyChangeListener(PropertyChangeListener listener);
    void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * Shared no-op feedback. It is never cancelled and ignores all messages and progress.
     */
    public static final DFFeedback DEV_NULL = new DFFeedback() {

        @Override
        public String getId() {
            // Every caller sees the same id, the anonymous class name.
            return this.getClass().getName();
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void addMessage(Type type, Object text, Throwable t) {
        }

        @Override
        public void switchToIndeterminate() {
        }

        @Override
        public void switchToDeterminate(int workunits) {
        }

        @Override
        public void progress(int workunit) {
        }

        @Override
        public void finish() {
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener listener) {
        }
    };
}
