/*
 * Defers localization of a fixed string until get is called, then returns Connection.localize of
 * the stored value.
 */
package unnamed;

import java.util.function.Supplier;

import org.quavoro.messenger.MailService;

public final class StringSupplier implements Supplier {
    public final String value;

    public StringSupplier(String value) {
        this.value = value;
    }

    @Override
    public final Object get() {
        ServerHolder stateHolder = MailService.transferState;
        return Connection.localize(this.value);
    }
}
