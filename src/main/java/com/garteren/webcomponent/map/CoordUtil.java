package com.garteren.webcomponent.map;

public class CoordUtil {

	private static double[] TILE_WIDTHS;
	static {
		// Tile widths in Smart Units for 24 zoom levels. Each level is 1.5874 times wider than the
		// one before, so index 23 equals maxWidth and index 0 equals maxWidth / 1.5874^23.
		TILE_WIDTHS = new double[24];
		double maxWidth = 1.040384E6;
		double factor = 1.5874;
		double base = maxWidth / Math.pow(factor, TILE_WIDTHS.length - 1);
		for (int i = 0; i < TILE_WIDTHS.length; i++) {
			TILE_WIDTHS[i] = base * Math.pow(factor, i);
		}
	}
	
	private static double SMART_UNIT = 4.809543d;
	
	private static double SMART_OFFSET = 20015087.000000d;
	
	private static int TILE_WIDTH = 256;	

	/**
	 * Converts a point in Mercator coordinates into a Smart Unit point.
	 * 
	 * @param mercPoint
	 *            a point in Mercator coordinates (PTVX)
	 * @return corresponding point in Smart Units
	 */
	public static Point mercator2SmartUnit(Point mercPoint) {
	        // Shifts by SMART_OFFSET, then divides by SMART_UNIT. smartUnit2Mercator applies the
	        // exact inverse.
	        return new Point((mercPoint.getX() + SMART_OFFSET) / SMART_UNIT, (mercPoint.getY() + SMART_OFFSET) / SMART_UNIT);
	}

	/**
	 * Converts a point in Smart Units into a Mercator point.
	 * 
	 * @param suPoint
	 *            a point in Smart Unit coordinates
	 * @return corresponding point in Mercator coordinates
	 */
	public static Point smartUnit2Mercator(Point suPoint) {
	    return new Point(suPoint.getX() * SMART_UNIT - SMART_OFFSET,
	            suPoint.getY() * SMART_UNIT - SMART_OFFSET);
	}

	/**
	 * Converts a Mercator point into a geographic decimal point.
	 * 
	 * @param mercPoint
	 *            a point in Mercator coordinates
	 * @return corresponding point in geo decimal coordinates
	 */
	public static Point mercator2GeoDecimal(Point mercPoint) {
		// Geo decimal values are degrees times 100000; this multiplies by 100000 at the end, and
		// geoDecimal2Mercator divides by it first.
		double lambda = 57.29577951308232d * (mercPoint.getX() / 6371000.0d);
	    double phi = 57.29577951308232d * (Math.atan(Math.exp(mercPoint.getY() / 6371000.0d)) - .7853981633974483d) / .5;
	    return new Point(lambda * 100000.0d, phi * 100000.0d);
	}

	/**
	 * Converts a geographic decimal point into a Mercator point.
	 * 
	 * @param geoPoint
	 *            a point in geo decimal
	 * @return corresponding point in Mercator coordinates
	 */
	public static Point geoDecimal2Mercator(Point geoPoint) {
		// Example: 4500000 gives 45 degrees.
		double lambda = geoPoint.getX() / 100000.0d;
	    double phi = geoPoint.getY() / 100000.0d;
	    return new Point(6371000.0d * (0.017453292519943295d * lambda),
	            6371000.0d * Math.log(Math.tan(.7853981633974483d + .017453292519943295d * phi * 0.5d)));
	}

	/**
	 * Calculates the position of a coordinate in the world on the given zoom
	 * level.
	 * 
	 * @param suPoint
	 *            a point in Smart Unit coordinates
	 * @param level
	 *            the zoom level
	 * @return the integer parts are the tile ids; the fractions are the
	 *         offsets into the tile on the given zoom level
	 */
	public static Point smartUnit2Tile(Point suPoint, int level) {
		// level must be 0..23, or the array lookup throws.
		double tilewidth = TILE_WIDTHS[level];
		return new Point(suPoint.getX() / tilewidth, suPoint.getY() / tilewidth);
	}

	/**
	 * Get coordinate of Point in the given Tile on the given zoom level.
	 * 
	 * @param tilePoint
	 *            the tile id to determine the Smart Unit coordinate
	 * @param level
	 *            the zoom level
	 * @return the Smart Unit point of the tile's origin corner on given zoom
	 *         level
	 */
	public static Point tile2SmartUnit(Point tilePoint, int level) {
		double tilewidth = TILE_WIDTHS[level];
		return new Point(tilePoint.getX() * tilewidth, tilePoint.getY()
				* tilewidth);
	}

	/**
	 * Encodes/ merges a TileId from the given Point Object.
	 * 
	 * @param tilePoint
	 *            the x and y coordinate of a tile id.
	 * @return encoded tile id as integer
	 */
	public static int tile2TileId(Point tilePoint) {
		// x goes into the high 16 bits and y into the low 16 bits, each masked to 16 bits first.
		// Example: x=3, y=5 gives 0x00030005 = 196613. Values outside 0..65535 wrap.
		return ((int) tilePoint.getX() & 0xFFFF) << 16
				| ((int) tilePoint.getY() & 0xFFFF);
	}

	/**
	 * Decodes tile id components from tile id.
	 * 
	 * @param tileId
	 *            the tile id as integer
	 * @return the decoded x and y tile id coordinate
	 */
	public static Point tileId2Tile(int tileId) {
		// The arithmetic shift keeps the sign, so x at 0x8000 or above decodes as negative; y is
		// always 0..65535.
		return new Point(tileId >> 16, tileId & 0xFFFF);
	}

	/**
	 * Converts a Smart Unit point into a pixel point.
	 * 
	 * @param suPoint
	 *            a point in Smart Unit coordinates
	 * @param level
	 *            the zoom level
	 * @return corresponding pixel point
	 */
	public static Point smartUnit2Pixel(Point suPoint, int level) {
		double tilewidth = TILE_WIDTHS[level];
		// One tile spans TILE_WIDTH pixels, so pixels are tile fractions times 256.
		return new Point((suPoint.getX() / tilewidth) * TILE_WIDTH, (suPoint
				.getY() / tilewidth)
				* TILE_WIDTH);
	}

	/**
	 * Converts a pixel point into a Smart Unit point.
	 * 
	 * @param pixPoint
	 *            pixel point
	 * @param level
	 *            the zoom level
	 * @return corresponding Smart Unit point
	 */
	public static Point pixel2SmartUnit(Point pixPoint, int level) {
		double tilewidth = TILE_WIDTHS[level];
		return new Point(pixPoint.getX() * tilewidth / TILE_WIDTH, pixPoint
				.getY()
				* tilewidth / TILE_WIDTH);
	}

	/**
	 * Converts a distance from smart units to pixels at the given zoom level.
	 * 
	 * @param suDistance
	 *            a distance in Smart Units
	 * @param zoomLevel
	 *            a zoom level
	 * @return the corresponding distance at the given zoom level in pixels
	 */
	public static double smartUnitToPixels(double suDistance, int zoomLevel) {
		return suDistance * TILE_WIDTH / TILE_WIDTHS[zoomLevel];
	}

}
