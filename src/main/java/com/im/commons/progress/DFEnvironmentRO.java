package com.im.commons.progress;

/**
 * Read only environment. Parallel computation that runs in RequestProcessor
 * does not keep reference to the lock, it is possible to get read only copy of
 * the environment to handle feedback.
 * <p/> In order to show the progress, use {@link #getFeedback()}. If you will
 * not modify environment object, you will not break environment's thread
 * safety. No locks are needed to work with this.
 */
public interface DFEnvironmentRO {

    /**
     * Empty environment for situations in which we want to test only API and
     * don't have environment.
     */
    public static final DFEnvironmentRO DEV_NULL = new DFEnvironmentRO() {
        // Uses DFFeedback.DEV_NULL: never cancelled, and every message or progress call is
        // dropped.
        @Override
        public DFFeedback getFeedback() {
            return DFFeedback.DEV_NULL;
        }
    };

    /**
     * Get feedback to show progress. If cancel in feedback is already
     * requested, return isCancel() will return true.
     *
     * @return can return {@link DFFeedback#DEV_NULL}
     */
    DFFeedback getFeedback();

}
