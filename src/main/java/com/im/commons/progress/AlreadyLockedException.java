/*
 * Carries, besides the message and cause, the lockable that refused the lock, the throwable
 * recorded as the lock holder and whether the lock is held forever. Being an
 * IllegalStateException, it needs no throws clause.
 */
package com.im.commons.progress;

public class AlreadyLockedException extends IllegalStateException {

    private DFLockable lockable;
    private Throwable lockedBy;
    private String reason;
    private boolean lockedForever;

    public AlreadyLockedException(DFLockable lockable, String reason, Throwable trace) {
        // This shorter form always reports the lock as not held forever.
        this(lockable, reason, trace, false);
    }

    public AlreadyLockedException(DFLockable lockable, String reason, Throwable trace, boolean lockedForever) {
        super(reason, trace);
        this.lockable = lockable;
        this.reason = reason;
        this.lockedBy = trace;
        this.lockedForever = lockedForever;
    }

    public DFLockable getLockable() {
        return lockable;
    }

    public Throwable getLockedBy() {
        return lockedBy;
    }

    public String getReason() {
        return reason;
    }

    public boolean isLockedForever() {
        return lockedForever;
    }
}
