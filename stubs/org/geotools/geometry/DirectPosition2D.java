/*
 * Stand-in for the GeoTools class of this name, which no registry here serves: a two-dimensional
 * position holding the members MorphImage uses, so that GeoAPI math transforms can read and fill it.
 */
package org.geotools.geometry;

import java.util.Arrays;

import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class DirectPosition2D implements DirectPosition {

	public double x;

	public double y;

	public DirectPosition2D() {
	}

	public DirectPosition2D(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	@Override
	public DirectPosition getDirectPosition() {
		return this;
	}

	@Override
	public CoordinateReferenceSystem getCoordinateReferenceSystem() {
		// Always null in this stub, whereas the GeoTools class returns the reference system the
		// position was given, which is null only when none was set.
		return null;
	}

	@Override
	public int getDimension() {
		return 2;
	}

	@Override
	public double[] getCoordinate() {
		return new double[] { x, y };
	}

	@Override
	public double getOrdinate(int dimension) {
		switch (dimension) {
		case 0:
			return x;
		case 1:
			return y;
		default:
			throw new IndexOutOfBoundsException("dimension " + dimension);
		}
	}

	@Override
	public void setOrdinate(int dimension, double value) {
		switch (dimension) {
		case 0:
			x = value;
			break;
		case 1:
			y = value;
			break;
		default:
			throw new IndexOutOfBoundsException("dimension " + dimension);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DirectPosition && ((DirectPosition) o).getCoordinateReferenceSystem() == null
				&& Arrays.equals(getCoordinate(), ((DirectPosition) o).getCoordinate());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(getCoordinate());
	}
}
