/*
 * Guards a resource with a single non-reentrant lock kept in an atomic reference. obtainLock
 * installs a new lock only when none is held, and that lock's release clears the slot only if it
 * still holds it. Listeners are not notified of lock changes.
 */
package com.im.commons.progress;

import com.google.common.base.Preconditions;

import java.beans.PropertyChangeListener;
import java.util.concurrent.atomic.AtomicReference;

public final class SimpleLockable implements DFLockable {

    @SuppressWarnings("AtomicFieldUpdaterIssues")
    private final AtomicReference<SimpleLock> lockRef = new AtomicReference<SimpleLock>();


    public DFLock obtainLock(final String reason) throws AlreadyLockedException {
        SimpleLock ret = new SimpleLock(reason, this);
        // The compare-and-set makes taking the lock atomic: of two racing callers, only one
        // installs its lock and the other gets the exception.
        if (lockRef.compareAndSet(null, ret)) {
            return ret;
        }
        throw new AlreadyLockedException(this, reason, null);
    }

    public boolean isLocked() {
        return lockRef.get() != null;
    }

    public boolean isLockedForever() {
        return false;
    }

    public void addPropertyChangeListener(PropertyChangeListener pcl) {
    }

    public void removePropertyChangeListener(PropertyChangeListener pcl) {
    }

    /**
     * Throws IllegalStateException unless the given lock is the one currently held; passing null
     * succeeds only while unlocked.
     */
    public void checkLock(final DFLock testedLock) {
        Preconditions.checkState(lockRef.get() == testedLock, "locks differ");
    }

    private final class SimpleLock implements DFLock {

        private final String reason;
        private final SimpleLockable lockable;

        private SimpleLock(final String reason, final SimpleLockable lockable) {
            this.reason = reason;
            this.lockable = lockable;
        }

        public boolean isValid() {
            // A lock stays valid only until it is released.
            return lockable.lockRef.get() == this;
        }

        public void release() {
            // Clears the slot only if it still holds this lock, so releasing an old lock a second
            // time cannot free a newer holder's lock.
            lockable.lockRef.compareAndSet(this, null);
        }

        public String getReason() {
            return reason;
        }
    }
}
