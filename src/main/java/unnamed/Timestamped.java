/*
 * Holds a mutable counter and a long timestamp, both starting at zero.
 */
package unnamed;

public final class Timestamped {
    public int attempts;
    public long lastTime;
}
