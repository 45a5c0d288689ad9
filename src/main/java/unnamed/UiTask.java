/*
 * Small actions selected by kind. Kind 0 re-enables a Button, and kind 1 runs the given Runnable.
 * Kind 2 shuts down SosHost's active service when one exists and always counts down the latch, so
 * a thread waiting on it is released even when there is no service. Any other kind quits the given
 * SosService when it is idle.
 */
package unnamed;

import android.widget.Button;

import java.util.concurrent.CountDownLatch;

import org.quavoro.common.sos.SosHost;
import org.quavoro.common.sos.SosService;

public final class UiTask implements Runnable {

    public final int kind;

    public final Object target;

    public UiTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                    ((Button) target).setEnabled(true);
                    break;
                }
            case 1: {
                    var action = (Runnable) this.target;
                    action.run();
                    break;
                }
            case 2: {
                    var done = (CountDownLatch) this.target;
                    var service = SosHost.activeService;
                    if (service != null) {
                        service.shutDown();
                    }

                    done.countDown();
                    break;
                }
            default: {
                    var service = (SosService) this.target;
                    var state = service.state;
                    // Only a service that neither listens nor sends its own alert is quit;
                    // startTransport then releases the transport and stops the service.
                    if (!state.running && !state.isActive()) {
                        service.startTransport();
                    }
                }
        }
    }
}
