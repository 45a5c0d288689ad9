/*
 * Abstract AutoCloseable base; its static block sets INITIAL_COUNT to zero and creates a
 * one-thread scheduled executor.
 */
package unnamed;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public abstract class BleExecutorBase implements AutoCloseable {
    public static final int INITIAL_COUNT;

    static {
        INITIAL_COUNT = 0;
        new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(0)).setRemoveOnCancelPolicy(true);
    }
}
