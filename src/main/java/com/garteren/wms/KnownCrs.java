package com.garteren.wms;

import com.garteren.wms.image.PointD;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.sis.referencing.CRS;
import org.apache.sis.referencing.operation.transform.MathTransforms;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;
import org.opengis.util.FactoryException;

/**
 * The coordinate reference systems the server knows, by their EPSG codes. In every one x is the
 * longitude or easting and y the latitude or northing.
 */
public class KnownCrs {

	private static final Logger logger = Logger.getLogger(KnownCrs.class);

	/**
	 * Code of the CRS used when a request names none.
	 */
	public static final String DEFAULT = "EPSG:4326";

	private static final String WGS_84_WKT = "GEOGCS[\"WGS 84\", DATUM[\"WGS_1984\", "
			+ "SPHEROID[\"WGS 84\", 6378137, 298.257223563]], PRIMEM[\"Greenwich\", 0], "
			+ "UNIT[\"degree\", 0.017453292519943295], AXIS[\"Longitude\", EAST], AXIS[\"Latitude\", NORTH]]";

	public static final KnownCrs WGS_84 = new KnownCrs("EPSG:4326", WGS_84_WKT);

	/**
	 * Spherical Mercator on a sphere of 6371000 m.
	 */
	public static final KnownCrs PTV_MERCATOR = new KnownCrs("EPSG:76131", mercatorWkt("Mercator on a sphere of 6371000 m", 6371000));

	/**
	 * Spherical Mercator on a sphere of 6378137 m, under its old and its official code.
	 */
	public static final KnownCrs GOOGLE_MERCATOR = new KnownCrs("EPSG:900913", mercatorWkt("Google Mercator", 6378137));
	public static final KnownCrs POPULAR_MERCATOR = new KnownCrs("EPSG:3857", mercatorWkt("Popular Visualisation Pseudo-Mercator", 6378137));

	private static final KnownCrs[] ALL = { WGS_84, PTV_MERCATOR, GOOGLE_MERCATOR, POPULAR_MERCATOR };

	private static final Pattern CODE_FORMAT = Pattern.compile("EPSG:\\d+", Pattern.CASE_INSENSITIVE);

	private static final Map<String, Transformer> transformers = new ConcurrentHashMap<String, Transformer>();

	private final String epsgCode;
	private final String wkt;
	private CoordinateReferenceSystem crs = null;

	private KnownCrs(String epsgCode, String wkt) {
		this.epsgCode = epsgCode;
		this.wkt = wkt;
	}

	private static String mercatorWkt(String name, double radius) {
		return "PROJCS[\"" + name + "\", " + WGS_84_WKT + ", "
				+ "PROJECTION[\"Popular Visualisation Pseudo Mercator\"], "
				+ "PARAMETER[\"semi_major\", " + radius + "], "
				+ "UNIT[\"metre\", 1], AXIS[\"Easting\", EAST], AXIS[\"Northing\", NORTH]]";
	}

	public String getEpsgCode() {
		return epsgCode;
	}

	@Override
	public String toString() {
		return epsgCode;
	}

	private synchronized CoordinateReferenceSystem getCrs() throws FactoryException {
		if (crs == null)
			crs = CRS.fromWKT(wkt);
		return crs;
	}

	/**
	 * Case-insensitive; null when the code is not known.
	 */
	public static KnownCrs lookup(String code) {
		for (int i = 0; code != null && i < ALL.length; i++)
			if (ALL[i].epsgCode.equalsIgnoreCase(code.trim()))
				return ALL[i];
		return null;
	}

	/**
	 * True for codes of the form "EPSG:<number>", known or not.
	 */
	public static boolean isKnownFormat(String code) {
		return code != null && CODE_FORMAT.matcher(code.trim()).matches();
	}

	/**
	 * Transforms coordinates of from into coordinates of to.
	 * 
	 * @throws IllegalArgumentException
	 *             if a CRS is unknown (null) or no transformation can be built
	 */
	public static Transformer getTransformer(KnownCrs from, KnownCrs to) {
		if (from == null || to == null)
			throw new IllegalArgumentException("unknown crs");
		String key = from.epsgCode + ">" + to.epsgCode;
		Transformer t = transformers.get(key);
		if (t == null) {
			try {
				t = new Transformer(from == to ? MathTransforms.identity(2)
						: CRS.findOperation(from.getCrs(), to.getCrs(), null).getMathTransform());
			} catch (FactoryException e) {
				throw new IllegalArgumentException("no transformation from " + from + " to " + to, e);
			}
			transformers.put(key, t);
		}
		return t;
	}

	/**
	 * Parses every CRS once, so a broken definition shows at start-up.
	 */
	public static void init() {
		for (KnownCrs k : ALL) {
			try {
				k.getCrs();
			} catch (FactoryException e) {
				logger.error("unable to set up " + k + ": " + e.getMessage(), e);
			}
		}
	}

	public static void destroy() {
		transformers.clear();
	}

	public static class Transformer {
		private final MathTransform transform;

		private Transformer(MathTransform transform) {
			this.transform = transform;
		}

		/**
		 * True when coordinates stay unchanged.
		 */
		public boolean canCopy() {
			return transform.isIdentity();
		}

		public PointD transform(PointD p) {
			double[] pt = { p.x, p.y };
			try {
				transform.transform(pt, 0, pt, 0, 1);
			} catch (TransformException e) {
				throw new IllegalArgumentException("unable to transform " + p.x + "/" + p.y, e);
			}
			return new PointD(pt[0], pt[1]);
		}

		public MathTransform getMathTransform() {
			return transform;
		}
	}
}
