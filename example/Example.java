/*
 * Runs one background job per command-line argument, all sharing one SimpleLockable. Each job
 * counts to four in its first phase, printing progress lines prefixed with its name to the
 * console, then prints a line on the event thread in its second phase. main waits for every job,
 * drains the event queue so the second-phase lines appear, and then exits.
 */
import com.im.commons.progress.ConsoleFeedback;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.EnvUtils;
import com.im.commons.progress.SimpleLockable;
import com.im.commons.progress.Task;
import com.im.commons.progress.UIBackgroundRunnerRW;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Starts one lock-protected runner per name on the command line; they share one lockable and so
 * run one after another.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        SimpleLockable lockable = new SimpleLockable();
        List<Task> tasks = new ArrayList<>();
        for (final String name : args) {
            tasks.add(new UIBackgroundRunnerRW(lockable, name, false) {
                @Override
                public void phase1InRequestProcessor() {
                    ConsoleFeedback console = new ConsoleFeedback();
                    console.setMessagePrefix(name + "> ");
                    // The range 0 to 1 of a total of 1 gives the sub-task the whole bar, so the
                    // four steps below reach the console unscaled: progress(2) prints as 2 of 4,
                    // 50%.
                    DFFeedback feedback = EnvUtils.createSubTaskEnvironment(() -> console, "counting", 0, 1, 1).getFeedback();
                    feedback.switchToDeterminate(4);
                    for (int i = 1; i <= 4; i++) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            // An interrupt ends the phase early without calling finish.
                            return;
                        }
                        feedback.progress(i);
                    }
                    feedback.finish();
                }

                @Override
                public void phase2InAWT() {
                    System.out.println(name + " done in phase 2");
                }
            }.start());
        }
        for (Task task : tasks) {
            task.waitFinished();
        }
        // Phase 2 is queued on the event thread before waitFinished returns; let it run first.
        SwingUtilities.invokeAndWait(() -> { });
        System.exit(0);
    }
}
