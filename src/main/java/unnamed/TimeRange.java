/*
 * Mutable pair of long bounds, start and end, with no check on their order.
 */
package unnamed;

public final class TimeRange {
    public long start;

    public long end;
}
