package com.im.commons.progress;

/**
 * Carries lock for {@code DFLockable}.
 */
public interface DFLock {

    /**
     * Get the status of the lock. Returns true until released has been called.
     * If it returns true, it can still happen that the environment is unlocked
     * soon. Use this just for sanity check.
     *
     * @return true if the lock is still held
     */
    boolean isValid();

    /**
     * Release the lock.
     */
    void release();
    
    /**
     * Describes the reason associated with this lock. Useful for issues tracing. 
     * @return descriptive text.
     */
    String getReason();
}
