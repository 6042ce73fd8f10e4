/*
 * Mutable pair of double extents cx and cy, printed as "cx x cy" using a caller-supplied number
 * format.
 */
package com.garteren.wms.image;

public final class SizeD {
	public double cx;
	public double cy;

	public SizeD(double cx, double cy) {
		this.cx = cx;
		this.cy = cy;
	}

	public String toString(String floatFormat) {
		return String.format(floatFormat + "x" + floatFormat, cx, cy);
	}

	@Override
	public String toString() {
		return toString("%.8f");
	}
}
