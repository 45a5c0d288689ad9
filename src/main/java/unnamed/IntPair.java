/*
 * Immutable pair of ints. Equality is by reference, because equals and hashCode are not
 * overridden.
 */
package unnamed;

/// Internal integer pair.
public final class IntPair {
  public final int first;
  public final int second;

  public IntPair(int first, int second) {
    super();
    this.first = first;
    this.second = second;
  }
}
