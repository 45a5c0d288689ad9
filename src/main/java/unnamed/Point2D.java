/*
 * Immutable point with coordinate equality and a Euclidean distance computed in double, then
 * narrowed to float.
 */
package unnamed;

public abstract class Point2D {
	public final float x;
	public static float distance(Point2D p1,Point2D p2){
		double dx=p1.x-p2.x;
		double dy=p1.y-p2.y;
		return (float)Math.sqrt(dy*dy+dx*dx);
	}
	public final float y;
	public Point2D(float x,float y){this.x=x;this.y=y;}
	@Override
	public final boolean equals(Object o){return (o instanceof Point2D)&&x==((Point2D)o).x&&y==((Point2D)o).y;}
	@Override
	// Adding 0f turns -0.0 into 0.0, which equals already counts as the same coordinate.
	public final int hashCode(){return Float.floatToIntBits(x+0f)*31+Float.floatToIntBits(y+0f);}
	@Override
	public final String toString(){return"("+x+","+y+')';}
}
