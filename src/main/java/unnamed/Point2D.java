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
	public final int hashCode(){return Float.floatToIntBits(x)*31+Float.floatToIntBits(y);}
	@Override
	public final String toString(){return"("+x+","+y+')';}
}
