/*
 * Immutable pair of two objects, used for a checked relay receipt: the receiver id and its
 * DeviceStatus.
 */
package unnamed;

public final class Pair {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
