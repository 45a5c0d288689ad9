/*
 * Defers localization of a fixed string until get is called, then returns Connection.localize of
 * the stored value.
 */
package unnamed;

import java.util.function.Supplier;

public final class StringSupplier implements Supplier {
    public final String value;

    public StringSupplier(String value) {
        this.value = value;
    }

    @Override
    public final Object get() {
        return Connection.localize(this.value);
    }
}
