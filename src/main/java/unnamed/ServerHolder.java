/*
 * Holds session references; the constructor stores one StatusMessageSupplier as both context and
 * supplier and leaves the rest null.
 */
package unnamed;

import java.util.function.Supplier;

public final class ServerHolder {
        public final StatusMessageSupplier context;
        public Connection state;
        public Supplier supplier; public String account;
        public MainMenuAction callback;
        public ServerHolder(StatusMessageSupplier s) { context=s; this.supplier = s; }
}
