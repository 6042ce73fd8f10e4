package com.garteren.wms.layer;

import com.garteren.wms.ConfigurationException;
import com.garteren.wms.KnownCrs;
import com.garteren.wms.Parallel;
import com.garteren.wms.RequestData;
import com.garteren.wms.image.ImageFormat;
import com.garteren.wms.image.ImageTransformer;
import com.garteren.wms.image.MorphImage;
import com.garteren.wms.image.PointD;
import com.garteren.wms.image.RectD;
import com.garteren.wms.image.Size;
import com.garteren.wms.image.WMSImage;
import com.garteren.wms.layer.http.HttpsEnabler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Map layer requesting raster tiles from a quad tile web service and
 * assembling them to the requested map image. Loaded tiles are kept in an
 * in-memory cache.
 * 
 * Derived classes may:
 * 
 * <ol>
 * <li>override rangeZoom() to restrict the supported zoom levels
 * <li>override getUrlTemplate() or set the url template string
 * <li>provide alias names for template tokens via getAliases()
 * <li>override modImage() to post-process the assembled image
 * </ol>
 * 
 * Google Mercator requests are mapped to PTV Mercator by a scale factor.
 */
public class TileLayer extends AbstractMapLayer implements MapLayer {
	private static final Logger logger = Logger.getLogger(TileLayer.class);
    // logger for outgoing tile requests
    private static final Logger reqLogger = Logger.getLogger("TileRequest");

	/*
	 * builder properties
	 */

	/**
	 * The url template is the only required property. It specifies the url to
	 * use for request tile images. Various replacement tokens can be used;
	 * variables and alias names are used to resolve these tokens.
	 */
	protected String urlTemplate = null;

	/**
	 * Subdomains are used round robin for the {subdomain} token; the request
	 * scheme defines the number of parallel requests.
	 */
	protected String[] subDomains = null;
	/**
	 * Starts at -1 so the first round-robin step yields index 0.
	 */
	protected int currentSubDomain = -1;
	protected String requestScheme = "subdomains"; // "subdomains"|"cores"|" ((0-9)*" : subdomains|cores|threads

	/**
	 * The login parameter support basic http authentication.
	 */
	protected String user = null;
	protected String pwd = null;

	/**
	 * The proxy parameter specifies a http proxy used on requests.
	 */
	protected String proxyHost = null;
	protected int proxyPort = 0;

	/**
	 * The replacement scheme defines the way parameter for images can be
	 * referenced from the url template. The default is '{name}'.
	 */
	protected Pattern replacementScheme = Pattern.compile("\\{(.*?)\\}");

	/**
	 * Variables that can be used as replacement tokens in the url template.
	 */
	protected Map<String, String> variables = new TreeMap<String, String>();

	/*
	 * coordinate conversion for PTV Mercator
	 */

	/**
	 * The PTV WMS implementation has a very own Mercator projection. This
	 * factor scales Google Mercator coordinates to PTV Mercator coordinates.
	 */
	public static final double GOOGLE_TO_PTV = 0.9988810212135613;
	private static final double GOOGLE_EARTH_RADIUS = 6378137.;
	private static final double GOOGLE_EARTH_HALF_CIRC = Math.PI
			* GOOGLE_EARTH_RADIUS;
	private static final double GOOGLE_EARTH_CIRC = 2 * GOOGLE_EARTH_HALF_CIRC;

	private static final double PTV_EARTH_RADIUS = 6371E3;
	private static final double PTV_EARTH_HALF_CIRC = Math.PI * PTV_EARTH_RADIUS;
	private static final double PTV_EARTH_CIRC = 2 * PTV_EARTH_HALF_CIRC;

	private double zoomCorrection = 0;

	/*
	 * tile caching
	 */

	/**
	 * A tile cache holds tiles in a collection. A very simple cache that uses a
	 * simple linked list.
	 */
	private static class TileCache {
		private static class Tile {
			public final String key;
			public byte[] data;
			public Tile next = null;
			public Tile prev = null;

			public Tile(String key, byte[] data) {
				this.key = key;
				this.data = data;
			}
		}

		Map<String, Tile> index = new TreeMap<String, Tile>();
		Tile head = null;
		Tile tail = null;

		private int size;
		private int maxSize;

		public TileCache(int maxSize) {
			size = 0;
			this.maxSize = maxSize;
		}

		/**
		 * Moves t to the head, which is the most recent end. When t is not the head, the list has
		 * at least two tiles, so tail.prev is not null when t is the tail.
		 */
		private Tile use(Tile t) {
			if (t != null && head != t) {
				if (tail == t) {
					tail = tail.prev;
					tail.next = null;
				} else {
					t.prev.next = t.next;
					t.next.prev = t.prev;
				}
				t.next = head;
				head.prev = t;
				head = t;
				t.prev = null;
			}
			return t;
		}

		// integrity checkpoint
		@SuppressWarnings("unused")
		private void checkConsistency() {
			int size = 0;
			int n = 0;
			if (head == null || tail == null) {
				if (head != tail)
					throw new RuntimeException(
							"cache is inconsistent (1): either head or end is null");
			} else {
				if (head.prev != null || tail.next != null)
					throw new RuntimeException(
							"cache is inconsistent (2): head.prev a/o end.next is not null");
				for (Tile p = head; p != null; p = p.next) {
					n++;
					size += p.data.length;
					if (!index.containsKey(p.key))
						throw new RuntimeException(
								"cache is inconsistent (3): tile not in index");
					if (p.next == null && p != tail)
						throw new RuntimeException(
								"cache is inconsistent (4): p.next is null but p is not the tail");
					if (p.next != null && p.next.prev != p)
						throw new RuntimeException(
								"cache is inconsistent (5): p.next.prev is not p");
				}
			}
			if (index.size() != n || this.size != size)
				throw new RuntimeException(
						"cache is inconsistent (6): index size a/o cache size does not match elements found");
		}

		public byte[] get(String tileKey) {
			// Reads reorder the list, so they take the same lock as writes.
			synchronized (this) {
				Tile t = use(index.get(tileKey));
				return t == null ? null : t.data;
			}
		}

		/**
		 * Evicts least recently used tiles from the tail until the new tile fits within maxSize
		 * bytes. It returns whether any tile was dropped.
		 */
		private boolean limit(int tileSize) {
			boolean removedTiles = false;
			while (size + tileSize > maxSize && tail != null) {
				removedTiles = true;
				size -= tail.data.length;
				index.remove(tail.key);
				tail = tail.prev;
			}
			if (removedTiles) {
				if (tail == null)
					head = null;
				else
					tail.next = null;
			}
			return removedTiles;
		}

		private void update(Tile t, byte[] data) {
			size += data.length - t.data.length;
			use(t).data = data;
		}

		private void insert(String tileKey, byte[] data) {
			Tile t = new Tile(tileKey, data);
			if (head != null) {
				t.next = head;
				head.prev = t;
				head = t;
			} else {
				tail = head = t;
			}
			index.put(tileKey, t);
			size += data.length;
		}

		/**
		 * Empty keys, null or empty data, and tiles of maxSize bytes or more are never cached.
		 */
		private boolean tileValid(String tileKey, byte[] data) {
			return tileKey != null && tileKey.length() > 0 && data != null
					&& data.length > 0 && data.length < maxSize;
		}

		public void put(String tileKey, byte[] data) {
			if (tileValid(tileKey, data)) {
				synchronized (this) {
					limit(data.length);
					Tile t = index.get(tileKey);
					if (t != null)
						update(t, data);
					else
						insert(tileKey, data);
				}
			}
		}
	}

	/**
	 * This is 10 MiB (10485760 bytes) of tile data per layer instance.
	 */
	private final TileCache tileCache = new TileCache(10 * 1024 * 1024);

	/*
     * other members
     */
    protected boolean verboseLogging = false;

	/**
	 * The semaphore is static, so the queue size limits requests across all TileLayer instances,
	 * and the last setRequestQueueSize call wins.
	 */
	private static Semaphore requestLock = null;

	private static DefaultHttpClient httpclient = HttpsEnabler
			.getDefaultHttpClient(64, 64, 8000, 8000, 4000);

	/*
	 * ---------------------------------------------------------
	 * 
	 * map layer specific implementation
	 * 
	 * ---------------------------------------------------------
	 */

	/**
	 * Builds the map image by requesting tiles from the tile server and
	 * assembling the tiles to the final image.
	 */
	@Override
	public WMSImage buildImage(RequestData req, Map<String, String> params,
			Size size, RectD rect, ImageFormat format, boolean transparent,
			int bgColor, String srs) throws LayerException {

		KnownCrs crs = KnownCrs.lookup(srs);

		if (crs == KnownCrs.GOOGLE_MERCATOR || crs == KnownCrs.POPULAR_MERCATOR) {
			// handle Google Mercator maps
			logger.debug(String
					.format("req #"
							+ req.getId()
							+ ": requested crs is "
							+ crs.getEpsgCode()
							+ " - using transformation factor %.8f to convert to "
							+ KnownCrs.PTV_MERCATOR.getEpsgCode(), GOOGLE_TO_PTV));
			// GOOGLE_TO_PTV equals PTV_EARTH_RADIUS / GOOGLE_EARTH_RADIUS (6371000 / 6378137).
			// Scaling maps a Google Mercator extent onto the same fraction of the PTV sphere's
			// circumference.
			rect = new RectD(GOOGLE_TO_PTV * rect.left, GOOGLE_TO_PTV
					* rect.top, GOOGLE_TO_PTV * rect.right, GOOGLE_TO_PTV
					* rect.bottom, true);
			crs = KnownCrs.PTV_MERCATOR;
		}

		// we transform the crs to internal format which is PTVMercator
		ImageTransformer trans = new ImageTransformer(crs,
				KnownCrs.PTV_MERCATOR, rect, size);

		// Resample tiles straight to the target size only when the transformer will not resample
		// the raster itself, so the image is scaled once.
		boolean resample = !trans.willPerformRasterTransform();

		// request image in backend format
		return trans
				.transformBackendImage(
						buildImage(req, params, trans.getBackendBBox(),
								trans.getBackendSize(), format, bgColor,
								zoomCorrection, resample), null, bgColor, false);
	}

	/**
	 * Calculates the tile zoom level fitting the requested rectangle and the
	 * image size, based on a fixed tile width of 256 pixels.
	 * 
	 * @return the zoom level for the input parameters
	 */
	public static int calcZoom(RectD rc, Size sz, double corr) {
		return calcZoom(rc.left, rc.top, rc.right, rc.bottom, sz.cx, sz.cy,
				corr);
	}

	private static int calcZoom(double left, double top, double right,
			double bottom, int width, int height, double corr) {
		// Metres per pixel, relative to a 256-pixel world at zoom 0. For example, a rectangle
		// spanning the whole PTV circumference in 256 pixels gives scale 1 and zoom 0; half the
		// circumference gives zoom 1.
		double scale = ((right - left) / (PTV_EARTH_CIRC) * 256) / width;
		double zoomF = -(Math.log(scale) / Math.log(2));
		// adding .5 for rounding
		int zoom = (int) (zoomF + corr + .5);
		return zoom;
	}

	/**
	 * Calculates the quad key for a pair of tile coordinates.
	 * 
	 * @return a string of the quad key
	 */
	public static final String makeQuadKey(int x, int y, int z) {

		String quadKey = "";
		// Each level contributes one digit, x bit plus 2 * y bit, from the most significant bit
		// down. For example, (3, 5, 3) gives "213", and z = 0 gives "".
		for (int i = z; i > 0; i--) {
			char digit = '0';
			int mask = 1 << (i - 1);
			if ((x & mask) != 0) {
				digit++;
			}
			if ((y & mask) != 0) {
				digit++;
				digit++;
			}
			quadKey += digit;
		}
		return quadKey;
	}

	/**
	 * Converts a quad key to tile coordinates.
	 * 
	 * @return a 3-int array (x, y, z) or null
	 */
	public static final int[] parseQuadKey(String q) {
		if (q == null)
			return null;
		int z = q.length();
		// At most 32 digits fit an int mask. Any character other than 0-3 also yields null. "213"
		// parses back to (3, 5, 3).
		if (z < 1 || z > 32)
			return null;

		int x = 0, y = 0;
		for (int i = z; i > 0; i--) {
			int mask = 1 << (i - 1);
			switch (q.charAt(z - i)) {
			case '0':
				break;
			case '1':
				x |= mask;
				break;
			case '2':
				y |= mask;
				break;
			case '3':
				x |= mask;
				y |= mask;
				break;
			default:
				return null;
			}
		}

		return new int[] { x, y, z };
	}

	/**
	 * Converts tile coordinates to WGS84 / Google Mercator (screen
	 * coordinates).
	 * 
	 * @return a double representing the latitude in degree
	 */
	public static final double yToLat(double y, int zoom) {
		double arc = GOOGLE_EARTH_CIRC / (1 << zoom);
		double metersY = GOOGLE_EARTH_HALF_CIRC - y * arc;
		// The fraction equals tanh(metersY / R), and asin of it gives the latitude. For example, y
		// = 2^(zoom-1) gives 0 degrees, and y = 0 gives about 85.05 degrees.
		double expo = Math.exp(metersY * 2 / GOOGLE_EARTH_RADIUS);
		return radToDeg(Math.asin((expo - 1) / (expo + 1)));
	}

	/**
	 * Converts tile coordinates to WGS84 / Google Mercator (screen
	 * coordinates).
	 * 
	 * @return a double representing the longitude in degree
	 */
	public static final double xToLon(double x, int zoom) {
		double arc = GOOGLE_EARTH_CIRC / (1 << zoom);
		// x = 0 maps to -180 degrees, and x = 2^zoom maps to +180 degrees.
		double metersX = x * arc - GOOGLE_EARTH_HALF_CIRC;
		return radToDeg(metersX / GOOGLE_EARTH_RADIUS);
	}

	/**
	 * Converts WGS84 to Google Mercator (screen coordinates) to tile
	 * coordinates.
	 * 
	 * @return a double value representing the y component of tile coordinates
	 */
	public static final double latToY(double lat, int zoom) {
		double arc = GOOGLE_EARTH_CIRC / (1 << zoom);
		double result = degToRad(lat);
		result = Math.sin(result);
		// R/2 * ln((1+sin)/(1-sin)) is the Mercator northing; it is subtracted from the half
		// circumference because tile y grows southward.
		result = (1 + result) / (1 - result);
		result = Math.log(result);
		result *= GOOGLE_EARTH_RADIUS / 2;
		result = (GOOGLE_EARTH_HALF_CIRC - result) / arc;
		return result;
	}

	/**
	 * Converts WGS84 to Google Mercator (screen coordinates) to tile
	 * coordinates.
	 * 
	 * @return a double value representing the x component of tile coordinates
	 */
	public static final double lonToX(double lon, int zoom) {
		double arc = GOOGLE_EARTH_CIRC / (1 << zoom);
		double result = degToRad(lon);
		result *= GOOGLE_EARTH_RADIUS;
		result += GOOGLE_EARTH_HALF_CIRC;
		result /= arc;
		return result;
	}

	/**
	 * Converts a PointD from tile coordinates + zoom level to WGS84 / Google
	 * Mercator.
	 * 
	 * @return a PointD holding the WGS84 coordinates (lon / lat)
	 */
	public static final PointD tileToWGS84(PointD tile, int zoom) {
		return new PointD(xToLon(tile.x, zoom), yToLat(tile.y, zoom));
	}

	/**
	 * Converts a PointD from WGS84 to tile coordinates with a given zoom level.
	 * 
	 * @return a PointD holding the tile coordinates
	 */
	public static final PointD WGS84ToTile(PointD wgs, int zoom) {
		return new PointD(lonToX(wgs.x, zoom), latToY(wgs.y, zoom));
	}

	/**
	 * Converts a PointD from tile coordinates of a given zoom level to PTV
	 * Mercator.
	 * 
	 * @return a PointD holding the PTV Mercator coordinates
	 */
	public static final PointD tileToPTVMercator(PointD tile, int zoom) {
		return WGS84ToPTVMercator(tileToWGS84(tile, zoom));
	}

	/**
	 * Converts a PointD from PTV Mercator coordinates to tile coordinates with
	 * a given zoom level.
	 * 
	 * @return a PointD holding the tile coordinates
	 */
	public static final PointD PTVMercatorToTile(PointD mercator, int zoom) {
		// Tile y grows downward, so the northing is subtracted. For example, (0, 0) maps to
		// (2^(zoom-1), 2^(zoom-1)).
		return new PointD((0.5 + mercator.x / PTV_EARTH_CIRC)
				* (1 << zoom), (0.5 - mercator.y / PTV_EARTH_CIRC)
				* (1 << zoom));
	}

	/**
	 * Converts a PointD from WGS84 to PTV Mercator.
	 * 
	 * @return a PointD holding the PTV Mercator coordinates for the input
	 *         WGS84/Degrees coordinates
	 */
	public static final PointD WGS84ToPTVMercator(PointD point) {
		// ((2 * pi * R) / 360) * point.x
		return new PointD(
				111194.92664455874 * point.x,
				PTV_EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.PI / 180 * point.y * 0.5)));

	}

	/**
	 * Converts a PointD from PTV Mercator to WGS84.
	 * 
	 * @return a PointD holding the WGS84 coordinates for the input PTV Mercator
	 *         coordinates
	 */
	public static final PointD PTVMercatorToWGS84(PointD point) {
		return new PointD(
				180 / Math.PI * (point.x / PTV_EARTH_RADIUS),
				180 / Math.PI * (Math.atan(Math.exp(point.y / PTV_EARTH_RADIUS)) - Math.PI / 4) / 0.5
		);
	}

	/**
	 * Generic degrees / rad functions.
	 * 
	 * @return double value representing radians
	 */
	public static final double degToRad(double deg) {
		return deg * Math.PI / 180.0;
	}

	public static final double radToDeg(double rad) {
		return rad / Math.PI * 180.0;
	}

	/**
	 * Blits the source tile to the image holding the argb image and its size
	 * information.
	 */
	private static void resampleTile(byte[] tile, int[] trgt_argb,
			Size trgt_sz, int x0, int y0, int x1, int y1, int def_color) {
		if (tile == null)
			return;
		// Tiles are always decoded as 256 x 256.
		Size src_sz = new Size(256, 256); // we fix the size (!)
		int[] src_argb = new WMSImage(tile, src_sz).getARGB();
		// The scale uses the unclipped span, so clipping to the target below keeps the source
		// offset of partially visible tiles.
		double fx = (src_sz.cx - 1) / (double) (x1 - x0);
		double fy = (src_sz.cy - 1) / (double) (y1 - y0);
		x1 = Math.min(trgt_sz.cx - 1, x1);
		y1 = Math.min(trgt_sz.cy - 1, y1);
		for (int x = Math.max(0, x0); x <= x1; x++) {
			for (int y = Math.max(0, y0); y <= y1; y++) {
				Integer color = MorphImage.getSourceColor(src_argb, src_sz, fx
						* (x - x0), fy * (y - y0), null, def_color);
				if (color != null) {
					if ((color & 0x00FFFFFF) == 0)
						color = (color & 0xFF000000) | 0x010101; // replace pure black by near-black, keeping alpha
					trgt_argb[x + y * trgt_sz.cx] = color;
				}
			}
		}
	}

	/**
	 * A runnable to augment the source image. We use parallel execution.
	 */
	private static abstract class DrawTileRunnable implements Runnable {
		protected byte[] tile;
		protected Parallel.Pool pool;
		protected int tileIndex;

		public DrawTileRunnable(Parallel.Pool pool, int tileIndex) {
			this.pool = pool;
			this.tileIndex = tileIndex;
		}

		boolean execute(byte[] tile) {
			// A null tile schedules nothing and returns false.
			this.tile = tile;
			if (tile != null) {
				pool.execute(this);
				return true;
			}
			return false;
		}
	}

	/**
	 * Returns the number of configured subdomains, at least 1.
	 */
	protected int getSubDomainCount(RequestData req, Map<String, String> params)
			throws LayerException {
		return subDomains != null && subDomains.length >= 1 ? subDomains.length
				: 1;
	}

	/**
	 * Calculates the pool size for pooled tile requests.
	 * 
	 * @return The integer value to specify the number of worker threads.
	 */
	protected int getPoolSize(RequestData req, Map<String, String> params)
			throws LayerException {
		if (requestScheme.toLowerCase().equals("subdomains"))
			return getSubDomainCount(req, params);
		else if (requestScheme.toLowerCase().equals("cores"))
			return Parallel.CPU_COUNT;
		else
			try {
				// A count below 1, or a scheme that is not a number, gives one worker.
				return Math.max(1, Integer.parseInt(requestScheme));
			} catch (Exception ex) {
				return 1;
			}
	}

	/**
	 * Overwrite this to specify the url template.
	 * 
	 * @return The url template.
	 */
	protected String getUrlTemplate(RequestData req, Map<String, String> params)
			throws LayerException {
		return new String(urlTemplate);
	}

	/**
	 * Constructs the tile url and resolves replacement tokens.
	 * 
	 * @return The tile url
	 */
	private String getUrl(RequestData req, Map<String, String> params,
			ImageFormat format, int x, int y, int z) throws LayerException {
		String u = getUrlTemplate(req, params);
		if (u == null || u.length() < 1)
			throw new LayerException("url template is invalid");

		Matcher m = replacementScheme.matcher(u);

		// The string changes after every substitution, so matching restarts from the beginning
		// with a new matcher, and a value that itself matches the scheme is resolved in turn. An
		// unresolved token becomes "".
		while (m.find()) {
			// Token names are lowercased here, matching the lowercased keys stored by
			// setVariables.
			String val = resolveToken(req, params, m.group(1).toLowerCase(),
					format, x, y, z, true);
			u = u.substring(0, m.start()) + (val == null ? "" : val)
					+ u.substring(m.end());
			m = replacementScheme.matcher(u);
		}
		return u;
	}

	/**
	 * Round robin access to subdomains
	 * 
	 * @return The subdomain token.
	 */
	protected String nextSubDomain(RequestData req, Map<String, String> params)
			throws LayerException {
		if (subDomains == null || subDomains.length < 1)
			return "";
		synchronized (subDomains) {
			// currentSubDomain starts at -1, so the first call returns subDomains[0]. The lock is
			// per array instance, so setSubDomains starts a fresh one.
			return subDomains[currentSubDomain = ((currentSubDomain + 1) % subDomains.length)];
		}
	}

	/**
	 * Resolves a replacement token.
	 * 
	 * @return The replacement.
	 */
	private final String resolveToken(RequestData req, Map<String, String> params,
			String name, ImageFormat format, int x, int y, int z, boolean aliases)
			throws LayerException {
		name = name == null ? "" : name.trim();
		if (name.length() < 1)
			return null;

		// Built-in tokens take precedence over configured variables of the same name.
		if (name.equals("x"))
			return "" + x;
		if (name.equals("y"))
			return "" + y;
		if (name.equals("z"))
			return "" + z;
		if (name.equals("quadkey"))
			return makeQuadKey(x, y, z);
		if (name.equals("subdomain"))
			return nextSubDomain(req, params);
		if (name.equals("format"))
			return format.toString();

		// might return null :-)
		String r = resolve(req, params, name);

		if (r == null && aliases) {
			String[] alias = getAliases(name);

			for (int i = 0; r == null && alias != null && i < alias.length; i++) {
				name = alias[i] != null ? alias[i].trim().toLowerCase() : "";
				// Aliases are resolved one level deep (aliases = false), so alias chains and
				// cycles are not followed. An alias may still name a built-in token.
				r = resolveToken(req, params, name, format, x, y, z, false);
			}
		}
		return r;
	}

	/**
	 * Returns a value that satisfies the range of zoom levels for a layer that
	 * is supported by a service.
	 * 
	 * @return (optional) corrected zoom level
	 */
	protected int rangeZoom(RequestData req, Map<String, String> params,
			int zoom) {
		// The default supported range is zoom 1 to 21.
		return Math.max(1, Math.min(21, zoom));
	}

	/**
	 * Builds the map image for the passed logical rectangle, picks the
	 * corresponding tiles for the requires rectangle, assembles / adjusts the
	 * tiles and returns the final image. The caching of tiles occurs here.
	 */
	@SuppressWarnings("unused")
	WMSImage buildImage(RequestData req, Map<String, String> params,
			RectD logicalRectangle, Size imageSize, ImageFormat format,
			int bgColor, double corr, boolean resample) throws LayerException {

		// calculate zoom level for requested rectangle and image size
		int zoom = rangeZoom(req, params, calcZoom(logicalRectangle, imageSize,
				corr));

		if (logger.isDebugEnabled())
			logger.debug(String.format(
					"req #%s: zoom level is %d for map section %s and image size %s",
					req.getId(), zoom, logicalRectangle.toString("%.0f"),
					imageSize));

		// calculate tile coordinates for requested rectangle
		// top-left tx,ty and bottom-right tx,ty must be covered
		PointD tile0 = PTVMercatorToTile(new PointD(logicalRectangle.left,
				logicalRectangle.top), zoom);
		PointD tile1 = PTVMercatorToTile(new PointD(logicalRectangle.right,
				logicalRectangle.bottom), zoom);

		double delta = 0.0;

		// the tile coordinates for each corner which might be fractional
		final int x0 = (int) Math.floor(tile0.x + delta);
		final int y0 = (int) Math.floor(tile0.y + delta);
		final int x1 = (int) Math.ceil(tile1.x - delta);
		final int y1 = (int) Math.ceil(tile1.y - delta);
		// The x1 and y1 bounds are exclusive, so n counts the tiles in [x0, x1) x [y0, y1). For
		// example, x from 10.4 to 11.7 gives x0 = 10, x1 = 12 and two columns.
		final int n = (x1 - x0) * (y1 - y0);

		if (logger.isDebugEnabled())
			logger.debug(String
					.format("req #%s: need n=%d tiles for current section (nx=%d, ny=%d), from (%d,%d) to (%d,%d)",
							req.getId(), n, (x1 - x0), (y1 - y0), x0, y0,
							x1 - 1, y1 - 1));

		// the bounding box ul y is smaller than the bounding box br y in
		// PTVMercator
		PointD merc0 = tileToPTVMercator(new PointD(x0, y0), zoom);
		PointD merc1 = tileToPTVMercator(new PointD(x1, y1), zoom);

		RectD updateRect = new RectD(logicalRectangle.left,
				logicalRectangle.bottom, logicalRectangle.right,
				logicalRectangle.top, true);

		RectD resRect = new RectD(merc0.x, merc1.y, merc1.x, merc0.y, true);

		// These are the fractions of the assembled tile mosaic lying outside the requested
		// rectangle on each side. The left fraction ax and the right fraction bx are measured in
		// Mercator units, then turned into pixels below.
		double bx = (resRect.right - updateRect.right)
				/ (resRect.right - resRect.left);
		double ax = -(resRect.left - updateRect.left)
				/ (resRect.right - resRect.left);
		double by = (resRect.top - updateRect.top)
				/ (resRect.top - resRect.bottom);
		double ay = -(resRect.bottom - updateRect.bottom)
				/ (resRect.top - resRect.bottom);

		int iw = (x1 - x0) * 256;
		int ih = (y1 - y0) * 256;

		// These are pixel offsets of the requested rectangle inside the mosaic. For example, with
		// 2 columns, iw = 512; if the request starts 1/8 into the mosaic, ox = 64.
		int ox = (int) (iw * ax);
		int oy = (int) (ih * ay);
		int o2x = (int) (iw - iw * bx);
		int o2y = (int) (ih - ih * by);

		// Without resampling, the image is the crop of the mosaic at native tile resolution, and
		// the transformer scales it later. With resampling, tiles are scaled straight to the
		// requested size.
		final WMSImage tiles = resample ? new WMSImage(imageSize, bgColor)
				: new WMSImage(new Size(o2x - ox, o2y - oy), bgColor);

		// scale factor to indicate how to compensate for tile alignment
		// differences
		final double fx = imageSize.cx / (double) (o2x - ox);
		final double fy = imageSize.cy / (double) (o2y - oy);

		if (logger.isDebugEnabled()) {
			logger.debug(String
					.format("req #%s: tile scale factors are fx=%.8f and fy=%.8f",
							req.getId(), fx, fy));
			if (!resample)
				logger.debug(String
						.format("req #%s: resampling is disabled - ignoring scale factors, creating image with size %s",
								req.getId(), tiles.getSize()));
		}

		final Parallel.Pool drawingPool = new Parallel.Pool(n);

		Parallel.For(0, n, n, getPoolSize(req, params), new Parallel.ForBody() {
			@Override
			public void run(final int currentIndex) {

				// reconstruct tile coordinates from index, row by row
				// beginning with the top-left tile
				final int x = x0 + currentIndex % (x1 - x0);
				final int y = y0 + currentIndex / (x1 - x0);
				final String qk = makeQuadKey(x, y, zoom);

				if (logger.isDebugEnabled())
					logger.debug(String.format(
							"req #%s.%d: processing tile (%d,%d,%d) / %s",
							req.getId(), currentIndex, x, y, zoom, qk));

				DrawTileRunnable drawTile = new DrawTileRunnable(drawingPool,
						currentIndex) {
					// tile bounds, target color, target size
					protected void drawTile(int tx0, int ty0, int tx1, int ty1) {
						if (256 == (tx1 - tx0 + 1) && 256 == (ty1 - ty0 + 1)) {
							if (logger.isDebugEnabled())
								logger.debug(String
										.format("req #%s.%d: blitting tile (%d,%d,%d) / %s to (%d,%d) - %s",
												req.getId(), tileIndex, x, y,
												zoom, qk, tx0, ty0,
												resample ? "no need to resample"
														: "resampling is disabled"));
							tiles.draw(new WMSImage(tile, new Size(256, 256)),
									tx0, ty0, true);
						} else {
							if (logger.isDebugEnabled())
								logger.debug(String
										.format("req #%s.%d: drawing tile (%d,%d,%d) / %s to [%d,%d,%d,%d], effective size: %dx%d",
												req.getId(), tileIndex, x, y,
												zoom, qk, tx0, ty0, tx1, ty1,
												tx1 - tx0 + 1, ty1 - ty0 + 1));
							resampleTile(tile, tiles.getARGB(), imageSize, tx0,
									ty0, tx1, ty1, bgColor);
						}
					}

					@Override
					public void run() {
						// merc is at tile coordinates (0, 0)
						// store tile at superimposed coordinates

						if (!resample) {

							// This branch always passes an exact 256-pixel span, so drawTile
							// always blits here.
							int tx0 = ((x - x0) * 256) - ox;
							int ty0 = ((y - y0) * 256) - oy;
							drawTile(tx0, ty0, tx0 + 255, ty0 + 255);

						} else {

							// tile pixel covered
							int tx0 = (int) (fx * (((x - x0) * 256) - ox) + 0.5);
							int ty0 = (int) (fy * (((y - y0) * 256) - oy) + 0.5);
							// The end edge is taken from the start of the next tile, so
							// neighbouring tiles share a border pixel. With fx = 1 the span is 257
							// pixels, which sends even unscaled tiles through resampleTile rather
							// than the blit.
							int tx1 = (int) (fx * (((x - x0 + 1) * 256) - ox) + 0.5);
							int ty1 = (int) (fy * (((y - y0 + 1) * 256) - oy) + 0.5);
							drawTile(tx0, ty0, tx1, ty1);
						}
					}
				};

				try {
					getTile(req.subRequest("" + currentIndex), params, format,
							x, y, zoom, drawTile);
				} catch (Exception ex) {
					// something went wrong
				}
			}
		});

		// Draw tasks run asynchronously in drawingPool, so every blit must be finished before the
		// image is handed to modImage.
		drawingPool.waitFor();

		// post-processing hook for derived classes
		return modImage(tiles, zoom);
    }

    private byte[] runHttpRequest(String url, String loggingPrefix, Integer connectionTimeout) throws LayerException {
        if (!verboseLogging)
            return runHttpRequest(url, proxyHost, proxyPort, user, pwd, connectionTimeout);
        return runHttpRequest(url, proxyHost, proxyPort, user, pwd, logger,
                loggingPrefix, 512, connectionTimeout);
    }

	/**
	 * Runs a http request giving raw http request stuff.
	 */
	public static byte[] runHttpRequest(String url, String proxyHost,
			int proxyPort, String user, String pwd, Integer connectionTimeout) throws LayerException {

		return runHttpRequest(url, proxyHost, proxyPort, user, pwd, null, connectionTimeout);

	}

	private static String padLeft(String s, int len, char ch) {
		while (s.length() < len)
			s = ch + s;
		return s;
	}

	private static String padRight(String s, int len, char ch) {
		while (s.length() < len)
			s = s + ch;
		return s;
	}

	private static char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private static String hex(byte b) {
		// The byte widens to a sign-extended int; masking after the shift still yields the high
		// nibble.
		return "" + hexChars[(b >>> 4) & 0xf] + hexChars[b & 0xf];
	}

	private static char printable(byte b) {
		// Bytes are signed, so values 0x80 and above are also below 0x20 and print as '.'.
		return (b < 0x20) ? '.' : (char) b;
	}

	/**
	 * Calculates how many bytes to log based on max bytes to log and size of
	 * binary data.
	 */
	private static int bytesToLog(Integer maxBytes, int bytesPerLine, int len) {
		// A null maxBytes logs all bytes, and a value below 1 logs none.
		if (maxBytes == null)
			return len;
		if (maxBytes < 1)
			return 0;

		// take this for logging
		int toLog = (int) ((maxBytes + bytesPerLine / 2) / bytesPerLine)
				* bytesPerLine;
		toLog = Math.min(toLog, len);
		if (len - toLog <= bytesPerLine)
			toLog = len;

		return toLog;
	}

	/**
	 * Dumps raw http request data to a logger. Does the request and returns the
	 * server response as a byte array
	 */
	public static byte[] runHttpRequest(String url, String proxyHost,
			int proxyPort, String user, String pwd, Logger logger, Integer connectionTimeout)
			throws LayerException {
		return runHttpRequest(url, proxyHost, proxyPort, user, pwd, logger,
				null, null, connectionTimeout);
	}

	/**
	 * Dumps raw http request data to a logger. Does the request and returns the
	 * server response as a byte array
	 */
	public static byte[] runHttpRequest(String url, String proxyHost,
										int proxyPort, String user, String pwd, Logger logger, String loggingPrefix, Integer maxBytes, Integer connectionTimeout)
			throws LayerException {
		byte[] res = null;
        loggingPrefix = loggingPrefix == null ? "" : loggingPrefix;
		if (url == null) {
			if (logger != null)
				logger.debug(loggingPrefix + "cannot load <null>");
		} else {
			try {
				if (logger != null)
					logger.debug(loggingPrefix + "loading " + url);

				// current url info
				URL u = new URL(url);

				HttpHost targetHost = new HttpHost(u.getHost(), u.getPort(), u.getProtocol());
				HttpGet httpRequest = new HttpGet(url);
				BasicHttpContext context = new BasicHttpContext();
				if (user != null && user.length() > 0) {
					if (logger != null)
						logger.debug(loggingPrefix + "setting credentials for user " + user);
					// Credentials and proxy are set on this request alone, not on the static client
					// shared by all layers.
					BasicCredentialsProvider credentials = new BasicCredentialsProvider();
					credentials.setCredentials(
							new AuthScope(u.getHost(), u.getPort()),
							new UsernamePasswordCredentials(user, pwd));
					context.setAttribute(HttpClientContext.CREDS_PROVIDER, credentials);
				}
				if (proxyHost != null && proxyHost.length() > 0) {
					if (logger != null)
						logger.debug(loggingPrefix + "setting proxy " + proxyHost + ":" + proxyPort);
					HttpHost proxy = new HttpHost(proxyHost, proxyPort, "http");
					httpRequest.getParams().setParameter(
							ConnRoutePNames.DEFAULT_PROXY, proxy);
				}

				try {
					HttpResponse httpResponse = httpclient.execute(targetHost,
							httpRequest, context);
					HttpEntity entity = httpResponse.getEntity();

					if (logger != null)
						logger.debug(loggingPrefix + "requested document with status code "
								+ httpResponse.getStatusLine());

					// log bad stuff
					if (httpResponse.getStatusLine().getStatusCode() != 200) {
						if (logger != null)
							logger.debug(loggingPrefix + "server returned error code " + httpResponse.getStatusLine());
						EntityUtils.consume(entity);
						throw new LayerException("server returned error code "
								+ httpResponse.getStatusLine());
					} else if (entity != null) {
						InputStream imageIn = entity.getContent();
						ByteArrayOutputStream bos = new ByteArrayOutputStream();

						int read;
						byte[] chunk = new byte[4096];
						try {
							while ((read = imageIn.read(chunk)) >= 0) {
								bos.write(chunk, 0, read);
							}
						} finally {
							imageIn.close();
						}
						entity.consumeContent();

						res = bos.toByteArray();
						if (logger != null) {
							// The lock keeps the dump lines of concurrent requests together in the
							// log.
							synchronized (logger) {
								String bytes = "";
								String txt = "";

								logger.debug(loggingPrefix + "received " + res.length
										+ " bytes of data");
								int i;
								int bytesPerLine = 32;
								int bytesToLog = bytesToLog(maxBytes,
										bytesPerLine, res.length);
								for (i = 0; i < bytesToLog; i++) {
									bytes += hex(res[i]) + " ";
									txt += printable(res[i]);
									if (i == bytesToLog - 1
											|| i % bytesPerLine == bytesPerLine - 1) {
										logger.debug(loggingPrefix
												+ padLeft(
														"" + (i - i % bytesPerLine),
														10, '0') + ": "
												+ padRight(bytes,
														bytesPerLine * 3, ' ')
												+ txt);
										txt = "";
										bytes = "";
									}
									if (i == bytesToLog - 1 && bytesToLog < res.length) {
										logger.debug(loggingPrefix
												+ padLeft("" + (i + 1), 10, '0')
												+ ": <... " + (res.length - bytesToLog)
												+ " bytes more>");
									}
								}
							}
						}
					}
				} catch (ConnectException ce) {
					if (logger != null)
						logger.debug(loggingPrefix + "caught connect exception", ce);
					throw new LayerException(ce);
				} catch (IOException ioe) {
					if (logger != null)
						logger.debug(loggingPrefix + "caught io exception", ioe);
					throw new LayerException(ioe);
				}
			} catch (Exception e) {
				if (logger != null)
					logger.debug(loggingPrefix + "caught exception", e);
				throw new LayerException(e);
			}
		}
		return res;
	}

	/*
	 * ---------------------------------------------------------
	 * 
	 * map layer builder interface
	 * 
	 * ---------------------------------------------------------
	 */

	/**
	 * Returns the url template from the configuration. Derivation may use this
	 * property if no custom url template is used, so a configuration file can
	 * easily configure such layers.
	 * 
	 * @return The url template.
	 */
	public final String getUrlTemplate() {
		return urlTemplate;
	}

	/**
	 * Sets the url template.
	 * 
	 * @param url
	 *            The url template.
	 */
	public final void setUrlTemplate(String url) {
		urlTemplate = url;
	}

	/**
	 * Returns the proxy from the configuration. Derivation may use this
	 * property if no custom url template is used.
	 * 
	 * @return The proxy in form host:port.
	 */
	public final String getProxy() {
		return proxyHost == null || proxyHost.length() < 1 ? "" : proxyHost
				+ ":" + proxyPort;
	}

	/**
	 * Sets the proxy in form host:port.
	 * 
	 * @param proxy
	 *            The proxy in form host:port.
	 */
	public final void setProxy(String proxy) {
		if (proxy == null || proxy.length() < 1)
			proxyHost = null;
		else
			try {
				// Host without port defaults to port 80. A port that is not a number clears
				// proxyHost, so no proxy is used.
				int idx = proxy.indexOf(':');
				if (idx < 0) {
					proxyHost = proxy;
					proxyPort = 80;
				} else {
					proxyHost = proxy.substring(0, idx);
					proxyPort = Integer.parseInt(proxy.substring(idx + 1));
				}
			} catch (Exception e) {
				proxyHost = null;
			}
	}

	/**
	 * Returns the authentication details from the configuration. Derivation may
	 * use this property if no custom url template is used.
	 * 
	 * @return The authentication details in the form user:pwd.
	 */
	public final String getUserPwd() {
		return user == null ? "" : user
				+ (pwd == null || pwd.length() <= 0 ? "" : ":" + pwd);
	}

	/**
	 * Sets the authentication details in the form user:pwd.
	 * 
	 * @param userPwd
	 *            The authentication details in the form user:pwd.
	 */
	public final void setUserPwd(String userPwd) {
		try {
			// The split is at the first colon, so the password may contain colons. A null argument
			// clears both user and pwd.
			int idx = userPwd.indexOf(':');
			if (idx < 0) {
				user = userPwd;
				pwd = "";
			} else {
				user = userPwd.substring(0, idx);
				pwd = userPwd.substring(idx + 1);
			}
		} catch (Exception e) {
			pwd = user = null;
		}
	}

	/**
	 * Sets the list of subdomains from a comma-separated configuration value.
	 */
	public final void setSubDomains(String domains) {
		List<String> list = new ArrayList<String>();
		if (domains != null) {
			// Blank entries are dropped. Null or all-blank input leaves an empty array, giving a
			// subdomain count of 1 and an empty {subdomain}.
			for (String domain : domains.split(",")) {
				if (domain.trim().length() > 0)
					list.add(domain.trim());
			}
		}
		subDomains = list.toArray(new String[list.size()]);
	}

	/**
	 * Returns the list of subdomains as a comma-separated string.
	 */
	public final String getSubDomains() {
		String domains = "";
		for (int i = 0; subDomains != null && i < subDomains.length; i++)
			domains += (i > 0 ? "," : "") + subDomains[i];
		return domains;
	}

	/**
	 * Returns the request scheme for parallel execution from the configuration.
	 * Derivation may use this property if no custom implementation is
	 * provided.
	 * 
	 * @return The request scheme. Either subdomains, cores or the number of
	 *         parallel requests.
	 */
	public final String getParallelRequests() {
		return requestScheme;
	}

	/**
	 * Sets the maximum number of concurrent tile requests; values below 1
	 * disable the limit.
	 */
	public final synchronized void setRequestQueueSize(String queueSize) {
		// A fair semaphore grants permits in arrival order. A value below 1 or a non-number leaves
		// requests unlimited.
		try {
			int sz = Integer.parseInt(queueSize);
			requestLock = sz < 1 ? null : new Semaphore(sz, true);
		} catch (Exception ex) {
			requestLock = null;
		}
	}

	/**
	 * Sets the request scheme for parallel execution from the configuration.
	 * Derivation may use this property if no custom implementation is
	 * provided.
	 */
	public final void setParallelRequests(String parallelRequests) {
		if (parallelRequests == null)
			requestScheme = "subdomains";
		else if (parallelRequests.toLowerCase().equals("subdomains"))
			requestScheme = "subdomains";
		else if (parallelRequests.toLowerCase().equals("subdomain"))
			requestScheme = "subdomains";
		else if (parallelRequests.toLowerCase().equals("cpu"))
			requestScheme = "cores";
		else if (parallelRequests.toLowerCase().equals("cores"))
			requestScheme = "cores";
		else
			try {
				// Numeric values are stored in normalised form, for example "08" becomes "8".
				// Unrecognised values fall back to subdomains.
				requestScheme = "" + Integer.parseInt(parallelRequests);
			} catch (Exception ex) {
				requestScheme = "subdomains";
			}
	}

	/**
	 * Returns the replacement scheme.
	 */
	public final String getReplacementScheme() {
		return replacementScheme.pattern();
	}

	/**
	 * Sets the replacement scheme.
	 * 
	 * @param replacementScheme
	 *            The replacement scheme represented as a regular expression.
	 */
	public final void setReplacementScheme(String replacementScheme) {
		// The pattern must have capturing group 1 holding the token name, because getUrl reads
		// group(1).
		this.replacementScheme = Pattern.compile(replacementScheme);
	}

	/**
	 * Checks whether the required properties (url template) is set and throws
	 * an exception if the url template is not set.
	 * 
	 * Overwrite this property but call this method to proceed with basic
	 * validation (so base class checks don't get lost).
	 */
	@Override
	public void validateConfiguration() throws ConfigurationException {
		super.validateConfiguration();
		if (urlTemplate == null || urlTemplate.length() < 1)
			throw new ConfigurationException("url template is required");
	}

	/**
	 * Returns variables used in this layer in the variables property /
	 * attribute.
	 * 
	 * @return Comma-separated list of key-val pairs
	 */
	public final String getVariables() {
		String v = "";
		for (String key : variables.keySet())
			v += (v.length() > 0 ? "," : "") + key + "=" + variables.get(key);
		return v;
	}

	/**
	 * Sets variables used in this layer in the variables property / attribute.
	 * 
	 * @param strVariables
	 *            Comma-separated list of key-val pairs
	 */
	public final void setVariables(String strVariables) {
		parseKeyValuePairs(variables, strVariables, true, true);
	}

	/**
	 * Parses a single key value pair.
	 */
	private void parseKeyValuePair(Map<String, String> map, String kvp,
			boolean keyToLower, boolean allowEmptyValues) {
		String k, v;

		// The split is at the first '=', so values may contain '=' but, because pairs are
		// comma-separated, not commas.
		int i = kvp.indexOf('=');
		if (i < 0) {
			k = kvp.trim();
			v = "";
		} else {
			k = kvp.substring(0, i).trim();
			v = kvp.substring(i + 1).trim();
		}

		// a key is required; empty values only if allowed
		if (k.length() > 0 && (allowEmptyValues || v.length() > 0))
			map.put(keyToLower ? k.toLowerCase() : k, v);
	}

	/**
	 * Parses a set of key value pairs and adds them to the map collection.
	 */
	private void parseKeyValuePairs(Map<String, String> map, String kvps,
			boolean keyToLower, boolean allowEmptyValues) {
		try {
			// The map is replaced, not merged. Null or failing input leaves it empty.
			map.clear();

			for (String kvp : kvps.split(","))
				parseKeyValuePair(map, kvp, keyToLower, allowEmptyValues);
		} catch (Exception e) {
			map.clear();
		}
	}

	/**
	 * Returns constant value for a config value that can be used in url
	 * template replacement.
	 * 
	 * Derivation classes may overwrite this; call this method to keep the
	 * configured variables.
	 * 
	 * @param varName
	 *            the name of the url template token
	 * @return the replaced value
	 */
	public String resolve(RequestData req, Map<String, String> params,
			String varName) throws LayerException {
		if (variables.containsKey(varName))
			return variables.get(varName);
		return null;
	}

	/**
	 * Returns alternate names if a token cannot be replaced that way.
	 * 
	 * Derivation classes may implement this.
	 * 
	 * @param varName
	 *            the name used in the url template
	 * @return the alias names
	 */
	public String[] getAliases(String varName) {
		return null;
	}

	/**
	 * Gets the tile bounds in Google Mercator coordinates
	 */
	public static RectD getTileBounds(int x, int y, int z) {
		try {
			int n = 1 << z;
			double tileSize = GOOGLE_EARTH_CIRC / n;
			// x and y wrap modulo 2^z; for example, z = 1 and x = -1 give column 1. Top is the
			// larger northing.
			double x0 = ((x % n) + n) % n; // adjust for negative x,y
			double y0 = ((y % n) + n) % n;
			double x1 = x0 + 1.0;
			double y1 = y0 + 1.0;
			return new RectD(x0 * tileSize - GOOGLE_EARTH_HALF_CIRC,
					-y0 * tileSize + GOOGLE_EARTH_HALF_CIRC,
					x1 * tileSize - GOOGLE_EARTH_HALF_CIRC,
					-y1 * tileSize + GOOGLE_EARTH_HALF_CIRC, true);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Gets the tile. This method should be used by derivation implementations
	 * too.
	 * 
	 * @param req
	 *            The request data.
	 * @param x
	 *            The x coordinate for the tile to load.
	 * @param y
	 *            The y coordinate for the tile to load.
	 * @param z
	 *            The zoom level for the tile to load.
	 * @param drawTile
	 *            An optional runnable used for parallelized requests.
	 */
	protected byte[] getTile(RequestData req, Map<String, String> params,
			ImageFormat format, int x, int y, int z, DrawTileRunnable drawTile)
			throws LayerException, UnsupportedOperationException {

		// The cache key is the quad key alone, so format and params are not part of it. Any later
		// request for the same x/y/z in this layer gets the cached bytes, whatever format it asks
		// for.
		String qk = makeQuadKey(x, y, z);
		byte[] tile = tileCache.get(qk);

		if (tile != null) {
			
			if (logger.isDebugEnabled())
				logger.debug(String.format("req #" + req.getId()
						+ ": found tile (%d,%d,%d) / %s in cache", x, y, z, qk));

			// (fast) path where the tile is in the cache, runs the provided
			// drawing routine for the tile
			if (drawTile != null)
				drawTile.execute(tile);

		} else {
			String url = "";
			try {
				url = getUrl(req, params, format, x, y, z);

				if (logger.isDebugEnabled())
					logger.debug(String
							.format("req #" + req.getId()
									+ ": requesting tile (%d,%d,%d) / %s : %s",
									x, y, z, qk, url));

				requestLogging(req, x, y, z, qk, url);

				Semaphore lock = requestLock;
				if (lock == null)
					tile = runHttpRequest(url, "req #" + req.getId() + ": ", null);
				else
					try {
						lock.acquire();
						try {
							tile = runHttpRequest(url, "req #" + req.getId() + ": ", null);
						} finally {
							lock.release();
						}
					} catch (Exception e) {
						throw new LayerException(e);
					}

				if (drawTile != null)
					drawTile.execute(tile);

				if (logger.isDebugEnabled())
					logger.debug(String.format("req #" + req.getId()
							+ ": storing tile (%d,%d,%d) / %s in cache", x, y,
							z, qk));

				// Store only after the draw task has been handed to the pool, so drawing does not
				// wait on the cache lock. A null body is never stored, because TileCache.put
				// rejects null or empty data.
				tileCache.put(qk, tile);

			} catch (LayerException e) {

				logger.error(String
						.format("req #" + req.getId()
								+ ": failed to load tile (%d,%d,%d) / %s%s", x,
								y, z, qk, url.length() > 0 ? ": " + url : ""),
						e);
				throw e;
			}
		}

		return tile;
	}

    /**
     * Logs an outgoing tile request to the tile request logger.
     */
    private final void requestLogging(RequestData req, int x, int y, int z, String quadKey, String url) {
        // dump outgoing url into debug log
        if (reqLogger.isInfoEnabled())
            reqLogger.debug(req.getId() + "," + req.getClient() + "," + getName() + "," + x + "|" + y + "|" + z + "," + quadKey + "," + url);
    }

	/**
	 * This function post-processes a rendered WMSImage. Deriving classes may
	 * use this property to post process rendered maps.
	 * 
	 * @return the map image for the (modified) image
	 */
	protected WMSImage modImage(WMSImage image, int z) {
		return image;
	}

	/**
	 * Returns a tile for image formats.
	 * 
	 * @param req
	 *            The request data.
	 * @param params
	 *            URL params.
	 * @param format
	 *            The image format to use (PNG, JPEG).
	 * @param x
	 *            The x coordinate for the tile to load.
	 * @param y
	 *            The y coordinate for the tile to load.
	 * @param zoom
	 *            The zoom level for the tile to load.
	 */
	public WMSImage buildTile(RequestData req, Map<String, String> params,
			ImageFormat format, int x, int y, int zoom) throws LayerException,
			UnsupportedOperationException {
		// Out-of-range zoom levels are rejected here rather than clamped as in buildImage.
		if (rangeZoom(req, params, zoom) != zoom)
			throw new LayerException("invalid zoom level");
		byte[] tile = getTile(req, params, format, x, y, zoom, null);
		return modImage(new WMSImage(tile, new Size(256, 256)), zoom);
	}

	/**
	 * Factory method for building tiles.
	 * 
	 * @param req
	 *            The request data.
	 * @param params
	 *            URL params.
	 * @param x
	 *            The x coordinate for the tile to load.
	 * @param y
	 *            The y coordinate for the tile to load.
	 * @param z
	 *            The zoom level for the tile to load.
	 */
	@Override
	public WMSImage buildTile(RequestData req, List<String> params,
			ImageFormat format, int x, int y, int z) throws LayerException,
			UnsupportedOperationException {
		// Tiles built through this entry point resolve with null params.
		return buildTile(req, (Map<String, String>) null, format, x, y, z);
	}

	/**
	 * Sets the zoom correction
	 */
	public final void setZoomCorrection(String zoomCorrection) {
		try {
			this.zoomCorrection = Double.parseDouble(zoomCorrection);
		} catch (Exception e) {
			// An unparsable value resets the correction to 0.
			this.zoomCorrection = 0.0;
		}
	}

	/**
	 * Returns the zoom correction
	 */
	public final String getZoomCorrection() {
		return "" + zoomCorrection;
	}

	/**
	 * Returns whether verbose logging is enabled
	 */
	public String getVerboseLogging() {
		return "" + verboseLogging;
	}

	/**
	 * Sets verbose logging for the layer
	 */

	public void setVerboseLogging(String verboseLogging) {
		// Only "true", ignoring case and surrounding blanks, enables verbose logging; null means
		// false.
		this.verboseLogging = (verboseLogging == null ? "false" : verboseLogging).trim().equalsIgnoreCase("true");
	}
}
