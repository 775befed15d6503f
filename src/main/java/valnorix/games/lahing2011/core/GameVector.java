/*
 * Mutable 2D vector of doubles that moves Point2D.Double positions; every operation changes this
 * vector or the given point in place instead of returning a new value.
 */
package valnorix.games.lahing2011.core;

import java.awt.geom.Point2D;

public class GameVector {
	public double x, y;

	public GameVector(double x, double y) {
		init(x, y);
	}

	public GameVector(Point2D.Double from, Point2D.Double to) {
		init(to.x - from.x, to.y - from.y);
	}

	public GameVector(GameVector v) {
		init(v.x, v.y);
	}

	private void init(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double length() {
		return Math.sqrt(x * x + y * y);
	}

	public double length2() {
		return x * x + y * y;
	}

	public void normalize() {
		double len = length();
		x /= len;
		y /= len;
	}

	/** return length^2 of the vector minus one specified */
	public double compareLength(double ref) {
		// The sign shows whether the length exceeds ref without a square root, e.g. (3,4) against
		// 5 gives 0.
		return x * x + y * y - ref * ref;
	}

	public void multiply(double factor) {
		x *= factor;
		y *= factor;
	}

	public void addToPoint(Point2D.Double p) {
		p.setLocation(p.x + x, p.y + y);
	}

	/**
	 * Moves the point by scale times this vector while leaving the vector itself unchanged.
	 */
	public void addToPoint(Point2D.Double p, double scale) {
		p.setLocation(p.x + scale * x, p.y + scale * y);
	}

	public void add(GameVector v) {
		x += v.x;
		y += v.y;
	}
}
