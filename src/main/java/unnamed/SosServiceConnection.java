/*
 * Keeps SosActivity.service in step with the bound service. On connect it unwraps the
 * SosServiceBinder and stores its service; on disconnect it clears the field. The status is
 * redrawn either way.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.quavoro.common.sos.SosActivity;

public final class SosServiceConnection implements ServiceConnection {
    public final SosActivity sosActivity;

    public SosServiceConnection(SosActivity sosActivity) { this.sosActivity = sosActivity; }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The cast assumes the binder is a SosServiceBinder; any other binder throws
        // ClassCastException.
        sosActivity.service = ((SosServiceBinder) service).service;
        sosActivity.updateStatusUi();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
    	sosActivity.service = null;
    	sosActivity.updateStatusUi();
    }
}
