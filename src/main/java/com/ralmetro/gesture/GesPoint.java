/*
 * Mutable integer point; the second constructor copies another point's coordinates.
 */
package com.ralmetro.gesture;

public class GesPoint {
	public int x;
	public int y;

	public GesPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public GesPoint(GesPoint p) {
		this(p.x, p.y);
	}
}
