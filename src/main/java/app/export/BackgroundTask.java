package app.export;

import javax.swing.SwingUtilities;

/**
 * Performs a task on a background thread while an
 * action is performed on the Swing thread when available.
 */
public abstract class BackgroundTask {

	/**
     * Holds the worker thread; it is cleared once the
     * background work has finished.
     */
    public ThreadGuard threadGuard;

    /**
     * Holds a thread.
     */
    static final class ThreadGuard {
        private volatile Thread thread;

        ThreadGuard(Thread thread) {
            this.thread = thread;
        }

        synchronized void clear() {
            this.thread = null;
        }
    }

    /**
     * Construct a <code>BackgroundTask</code>.
     */
    public BackgroundTask() {
        // done runs on the Swing thread through invokeLater after the background work ends.
        Runnable doFinished = new Runnable() {
            public void run() { done(); }
        };
        Runnable doBackground = new Runnable() {
            public void run() {
                try {
                	doInBackground();
                } finally {
                    // Cleared in finally so start cannot launch the thread again even if
                    // doInBackground throws.
                    threadGuard.clear();
                }
                // Skipped if doInBackground throws, so done is not called after a failure.
                SwingUtilities.invokeLater(doFinished);
            }
        };
        Thread thread = new Thread(doBackground);
        threadGuard = new ThreadGuard(thread);
    }

    /**
     * Defines the computation to be performed asynchronously.
     *
     * @return a result, can be null
     * @see #done
     */
    public abstract Object doInBackground();

    /**
     * Executed on the <i>Event Dispatch Thread</i> after the <code>doInBackground</code>
     * method is finished.  The default
     * implementation does nothing.  Subclasses may override this method to
     * perform completion actions on the <i>Event Dispatch Thread</i>.
     *
     * @see #doInBackground
     */
    public void done() {
    }

    /**
     * Starts background execution.
     */
    public final void start() {
        // A null thread means the work already finished and start does nothing; a second call
        // before then throws from Thread.start.
        Thread thread = threadGuard.thread;
        if (thread != null) {
            thread.start();
        }
    }

}
