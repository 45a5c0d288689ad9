/*
 * Holds DEFAULT_MODE, which the static initializer sets to 0.
 */
package unnamed;

import java.util.concurrent.Executors;

public abstract class RelayConstants {
    public static final int DEFAULT_MODE;

    static {
        DEFAULT_MODE = 0;
        Executors.newSingleThreadScheduledExecutor();
    }
}
