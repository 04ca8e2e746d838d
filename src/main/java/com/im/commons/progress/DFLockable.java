package com.im.commons.progress;

import java.beans.PropertyChangeListener;

/**
 * Implement this interface in order to transfer lock between classes to avoid
 * invoking phase1 when lock held by different compution.
 */
public interface DFLockable {

    /**
     * Property name for locked-state change events delivered to listeners added here.
     */
    public static final String PROP_LOCKED = "locked";

    /**
     *
     * @param subject
     * @return obtained DFLock.
     *      The lock must be released by the caller, using {@link DFLock#release}.
     *
     * @throws AlreadyLockedException if the Lockable IS already locked by somebody.
     */
    public DFLock obtainLock(String subject) throws AlreadyLockedException;

    /**
     * A snapshot only. obtainLock reports a held lock by throwing AlreadyLockedException.
     */
    boolean isLocked();
    
    public boolean isLockedForever();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    public void checkLock(DFLock myLock);
}
