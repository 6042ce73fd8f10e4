/*
 * Axis-aligned rectangle in double coordinates whose y direction is set by the logical flag. When
 * logical is true, top is the larger y and bottom the smaller, so height is top-bottom. Otherwise
 * top is the smaller y. Intersect, include and resize choose min or max per axis by this flag.
 */
package com.garteren.wms.image;

public class RectD {

	public double left, top, right, bottom;
	final public boolean logical;	// true if negative y axis

	/**
	 * Leaves every coordinate at 0 so that intersect can fill them in.
	 */
	private RectD(boolean logical) {
		this.logical = logical;
	}

	public RectD(double left, double top, double right, double bottom, boolean logical) {
		this.logical = logical;
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
	}

	public RectD(String left, String top, String right, String bottom, boolean logical) {
		this(Double.parseDouble(left), Double.parseDouble(top),
				Double.parseDouble(right), Double.parseDouble(bottom),
				logical);
	}

	public double getWidth() {
		return right-left;
	}

	public double getHeight() {
		return logical ? top-bottom : bottom-top;
	}

	/**
	 * Only rects with the same flag can be combined. Disjoint rects are not rejected: the result
	 * then has left greater than right, or top and bottom crossed.
	 */
	public RectD intersect(RectD r) {
		if(logical != r.logical)
			throw new RuntimeException("cannot intersect rects of different types");
		RectD res=new RectD(logical);
		res.left=Math.max(left,r.left);
		res.right=Math.min(right,r.right);
		if(logical) {
			res.top=Math.min(top,r.top);
			res.bottom=Math.max(bottom,r.bottom);
		} else {
			res.top=Math.max(top,r.top);
			res.bottom=Math.min(bottom,r.bottom);
		}
		return res;
	}

	@Override
	public Object clone() {
		return new RectD(left,top,right,bottom,logical);
	}

	public RectD resize(double dx, double dy, boolean absolute) {
		// In relative mode dx and dy are fractions of width and height, and both below 0.0001
		// means no growth. Example: dx 0.2 on width 100 gives 20, then 10 per side.
		if(!absolute) {
			if(dx<0.0001 && dy<0.0001) {
				dx=dy=0;
			} else {
				dx*=getWidth();
				dy*=getHeight();
			}
		}
		dx*=0.5;
		dy*=0.5;
		// Negating dy moves a logical rect's top up and its bottom down, so the rect still grows.
		if(logical)
			dy*=-1;
		return new RectD(left-dx, top-dy, right+dx, bottom+dy, logical);
	}

	public PointD getCenter() {
		return(new PointD((left+right)/2, (top+bottom)/2));
	}

	/**
	 * Grows this rect in place to cover p, following the same per-axis min/max rule as intersect.
	 */
	public void include(PointD p) {
		left=Math.min(p.x,left);
		right=Math.max(p.x,right);
		if(logical) {
			top=Math.max(p.y,top);
			bottom=Math.min(p.y,bottom);
		} else {
			top=Math.min(p.y,top);
			bottom=Math.max(p.y,bottom);
		}
	}

	/**
	 * Normalises corners in any order to left <= right and top >= bottom, as logical rects need.
	 */
	public static RectD newLogicalRect(double left, double top, double right, double bottom) {
		return new RectD(
				Math.min(left,right), Math.max(top,bottom),
				Math.max(left,right), Math.min(top,bottom),
				true);
	}

	public String toString(String floatFormat) {
		return String.format(
				"[" + floatFormat + ", " + floatFormat + ", " + floatFormat + ", " + floatFormat + "]",
				left, top, right, bottom);
	}

	@Override
	public String toString() {
		return toString("%.8f");
	}
}
