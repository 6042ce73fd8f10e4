package com.garteren.wms.image;

public final class Size {
	public int cx;
	public int cy;

	public Size(int cx, int cy) {
		this.cx = cx;
		this.cy = cy;
	}

	/**
	 * For example, cx 256 and cy 128 give "256x128".
	 */
	@Override
	public String toString() {
		return cx + "x" + cy;
	}
}
