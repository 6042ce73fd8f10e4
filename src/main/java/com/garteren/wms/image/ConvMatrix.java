/*
 * Holds a 3x3 integer kernel in row-major order plus a factor and offset; get(x, y) reads column x
 * of row y.
 */
package com.garteren.wms.image;

public class ConvMatrix {
	public final int[] values = new int[9];
	public final int factor;
	public final int offset;


	ConvMatrix(int[] values, int factor, int offset) {
		System.arraycopy(values, 0, this.values, 0, 9);
		this.factor = factor;
		this.offset = offset;
	}

	final int get(int x, int y) {
		return values[y * 3 + x];
	}
}
