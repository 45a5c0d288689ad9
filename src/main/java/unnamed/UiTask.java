/*
 * Small actions selected by kind. Kind 0 re-enables a Button, and kind 1 runs the given Runnable.
 * Kind 2 shuts down SosHost's active service when one exists and always counts down the latch, so
 * a thread waiting on it is released even when there is no service. Any other kind starts the mesh
 * on the given SosService.
 */
package unnamed;

import android.widget.Button;

import java.util.concurrent.CountDownLatch;

import org.quavoro.common.sos.SosHost;
import org.quavoro.common.sos.SosService;
import org.quavoro.messenger.MainActivity;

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
                    String[] permissions = MainActivity.bluetoothPermissions;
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
                    int flags = SosService.BASE_FLAGS;
                    var state = service.state;
                    // Checking both started and isStarting keeps a repeated post from calling
                    // startMesh again while a start is under way.
                    if (!state.started && !state.isStarting()) {
                        service.startMesh();
                    }
                }
        }
    }
}
