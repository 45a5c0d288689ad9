/*
 * Binder that hands local clients a direct reference to the SosService instance.
 */
package unnamed;

import android.os.Binder;

import org.quavoro.common.sos.SosService;

public final class SosServiceBinder extends Binder {
    public final SosService service;

    public SosServiceBinder(SosService service) {
        this.service = service;
    }
}
