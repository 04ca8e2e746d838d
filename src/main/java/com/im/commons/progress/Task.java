/*
 * Declares a unit of background work that can be scheduled, awaited, chained or cancelled.
 */
package com.im.commons.progress;

public interface Task {
    
    public void schedule(int delay);
    public boolean waitFinished(long timeout) throws InterruptedException;
    public void waitFinished();
    public boolean isFinished();
    public void thenRun(Runnable runnable);
    public void cancel();

}
