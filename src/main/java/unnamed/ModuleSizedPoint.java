/*
 * A 2D point that also carries a module size and a count; ModuleSizeComparator orders these points
 * by moduleSize.
 */
package unnamed;

public final class ModuleSizedPoint extends Point2D {
    public final float moduleSize;
    public final int count;

    public ModuleSizedPoint(float x, float y, float moduleSize, int count) {
        super(x, y);
        this.moduleSize = moduleSize;
        this.count = count;
    }
}
