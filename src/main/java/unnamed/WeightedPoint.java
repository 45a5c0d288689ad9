/*
 * A 2D point that carries a float weight, fixed at construction.
 */
package unnamed;

public final class WeightedPoint extends Point2D {
    public final float weight;

    public WeightedPoint(float x, float y, float weight) {
        super(x, y);
        this.weight = weight;
    }
}
