/*
 * Runs the stored task on each click. Both mode values end in the same task.run() on the thread
 * that delivers the click, and exceptions from the task propagate.
 */
package unnamed;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int mode;
    public final Runnable task;

    public RunnableClickListener(Runnable task, int mode) {
        this.mode = mode;
        this.task = task;
    }

    @Override
    public final void onClick(View v) {
    	switch (mode) {
    	case 0:
            task.run();
            return;
        default:
            task.run();
    	}
    }
}
