/*
 * Base for background jobs that need only read access. It builds a default read-only environment
 * from the task name when constructed, reports cancellation on the status bar, shows failures to
 * the user, and finishes the progress feedback after the job ends.
 */
package com.im.commons.progress;

public abstract class UIBackgroundRunnerRO extends BackgroundRunner {

    private String taskName;
    private DFEnvironmentRO env;

    public UIBackgroundRunnerRO(final String taskName, final boolean cancelable) {
        this.taskName = taskName;
        // Built here, so the environment exists before the task is scheduled.
        this.env = EnvUtils.createDefaultEnvironmentRO(taskName, cancelable);
    }

    public DFEnvironmentRO getEnvironment() {
        return env;
    }

    @Override
    public boolean phase1Cancelled(final CancelException exc) {
        getEnvironment().getFeedback().addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE, exc.getMessage(), null);
        return false; //we do not redraw GUI here
    }

    @Override
    protected final void phase1FinallyInternal() {
        if (env != null) {
            env.getFeedback().finish();
        }
    }

    @Override
    public boolean phase1Exception(final Exception exc) {
        ErrorNotifier.notifyUser(exc, taskName);
        return false; //we do not redraw GUI here
    }
}
