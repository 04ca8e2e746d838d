package com.im.commons.progress;

/**
 * Read-write environment.
 */
public interface DFEnvironmentRW extends DFEnvironmentRO {

    /**
     * Get the lock obtained for the task shared in-between classes.
     * @return lock
     */
    DFLock getLock();
}
