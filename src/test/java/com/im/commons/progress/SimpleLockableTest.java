/*
 * Tests SimpleLockable's single-holder lock. A lock is valid, and the lockable locked, until it is
 * released. A second obtain is refused with AlreadyLockedException even for the same reason, and
 * checkLock rejects anything but the current lock.
 */
package com.im.commons.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SimpleLockableTest {

    @Test
    public void lockIsHeldUntilReleased() {
        SimpleLockable lockable = new SimpleLockable();
        DFLock lock = lockable.obtainLock("save");
        assertTrue(lock.isValid());
        assertTrue(lockable.isLocked());
        assertEquals("save", lock.getReason());
        lockable.checkLock(lock);
        lock.release();
        assertFalse(lock.isValid());
        assertFalse(lockable.isLocked());
    }

    @Test
    public void secondLockIsRefusedEvenForTheSameReason() {
        SimpleLockable lockable = new SimpleLockable();
        lockable.obtainLock("save");
        AlreadyLockedException ex = assertThrows(AlreadyLockedException.class, () -> lockable.obtainLock("save"));
        assertSame(lockable, ex.getLockable());
        assertEquals("save", ex.getReason());
    }

    @Test
    public void staleReleaseLeavesTheNewHolderAndOtherLocksFailTheCheck() {
        SimpleLockable lockable = new SimpleLockable();
        DFLock old = lockable.obtainLock("first");
        old.release();
        DFLock current = lockable.obtainLock("second");
        // Releasing the old lock a second time, now that another holder has the lockable, leaves
        // the new lock valid.
        old.release();
        assertTrue(current.isValid());
        assertThrows(IllegalStateException.class, () -> lockable.checkLock(old));
        // checkLock throws IllegalStateException for a stale lock and for null.
        assertThrows(IllegalStateException.class, () -> lockable.checkLock(null));
    }
}
