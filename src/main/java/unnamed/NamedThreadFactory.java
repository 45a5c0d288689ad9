/*
 * Creates threads named by kind. Kind 1 gives a chat I/O thread one step below normal priority,
 * with its daemon status left as inherited. Kind 0 gives a daemon license-refresh thread, and any
 * other kind a daemon relay-sample thread. Daemon threads do not keep the process's JVM running.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
        public final int kind;

        public NamedThreadFactory(int kind) { this.kind = kind; }

        @Override public final Thread newThread(Runnable runnable) {
            if (kind == 1) {
                Thread chatThread = new Thread(runnable, "eser-chat-io");
                chatThread.setPriority(Thread.NORM_PRIORITY - 1);
                return chatThread;
            }
            if (kind == 0) {
                Thread refreshThread = new Thread(runnable, "eser-license-refresh");
                refreshThread.setDaemon(true); return refreshThread;
            }
            Thread thread = new Thread(runnable, "relay-sample");
            thread.setDaemon(true); return thread;
        }
}
