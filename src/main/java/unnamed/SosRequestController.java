/*
 * Drives one SOS request window on a single-thread scheduler. start clears any earlier run, builds
 * the request and window, and schedules a ConnectionStepRunnable every 5 seconds. Those steps call
 * isCurrent to confirm they still belong to the same window and state. state is an int code: 1
 * idle, 2 setup failed, 3 or 4 active, 5 set by refresh, 7 expired. Methods that change state are
 * synchronized, and clearState and expireIfOverdue expect the caller to already hold the lock.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class SosRequestController {
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public final Context context;

    public SessionToken window;
    public SecureStore request;
    public ScheduledFuture scheduledTask;
    public int state = 1;
    public long deadline;
    public boolean stopped;

    public SosRequestController(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void start(long startTime, EmergencyType emergencyType, GeoPoint device) {
        // Any earlier task and window are dropped first, so a restart never leaves two periodic
        // tasks running.
        clearState();
        this.state = 1;
        // After shutdown, or without a device, the controller stays idle in state 1.
        if (this.stopped || device == null) {
            return;
        }
        try {
            this.context.getPackageName().equals("org.quavoro.meet");
            ExecutorService loginExecutor = LicenseManager.executor;
            String serverUrl = AppUpdater.normalizeServerUrl("https://accounts.example");
            this.request = new SecureStore(5, serverUrl);
        } catch (RuntimeException e) {
            // A failure while building the request leaves state 2 and schedules nothing.
            this.state = 2;
            return;
        }
        this.window = new SessionToken(startTime / 1000, emergencyType, device);
        // The remaining window time is measured on the monotonic clock, so later wall-clock
        // changes cannot stretch it. With startTime 1,000,000 ms and expiresAt 1,060 s, the
        // deadline is 60 s from now. A negative span becomes zero.
        this.deadline = SystemClock.elapsedRealtime() + Math.max(0L, (this.window.expiresAt * 1000) - startTime);
        this.state = 3;
        // The first step runs at once, then every 5 seconds after the previous step ends.
        this.scheduledTask = this.scheduler.scheduleWithFixedDelay(new ConnectionStepRunnable(this, 0), 0, 5, TimeUnit.SECONDS);
    }

    public synchronized void refresh() {
        if (!isActive()) {
            return;
        }
        this.state = 5;
        // Queues one extra step right away, on top of the periodic schedule.
        this.scheduler.execute(new ConnectionStepRunnable(this, 0));
    }

    /**
     * Runs one step at once instead of waiting for the next 5-second tick, while the report is
     * still active.
     */
    public synchronized void confirm() {
        if (!isActive()) {
            return;
        }
        this.scheduler.execute(new ConnectionStepRunnable(this, 0));
    }

    public synchronized boolean isActive() {
        expireIfOverdue();
        int currentState = this.state;
        return currentState == 3 || currentState == 4;
    }

    public void clearState() {
        Future task = this.scheduledTask;
        if (task != null) {
            // Passing false lets a step that is already running finish rather than being
            // interrupted.
            task.cancel(false);
        }
        this.scheduledTask = null;
        this.window = null;
        this.request = null;
        this.deadline = 0;
    }

    public synchronized boolean isCurrent(SessionToken window, int state) {
        expireIfOverdue();
        // Compares the window by reference, so a step made for an earlier window fails this check
        // after a restart even if the state code matches.
        if (this.stopped || this.window != window || this.state != state) {
            return false;
        }
        return true;
    }

    // Drops the window once its deadline passed or the wall clock left its range.
    public void expireIfOverdue() {
        SessionToken currentWindow = this.window;
        if (currentWindow == null) {
            return;
        }
        // The window stays open only while the monotonic deadline has not passed and the wall
        // clock in seconds lies between timestamp minus 5 and expiresAt. The 5-second slack allows
        // a clock slightly behind the window's start.
        if (SystemClock.elapsedRealtime() < this.deadline && System.currentTimeMillis() / 1000 < currentWindow.expiresAt && System.currentTimeMillis() / 1000 >= currentWindow.timestamp - 5) {
            return;
        }
        clearState();
        this.state = 7;
    }

    public void shutdown() {
        synchronized (this) {
            // Setting stopped first makes any later start return at once.
            this.stopped = true;
            synchronized (this) {
                clearState();
                this.state = 1;
            }
            // shutdownNow interrupts any running step, and the scheduler accepts no further tasks
            // after this.
            this.scheduler.shutdownNow();
        }
    }
}
