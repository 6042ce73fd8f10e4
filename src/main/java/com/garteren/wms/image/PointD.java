/*
 * Mutable pair of double coordinates with public fields.
 */
package com.garteren.wms.image;

public final class PointD {
	public double x;
	public double y;

	public PointD(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
