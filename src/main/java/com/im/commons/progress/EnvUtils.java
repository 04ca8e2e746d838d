/*
 * Builds progress environments for background work. Default read-only and read-write environments
 * come from an EnvironmentsFactory looked up in the global Lookup on each call. When no factory is
 * registered, the fallbacks use DFFeedback.DEV_NULL. Sub-task environments wrap a parent's
 * feedback in a proxy that rescales sub-task progress into a slice of the parent's bar. A separate
 * wrapper adds a one-shot cancel request on top of any feedback.
 */
package com.im.commons.progress;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.concurrent.atomic.AtomicBoolean;

import org.openide.util.Lookup;

public final class EnvUtils {


    /**
     * The progress name and cancellable flag reach only the factory; the fallback ignores both.
     */
    public static DFEnvironmentRO createDefaultEnvironmentRO(String progressName, final boolean cancellable) {
        EnvironmentsFactory f = Lookup.getDefault().lookup(EnvironmentsFactory.class);
        return f == null ? new DefaultEnvRO() : f.createRO(progressName, cancellable);
    }
    
    /**
     * Create a read-write environment carrying the given lock.
     *
     * @return environment from the registered factory, or a default one
     */
    public static DFEnvironmentRW createDefaultEnvironmentRW(DFLock lock, String progressName, boolean cancellable) {
        EnvironmentsFactory f = Lookup.getDefault().lookup(EnvironmentsFactory.class);
        // The fallback keeps only the lock, and its feedback is DEV_NULL.
        return f == null ? new DefaultEnvRW(lock) : f.createRW(lock, progressName, cancellable);
    }

    /**
     * For sub task which is also performed in parallel, we don't want to create a lock, so we create a new environment
     * for the branch. The sub task's progress is mapped to the given range of the master progress.
     *
     * @param env
     * @param subTaskName
     * @param masterWorkunitFrom monotone positive
     * @param masterWorkunitTo monotone positive
     * @param masterWorkunitTotal
     * @return read only environment for the sub task
     */
    public static DFEnvironmentRO createSubTaskEnvironment(
            DFEnvironmentRO env,
            String subTaskName,
            int masterWorkunitFrom,
            int masterWorkunitTo,
            int masterWorkunitTotal) {
        // Creating the proxy at once sends the sub-task name to the parent feedback as a progress
        // message.
        return new EnvironmentReadOnlyProxy(env, subTaskName, masterWorkunitFrom, masterWorkunitTo, masterWorkunitTotal);
    }

    /**
     * Creates a sub task environment from the environment carried by the event, or a default environment if the
     * event carries none. See {@link #createSubTaskEnvironment(DFEnvironmentRO, String, int, int, int)}.
     *
     * @param evt
     * @param taskName
     * @return read only environment for the sub task
     */
    public static DFEnvironmentRO createSubTaskEnvironment(
            PropertyChangeEvent evt, String taskName) {
        DFEnvironmentRO subEnv;
        if (evt instanceof PropertyChangeEventWithEnv) {
            // A slice from 0 to 1 of a total of 1 maps the sub task onto the whole master bar.
            subEnv = createSubTaskEnvironment(((PropertyChangeEventWithEnv) evt).getEnvironment(), taskName, 0, 1, 1);
        } else {
            // An event without an environment yields a cancellable default environment.
            subEnv = createDefaultEnvironmentRO(taskName, true);
        }
        return subEnv;
    }
    
    /**
     * Feedback is fetched from env on every call, so the result follows whatever env returns at
     * that moment.
     */
    public static DFEnvironmentRW createRWFromRO(final DFEnvironmentRO env, final DFLock lock) {
        return new DFEnvironmentRW() {
            @Override
            public DFLock getLock() {
                return lock;
            }
            
            @Override
            public DFFeedback getFeedback() {
                return env.getFeedback();
            }
        };
    }

    private static final class EnvironmentReadOnlyProxy implements DFEnvironmentRO {

        private DFFeedback feedback;

        private EnvironmentReadOnlyProxy(DFEnvironmentRO env,
                String subTaskName,
                int masterWorkunitFrom,
                int masterWorkunitTo,
                int masterWorkunitTotal) {
            feedback = new FeedbackSubtaskProxy(env.getFeedback(), subTaskName, masterWorkunitFrom, masterWorkunitTo, masterWorkunitTotal);

        }

        @Override
        public DFFeedback getFeedback() {
            return feedback;
        }
    }

    private static class FeedbackSubtaskProxy implements DFFeedback {

        private final DFFeedback parent;
        private final String subtaskName;
        private final int masterFrom;
        private final int masterTo;
        private final int masterTotal;
        /**
         * Stays -1 until switchToDeterminate, so progress before that throws.
         */
        private int workunits;

        public FeedbackSubtaskProxy(DFFeedback parent, String subtaskName, int masterFrom, int masterTo, int masterTotal) {
            this.parent = parent;
            this.subtaskName = subtaskName;
            this.masterFrom = masterFrom;
            this.masterTo = masterTo;
            this.masterTotal = masterTotal;
            workunits = -1;
            parent.addMessage(Type.PROGRESS_MESSAGE, subtaskName, null);
        }

        @Override
        public String getId() {
            return parent.getId();
        }

        @Override
        public boolean isCancelled() {
            return parent.isCancelled();
        }

        @Override
        public void addMessage(Type type, Object text, Throwable t) {
            parent.addMessage(type, text, t);
        }

        @Override
        public void switchToIndeterminate() {
            parent.switchToIndeterminate();
        }

        @Override
        public void switchToDeterminate(int workunits) {
            this.workunits = workunits;
            // Both scales are multiplied to a common denominator. With from 2, to 3, total 5 and
            // 10 sub-task units, the parent becomes determinate with 50 units and starts at 20,
            // which is 40 percent.
            parent.switchToDeterminate(workunits * masterTotal);
            parent.progress(workunits * masterFrom);
        }

        @Override
        public void progress(int currentWorkunit) {
            if (workunits == -1) {
                throw new IllegalStateException("Progress in indeterminate mode.");
            }
            // Sub task start (masterFrom * workunits) plus a share of the range. At currentWorkunit
            // == workunits this equals masterTo * workunits, the end of the range.
            int masterProgress = (masterTo - masterFrom) * currentWorkunit + masterFrom * workunits;
            // Continuing the example, currentWorkunit 4 gives (3 - 2) * 4 + 2 * 10 = 24 of 50,
            // which is 48 percent and lies inside the 40 to 60 percent slice.
            parent.progress(masterProgress);
        }

        @Override
        public void finish() {
            // ensures a proper state at finish
            parent.switchToDeterminate(masterTotal);
            // This leaves the parent at the end of the slice, for example 3 of 5. parent.finish()
            // is not called, so the parent stays open for later sub tasks.
            parent.progress(masterTo);
        }

        /**
         * Listeners are dropped, so nobody hears cancel events through the proxy; isCancelled()
         * still asks the parent.
         */
        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener listener) {
        }
    }

    private static class DefaultEnvRO implements DFEnvironmentRO {

        @Override
        public DFFeedback getFeedback() {
            return DFFeedback.DEV_NULL;
        }

    }
    
    /**
     * Adds only the lock; the feedback is still DEV_NULL.
     */
    private static class DefaultEnvRW extends DefaultEnvRO implements DFEnvironmentRW {

        private final DFLock lock;
        
        public DefaultEnvRW(DFLock lock) {
            this.lock = lock;
        }
        
        @Override
        public DFLock getLock() {
            return lock;
        }
    }
    
    /** Feedback that can also be cancelled by the caller. */
    public interface DFFeedbackWithCancel extends DFFeedback {
        /**
         * Marks the feedback cancelled and notifies its listeners once.
         */
        void requestCancel();
    }
    
    public static DFFeedbackWithCancel createFeedbackWithCancel(DFFeedback feedback)
    {
        return new FeedbackWithCancelImpl(feedback);
    }
    
    /**
     * Wraps a feedback with its own cancel flag. The flag is set by requestCancel() or by a cancel
     * event from the delegate, and every other call is forwarded to the delegate unchanged.
     */
    private static class FeedbackWithCancelImpl implements DFFeedbackWithCancel {
        private final DFFeedback delegate;
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        private final PropertyChangeSupport pcs;
        
        FeedbackWithCancelImpl(DFFeedback feedback) {
            delegate = feedback;
            pcs = new PropertyChangeSupport(this);
            // This listener stays registered on the delegate for the wrapper's lifetime and is
            // never removed.
            delegate.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (PROPERTY_CANCEL.equals(evt.getPropertyName()) ) {
                        // Only the flag is set here; the event is not fired again through pcs.
                        // Listeners added to this wrapper are also registered on the delegate, so
                        // they already receive it.
                        cancelled.set(true);
                    }
                    
                }
            });
        }
        
        @Override
        public void requestCancel() {
            // If a delegate cancel event has already set the flag, the compare fails and
            // requestCancel fires nothing.
            if(cancelled.compareAndSet(false, true)) {
                // property is fired only once
                pcs.firePropertyChange(PROPERTY_CANCEL, false, true);
            }
        }

        @Override
        public boolean isCancelled() {
            // True if the delegate reports cancellation, even when no event was seen.
            return delegate.isCancelled() || cancelled.get();
        }

        @Override
        public String getId() {
            return delegate.getId();
        }

        @Override
        public void addMessage(Type type, Object text, Throwable t) {
            delegate.addMessage(type, text, t);
        }

        @Override
        public void switchToIndeterminate() {
            delegate.switchToIndeterminate();
        }

        @Override
        public void switchToDeterminate(int workunits) {
            delegate.switchToDeterminate(workunits);
        }

        @Override
        public void progress(int workunit) {
            delegate.progress(workunit);
        }

        @Override
        public void finish() {
            delegate.finish();
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
            // The listener is added to both sources, so it hears cancels from the delegate and
            // from requestCancel().
            delegate.addPropertyChangeListener(listener);
            pcs.addPropertyChangeListener(listener);
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener listener) {
            pcs.removePropertyChangeListener(listener);
            delegate.removePropertyChangeListener(listener);
        }
    }

    /**
     * Only static methods; the class is not meant to be instantiated.
     */
    private EnvUtils() {
    }
}
