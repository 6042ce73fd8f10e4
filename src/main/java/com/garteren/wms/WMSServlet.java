package com.garteren.wms;

import com.garteren.servlet.ServletBase;
import com.garteren.wms.image.ImageFormat;
import com.garteren.wms.image.RectD;
import com.garteren.wms.image.Size;
import com.garteren.wms.layer.ClippedMapLayer;
import com.garteren.wms.layer.LayerAccess;
import com.garteren.wms.layer.LayerException;
import com.garteren.wms.layer.MapLayer;
import com.garteren.wms.layer.MultiLayerRenderer;
import com.garteren.wms.layer.TileLayer;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class WMSServlet extends ServletBase {

	private static final long serialVersionUID = -2446820895351399611L;

	/*
	 * Static Area
	 */

	/**
	 * Logger for this class
	 */
	private final static Logger logger = Logger.getLogger(WMSServlet.class);

	private static final Collection<String> MANDATORY_PARAMS_1_3_0 = new ArrayList<String>();
	static {
		MANDATORY_PARAMS_1_3_0.add("REQUEST");
		MANDATORY_PARAMS_1_3_0.add("LAYERS");
		MANDATORY_PARAMS_1_3_0.add("STYLES");
		MANDATORY_PARAMS_1_3_0.add("CRS");
		MANDATORY_PARAMS_1_3_0.add("BBOX");
		MANDATORY_PARAMS_1_3_0.add("WIDTH");
		MANDATORY_PARAMS_1_3_0.add("HEIGHT");
		MANDATORY_PARAMS_1_3_0.add("FORMAT");
	}

	private static final Collection<String> MANDATORY_PARAMS_1_1_1 = new ArrayList<String>();
	static {
		MANDATORY_PARAMS_1_1_1.add("REQUEST");
		MANDATORY_PARAMS_1_1_1.add("LAYERS");
		MANDATORY_PARAMS_1_1_1.add("SRS");
		MANDATORY_PARAMS_1_1_1.add("BBOX");
		MANDATORY_PARAMS_1_1_1.add("WIDTH");
		MANDATORY_PARAMS_1_1_1.add("HEIGHT");
		MANDATORY_PARAMS_1_1_1.add("FORMAT");
	}

	public static final String MIMETYPE_TEXTXML = "text/xml";
	public static final String MIMETYPE_CAPABILITIES = "application/vnd.ogc.wms_xml";
	public static final String MIMETYPE_GML = "application/vnd.ogc.gml";

	/**
	 * mime type of a service exception report
	 */
	public static final String MIMETYPE_SERVICEEXCEPTION = "application/vnd.ogc.se_xml";

	/**
	 * mime type for errors that are displayed instead of the image
	 */
	public static final String MIMETYPE_SERVICEEXCEPTION_INSTEAD_IMAGE = "application/vnd.ogc.se_inimage";

	/**
	 * mime type for getmap errors returned as a blank image
	 */
	public static final String MIMETYPE_SERVICEEXCEPTION_BLANK_IMAGE = "application/vnd.ogc.se_blank";

	/*
	 * Instance Area
	 */

	/**
	 * Holds all supported versions. The last item is considered as the highest
	 * supported version.
	 */
	protected static final String[] VERSIONS = new String[] { "1.1.1", "1.3.0" };

	/**
	 * for logging every request there is an id for easier identification in
	 * logs.
	 */
	protected static int requestCounter = 0;

	/**
	 * This is set to the configfile last modification date to properly handle
	 * changed configuration without re-starting the server.
	 */
	protected long lastConfModified = -1;

	/*
	 * settings from config file
	 */

	private String defaultSRS = null;

	/**
	 * used by TileRequest.parse in order to decide which part of the arguments
	 * contains the tile coordinate
	 */
	private TileCoordinateOrder tileCoordinateOrder = tileCoordinateOrders[0];

	private static TileCoordinateOrder[] tileCoordinateOrders = new TileCoordinateOrder[] {
			new TileCoordinateOrder("xyz", 3, 2, 1), new TileCoordinateOrder("yxz", 2, 3, 1),
			new TileCoordinateOrder("zxy", 2, 1, 3), new TileCoordinateOrder("zyx", 1, 2, 3),
			new TileCoordinateOrder("xzy", 3, 1, 2), new TileCoordinateOrder("yzx", 1, 3, 2), };

	private static class TileCoordinateOrder {
		public String scheme;
		public int x, y, z;

		public TileCoordinateOrder(String scheme, int x, int y, int z) {
			this.scheme = scheme;
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

	/**
	 * report error to client
	 * 
	 * @param reqId
	 *            request id
	 * @param request
	 * @param response
	 * @param error
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void handleError(int reqId, HttpServletRequest request,
			HttpServletResponse response, WMSError error)
			throws ServletException, IOException {
		handleError(reqId, request, response, null, error);
	}

	/**
	 * report error to client
	 * 
	 * @param reqId
	 *            request id
	 * @param request
	 * @param response
	 * @param responseCode
	 * @param error
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void handleError(int reqId, HttpServletRequest request,
			HttpServletResponse response, Integer responseCode, WMSError error)
			throws ServletException, IOException {
		// format error message
		ArrayList<WMSError> list = new ArrayList<WMSError>(1);
		list.add(error);

		// report error to client
		handleError(reqId, request, response, responseCode, list);
	}

	private String getLayerName(Throwable t) {
		String layerName = null;
		if (LayerException.class.isAssignableFrom(t.getClass()))
			layerName = ((LayerException) t).getLayerName();
		if (layerName != null)
			return layerName;
		return "<unknown layer>";
	}

	/**
	 * report a render error to the client
	 * 
	 * @param reqId
	 *            request id
	 * @param request
	 * @param response
	 * @param ex
	 * @throws ServletException
	 * @throws IOException
	 */
	private void handleError(int reqId, HttpServletRequest request,
			HttpServletResponse response, Integer responseCode,
			LayerException ex) throws ServletException, IOException {

		// format error message
		ArrayList<WMSError> errorMessages = new ArrayList<WMSError>();
		errorMessages.add(new WMSError(null, (ex.getLayerName() != null ? "error rendering layer "
				+ ex.getLayerName() + ": " : "error creating image: ") + ex.getMessage()));

		Throwable[] causes = ex.getCauses();
		for (int i = 0; causes != null && i < causes.length; i++)
			errorMessages.add(new WMSError(null, "error rendering layer "
					+ getLayerName(causes[i]) + ": " + causes[i].getMessage()));

		// report error to client
		handleError(reqId, request, response, responseCode, errorMessages);

	}

	/**
	 * Return the mime type to use for the error exception.
	 * 
	 * <p>Returns {@link WMSServlet#MIMETYPE_SERVICEEXCEPTION} if the exceptions parameter
	 * of the request is "application/vnd.ogc.se_xml". Otherwise returns "text/xml". The character
	 * encoding is appended.
	 * 
	 * @param request the http request
	 * @return the mimetype to use for the exception
	 */
	protected String getExceptionMimeType(HttpServletRequest request) {
		String mimeType = MIMETYPE_TEXTXML;	// default value

		Iterator<String> iter = request.getParameterMap().keySet().iterator();
		while (iter.hasNext()) {
			String p;
			if ((p = iter.next()).equalsIgnoreCase("EXCEPTIONS")
					&& (p = request.getParameter(p)) != null
					&& p.equals(MIMETYPE_SERVICEEXCEPTION))
				mimeType = MIMETYPE_SERVICEEXCEPTION;
		}
		return mimeType + "; charset=UTF-8";
	}
	
	/**
	 * report error to client
	 * 
	 * @param reqId
	 *            request id
	 * @param request
	 * @param response
	 * @param errorMessages
	 *            errors
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void handleError(int reqId, HttpServletRequest request,
			HttpServletResponse response, Integer responseCode,
			ArrayList<WMSError> errorMessages) throws ServletException,
			IOException {
		// log errors
		int m = errorMessages.size();
		for (int i = 0; i < m; i++) {
			if (errorMessages.get(i) != null) {
				String msg = "WMS ERROR: ";
				if (errorMessages.get(i).getMessage() != null)
					msg += errorMessages.get(i).getMessage();
				else
					msg += "<no message available>";

				if (errorMessages.get(i).getErrorCode() != null
						&& errorMessages.get(i).getErrorCode().getDescription() != null)
					msg += " ("
							+ errorMessages.get(i).getErrorCode()
									.getDescription() + ")";

				logger.error("req #" + reqId + " " + msg);
			}
		}

		// forward to error page
		if (responseCode == null)
			responseCode = HttpServletResponse.SC_OK;

		request.setAttribute("errors", errorMessages);
		request.setAttribute("mime-type", getExceptionMimeType(request));

		response.setStatus(responseCode);

		String version = (String) request.getAttribute("version");
		if (null == version) {
			version = VERSIONS[VERSIONS.length - 1];
		}
		request.getRequestDispatcher("/error-" + version + ".jsp").forward(
				request, response);
	}

	/**
	 * Returns the version requested by the client through the VERSION or
	 * WMTVER parameter.
	 * 
	 * @param paramKeys
	 * @param request
	 * @return the requested version or <code>null</code>
	 */
	private String getVersion(Set<String> paramKeys, HttpServletRequest request) {
		// check the version. VERSION is more important than WMTVER
		int versionLevel = 0;
		String version = null;
		Iterator<String> iter = paramKeys.iterator();
		while (iter.hasNext()) {
			String pname = iter.next();
			if (pname.equalsIgnoreCase("VERSION") && versionLevel < 2) {
				version = request.getParameter(pname);
				versionLevel = 2;
			} else if (pname.equalsIgnoreCase("WMTVER") && versionLevel < 1) {
				version = request.getParameter(pname);
				versionLevel = 1;
			}
		}
		return version;
	}

	/**
	 * This method handles the GetCapabilities and GetCapability request of the
	 * client. GetCapabilites provides provides a metainformation about the WMS
	 * server.
	 * 
	 * @param request
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void getCapabilities(int reqId, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		Set<String> mimeTypes = new TreeSet<String>();
		mimeTypes.add(MIMETYPE_CAPABILITIES);
		mimeTypes.add(MIMETYPE_TEXTXML);

		String requestedMimeType = null;

		// get params
		boolean serviceRequested = false;

		int versionLevel = 0;
		Iterator<String> iter = request.getParameterMap().keySet().iterator();
		while (iter.hasNext()) {
			String pname = iter.next();
			// proceed based on parameter name. Be case-insensitive here
			// (lazy coding...)
			if (pname.equalsIgnoreCase("SERVICE")) {
				String val = request.getParameter(pname).toUpperCase();
				if (!"WMS".equals(val)) {
					handleError(reqId, request, response, new WMSError(
							OGCErrorCode.OPERATION_NOT_SUPPORTED,
							"unknown service " + val));

					// don't continue here.
					return;
				}
				serviceRequested = true;
			} else if (pname.equalsIgnoreCase("WMTVER") && versionLevel < 1) {
				String param = request.getParameter(pname);
				if (param != null && param.length() > 0) {
					versionLevel = 1;
					String negotiatedVersion = negotiateVersion(param);
					request.setAttribute("version", negotiatedVersion);
				}
			} else if (pname.equalsIgnoreCase("VERSION") && versionLevel < 2) {
				String param = request.getParameter(pname);
				if (param != null && param.length() > 0) {
					versionLevel = 2;
					String negotiatedVersion = negotiateVersion(param);
					request.setAttribute("version", negotiatedVersion);
				}
			} else if (pname.equalsIgnoreCase("FORMAT")) {
				pname = request.getParameter(pname).toLowerCase();
				if (mimeTypes.contains(pname))
					requestedMimeType = pname;
			} else if (pname.equalsIgnoreCase("UPDATESEQUENCE")) {
				// ignored
			}
		}

		// complete error? return empty capabilities object
		if (!serviceRequested)
			handleError(reqId, request, response, new WMSError(null,
					"no service requested"));
		else {
			if (request.getAttribute("version") == null) {
				request.setAttribute("version", VERSIONS[0]);
			}

			// if no mime type requested, choose by version
			if (requestedMimeType == null) {
				if (request.getAttribute("version").equals(VERSIONS[0]))
					requestedMimeType = MIMETYPE_CAPABILITIES;
				else
					// default for WMS 1.3.0
					requestedMimeType = MIMETYPE_TEXTXML;
			}

			// set response type
			response.setContentType(requestedMimeType);
			request.setAttribute("mime-type", requestedMimeType);

			// print capabilities
			request.getRequestDispatcher(
					"/wmscapabilities-" + request.getAttribute("version") + ".jsp").include(
					request, response);
		}
	}

	/**
	 * This method provides a rendered map for the client. The map is sized
	 * according to the client request. The additional parameters must contain
	 * the parameters needed by the custom-written code.
	 * 
	 * @param reqId
	 *            request id
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	void getMap(int reqId, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		ImageFormat format = null;

		int width = -1;
		int height = -1;
		String layers = null;
		String styles = null;
		String crs = null;
		double left = 0;
		double top = 0;
		double right = 0;
		double bottom = 0;

		boolean transparent = false;
		int bgcolor = -1;

		// read parameters and prepare for clientside exception
		ArrayList<WMSError> paramErrors = new ArrayList<WMSError>();

		// Look for the VERSION or WMTVER parameter and clean the unique List of
		// all Wms parameters
		Set<String> paramKeys = request.getParameterMap().keySet();
		String version = getVersion(paramKeys, request);
		List<String> versionsList = Arrays.asList(VERSIONS);
		if (!versionsList.contains(version)) {
			handleError(reqId, request, response, new WMSError(null,
					"unsupported version " + version));
			return;
		}
		request.setAttribute("version", version);

		// allow specifying default SRS value
		if (lacksSRS(paramKeys, version) && hasDefaultSRS()) {
			request = new ExtendedHttpServletRequest(request, "SRS",
					new String[] { defaultSRS });
			paramKeys = request.getParameterMap().keySet();
		}
		// Look if all mandatory parameters are set and return them in an array.
		String[] missingParams = checkKeys(paramKeys, version);
		if (missingParams != null && missingParams.length > 0) {
			handleError(reqId, request, response, new WMSError(
					null,
					"Not all mandatory parameters have been set. Following Parameter(s) is/are missing: "
							+ Arrays.toString(missingParams)));
			return;
		}

		Map<String, String> additionalParameters = new TreeMap<String, String>();

		Iterator<String> iter = paramKeys.iterator();
		while (iter.hasNext()) {
			String pname = iter.next();
			// proceed based on parameter name. Be case-insensitive here
			// (lazy coding...)

			if (pname.equalsIgnoreCase("FORMAT")) {
				String mimeStr = request.getParameter(pname);

				// only the part after the last '/' of the mime type is used
				String id = mimeStr.replaceAll("^.*/", "");

				format = ImageFormat.tryParse(id);
				if (format == null)
					paramErrors.add(new WMSError(
							OGCErrorCode.INVALID_FORMAT,
							"unsupported image format "
									+ id));
			} else if (pname.equalsIgnoreCase("WIDTH")) {
				try {
					width = Integer.parseInt(request.getParameter(pname));
				} catch (Exception ex) {
					paramErrors
							.add(new WMSError(
									OGCErrorCode.INVALID_DIMENSION_VALUE,
									"error parsing width"));
				}
			} else if (pname.equalsIgnoreCase("HEIGHT")) {
				try {
					height = Integer.parseInt(request.getParameter(pname));
				} catch (Exception ex) {
					paramErrors
							.add(new WMSError(
									OGCErrorCode.INVALID_DIMENSION_VALUE,
									"error parsing height"));
				}
			} else if (pname.equalsIgnoreCase("LAYERS")) {
				layers = request.getParameter(pname);
			} else if (pname.equalsIgnoreCase("CRS")
					|| pname.equalsIgnoreCase("SRS")) {
				crs = request.getParameter(pname);
				if (!KnownCrs.isKnownFormat(request.getParameter(pname))) {
					paramErrors
							.add(new WMSError(
									OGCErrorCode.INVALID_CRS,
									"unsupported projection format"));
				}
			} else if (pname.equalsIgnoreCase("BBOX")) {
				String bbox = request.getParameter(pname);
				try {
					String[] parts = bbox.split("\\,");

					left = Double.parseDouble(parts[0]);
					bottom = Double.parseDouble(parts[1]);
					right = Double.parseDouble(parts[2]);
					top = Double.parseDouble(parts[3]);
				} catch (Exception ex) {
					paramErrors.add(new WMSError(null, "error parsing bbox"));
				}
			} else if (pname.equalsIgnoreCase("TRANSPARENT")) {
				transparent = "TRUE".equalsIgnoreCase(request.getParameter(pname));
			} else if (pname.equalsIgnoreCase("BGCOLOR")) {
				try {
					bgcolor = 0xFF000000 | Integer.decode(request.getParameter(pname));
				} catch (Exception ex) {
					paramErrors.add(new WMSError(null, "error parsing bgcolor"));
				}
			} else if (pname.equalsIgnoreCase("STYLES")) {
				styles = request.getParameter(pname);
			} else if (pname.equalsIgnoreCase("EXCEPTIONS")) {
				// is being set in clientside exception method
			}

			//Ignore TIME und ELEVATION parameter
			else if (pname.equalsIgnoreCase("TIME")) {

			} else if (pname.equalsIgnoreCase("ELEVATION")) {

			} else if (additionalParameters.containsKey(pname.toLowerCase())) {
				// duplicate...
			} else {
				additionalParameters.put(pname.toLowerCase(), request
						.getParameter(pname));
			}

		}
		if (transparent && format == ImageFormat.JPEG)
			paramErrors.add(new WMSError(null,
					"jpg does not support transparency"));

		// using default crs?
		if (crs == null) {
			logger.debug("req #" + reqId + ": CRS not set - using default "
					+ KnownCrs.DEFAULT);
			crs = KnownCrs.DEFAULT;
		}
		if (width <= 0 || height <= 0)
			paramErrors.add(new WMSError(
					OGCErrorCode.INVALID_DIMENSION_VALUE, "image size not specified correctly"));
		if (left >= right || top <= bottom)
			paramErrors
					.add(new WMSError(
							null,
							"bbox was not specified correctly, either minx >= maxx or miny >= maxy evaluates to true"));

		// The number of layers and styles must match (or there may be no styles specified at all)
		if(!stylesAreValid(layers, styles)) 
			paramErrors.add(new WMSError(
					OGCErrorCode.STYLE_NOT_DEFINED, "there are no styles defined"));

		MapLayer rnd = null;
		// create requested render object
		try {
			rnd = new ClippedMapLayer(new MultiLayerRenderer(layers), new RectD(
					-180.0, 85.0, 180.0, -85.0, true), KnownCrs.WGS_84);
		} catch (RuntimeException ex) {
			ex.printStackTrace();
			paramErrors.add(new WMSError(
					OGCErrorCode.LAYER_NOT_DEFINED, ex.getMessage()));
		} catch (ConfigurationException e) {
			paramErrors.add(new WMSError(null, e.getMessage()));
		}

		// complete error?
		if (paramErrors.size() > 0) {
			handleError(reqId, request, response, null, paramErrors);
			return;
		}

		// create image or get error image
		byte[] image = null;
		try {
			// a transparent jpeg request is rendered as png
			ImageFormat renderFormat = (transparent && format == ImageFormat.JPEG) ? ImageFormat.PNG
					: format;
			image = rnd.buildImage(new RequestData(request, response, "" + reqId),
					additionalParameters, new Size(width, height), new RectD(left, top, right,
							bottom, true), renderFormat, transparent,
					bgcolor, crs).encode(format);
		} catch (LayerException lex) {
			handleError(reqId, request, response, null, lex);
			return;
		}

		// set response type
		String mimeType = "image/" + format.toString().toLowerCase();
		response.setContentType(mimeType);
		if (image != null) {
			// write image to output
			logger.debug("req #" + reqId + ": image size: " + image.length);
			response.setContentLength(image.length);
			response.setBufferSize(image.length + 1000);
			response.getOutputStream().write(image);
			response.getOutputStream().close();
			response.flushBuffer();
		} else
			logger.debug("req #" + reqId + ": image empty");
	}

	/**
	 * Check the layers and styles for matching.
	 * STYLES can be omitted or all render styles must be set in a pendant way.
	 * @param layers the LAYERS URL parameter
	 * @param styles the STYLES URL parameter
	 * @return true if no styles are given or the styles string is a prefix of
	 *         one comma per layer separator
	 */
	private boolean stylesAreValid(String layers, String styles) {
		if(styles == null || styles.length() < 1 ) {
			return true;
		} else {
			String expectedStyleString = "";
			for(int i = 0; layers != null && i < layers.length(); i++)
				if(layers.charAt(i) == ',')
					expectedStyleString += ",";
			
			return expectedStyleString.startsWith(styles);
		}
	}
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		logger.debug("initializing WMSServlet...");

		if (configFile != null)
			logger.debug("using configuration file "
					+ configFile.getAbsolutePath() + " ...");

		KnownCrs.init();
		reinit(true);

		logger.info("WMS servlet is up and running.");
	}

	@Override
	public void destroy() {
		logger.info("WMS servlet shutting down.");
		KnownCrs.destroy();
		logger.debug("... done detroy WMSServlet");
	}

	/**
	 * Check if all mandatory fields are set.
	 * 
	 * @param paramKeys
	 *            Set of keys all from the values set in the getMap request
	 *            including the SRS
	 * @param version
	 *            the requested version
	 * @return the names of the missing mandatory parameters, an empty array if
	 *         all mandatory parameters are set
	 */
	private String[] checkKeys(Set<String> paramKeys, String version) {
		String[] returnArray = new String[0];
		String[] keys = paramKeys.toArray(new String[paramKeys.size()]);
		ArrayList<String> keysUpper = new ArrayList<String>(keys.length);
		for (String key : keys)
			keysUpper.add(key.toUpperCase());

		Collection<String> mandatoryParams = null;

		version = version.replace('.', '_');

		// mandatory parameters are looked up by field name
		try {
			Field field = this.getClass().getDeclaredField(
					"MANDATORY_PARAMS_" + version);

			mandatoryParams = (Collection<String>) field.get(this);

		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}

		if (!keysUpper.containsAll(mandatoryParams)) {
			Collection<String> tmpCollection = new ArrayList<String>(
					mandatoryParams);
			tmpCollection.removeAll(keysUpper);
			returnArray = tmpCollection.toArray(new String[tmpCollection
					.size()]);
		}

		// don't include optional parameters even if they are set
		return returnArray;
	}

	/**
	 * get the next request id
	 * 
	 * @return request counter
	 */
	private synchronized int getNextId() {
		return ++requestCounter;
	}

	/**
	 * Structure containg data encoded within a tile request.
	 * 
	 */
	private static class TileRequest {
		public String layerName = "";
		public List<String> additionalArguments = new ArrayList<String>();
		public String quadKey = null;
		public Integer x = null, y = null, z = null;
		public ImageFormat imageFormat;

		/**
		 * 
		 * @return true, if all coordinates are set
		 */
		private final boolean isTileCoordValid() {
			return x != null && y != null && z != null;
		}

		/**
		 * Attempts to parse x, y and z from the given strings.
		 * 
		 * @param x
		 *            x
		 * @param y
		 *            y
		 * @param z
		 *            z
		 */
		private final void parseTileCoord(String x, String y, String z) {
			try {
				this.x = Integer.parseInt(x);
				this.y = Integer.parseInt(y);
				this.z = Integer.parseInt(z);
			} catch (Exception e) {
				this.z = null;
				this.y = null;
				this.x = null;
			}
		}

		/**
		 * Attempts to parse the given quad key and extract extract x, y and z
		 * from it.
		 * 
		 * @param qk
		 *            quad key
		 */
		private final void parseQuadKey(String qk) {
			int[] xyz = TileLayer.parseQuadKey(qk);
			if (xyz == null || xyz.length != 3) {
				// invalid
				this.z = null;
				this.y = null;
				this.x = null;
			} else {
				// valid!
				this.quadKey = qk;
				this.x = xyz[0];
				this.y = xyz[1];
				this.z = xyz[2];
			}
		}

		/**
		 * Attempts to extract the image format from the given args array. The
		 * image format is taken from the last argument after the first '.'
		 * in it, and the last argument is truncated before that '.'.
		 * 
		 * @param args
		 *            the parts of the tile request split by '/'
		 * @return true, if the image format was extracted
		 */
		private final boolean parseImageFormat(String[] args) {
			// Image format?
			int imageFormatIndex = args[args.length - 1].indexOf('.');
			if (imageFormatIndex > 0) {
				String imageFormat = args[args.length - 1]
						.substring(imageFormatIndex + 1);
				args[args.length - 1] = args[args.length - 1].substring(0,
						imageFormatIndex);
				this.imageFormat = ImageFormat
						.tryParse(imageFormat, true);
			}
			return this.imageFormat != null;
		}

		/**
		 * Parses the given arguments.
		 * 
		 * <p>The array holds the parts of the URI following "/GetTile/",
		 * split by '/'. The first part is the layer name, the last part(s)
		 * hold the tile coordinates (three parts in the given order, or one
		 * quad key) followed by the image format; the parts in between are
		 * additional layer arguments.</p>
		 * 
		 * @param args
		 *            the parts of the tile request
		 * @param tileCoordinateOrder
		 *            order in wich the tile coordinates are given
		 * @return the parsed tile request
		 * @throws IllegalArgumentException
		 *             on argument parsing errors
		 */
		public static final TileRequest parse(String[] args,
				TileCoordinateOrder tileCoordinateOrder)
				throws IllegalArgumentException {
			TileRequest req = new TileRequest();

			if (args == null || args.length < 2)
				throw new IllegalArgumentException("invalid number of arguments");

			// layer name
			req.layerName = args[0];

			// Image format?
			if (!req.parseImageFormat(args))
				throw new IllegalArgumentException("invalid image format");

			// Additional arguments? In fixed format?
			if (args.length >= 4) {
				req.parseTileCoord(args[args.length - tileCoordinateOrder.x],
						args[args.length - tileCoordinateOrder.y],
						args[args.length - tileCoordinateOrder.z]);
			}

			// last args is a quadkey?
			if (!req.isTileCoordValid())
				req.parseQuadKey(args[args.length - 1]);

			if (!req.isTileCoordValid()) {
				throw new IllegalArgumentException(
						"invalid tile coordinate a/o zoom");
			}

			// copy additional args for layer
			for (int i = 1; i < args.length
					- (req.quadKey != null ? 1 : 3); i++)
				req.additionalArguments.add(args[i]);

			return req;
		}
	}

	private static void dumpException(Exception e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			System.out.println("caught exception of type "
					+ t.getClass().getName() + ": "
					+ (t.getMessage() == null ? "<no message>" : t.getMessage()));
			t.printStackTrace();
		}
	}

	/**
	 * Standard Zoom Level tile request.
	 * 
	 * @param request
	 *            the tile request
	 * @param response
	 *            the http response
	 * @return true if a tile request was found and handled, false otherwise
	 */
	protected boolean handleTileRequest(int reqId,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// check if this is a tile request
		String uri = request.getRequestURI();
		if (uri == null || !uri.startsWith("/"))
			return false;

		int idx = uri.indexOf('/', 1);
		if (idx <= 0 || !uri.substring(idx).startsWith("/GetTile/"))
			return false;

		// get parameters
		MapLayer rnd;
		TileRequest req;

		// create requested render object
		try {
			req = TileRequest.parse(uri.substring(idx + 9).split("/"),
					tileCoordinateOrder);
		} catch (IllegalArgumentException iae) {
			handleError(reqId, request, response, HttpServletResponse.SC_BAD_REQUEST,
					new WMSError(null, iae.getMessage()));
			return true;
		}

		// Look for layer specified in map-render
		try {
			rnd = new MultiLayerRenderer(req.layerName);
		} catch (RuntimeException ex) {
			handleError(reqId, request, response, HttpServletResponse.SC_BAD_REQUEST,
					new WMSError(OGCErrorCode.LAYER_NOT_DEFINED, ex.getMessage()));
			return true;
		} catch (ConfigurationException e) {
			handleError(reqId, request, response, HttpServletResponse.SC_BAD_REQUEST,
					new WMSError(null, e.getMessage()));
			return true;
		}

		// create image
		byte[] image = null;
		try {
			image = rnd.buildTile(new RequestData(request, response, "" + reqId),
					req.additionalArguments, req.imageFormat, req.x, req.y, req.z)
					.encode(req.imageFormat);
		} catch (UnsupportedOperationException nie) {
			// layers without tile support
			handleError(reqId, request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, new WMSError(
					null, "layer " + req.layerName
							+ " does not provide tile access"));
			return true;
		} catch (LayerException ex) {
			handleError(reqId, request, response,
					ex.getCode() != null ? ex.getCode().intValue() : HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					ex);
			return true;
		}

		// set response type
		response.setContentType("image/"
				+ req.imageFormat.toString().toLowerCase());

		if (image != null) {
			// write image to output
			response.setContentLength(image.length);
			response.setBufferSize(image.length + 1000);
			response.getOutputStream().write(image);
			response.getOutputStream().close();
			response.flushBuffer();
		}

		return true;
	}

	/**
	 * Get the URL, parse it and include the JSP pages used to print the response.
	 * 
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// create unique ID
		int reqId = getNextId();
		logger.debug("req #"
				+ reqId
				+ ": request string = "
				+ request.getRequestURL().toString()
				+ (request.getQueryString() != null ? "?"
						+ request.getQueryString() : ""));
		
		if (handleTileRequest(reqId, request, response))
			return;

		reinit(false);

		String pname = null;
		// loop through params
		Iterator<String> iter = request.getParameterMap().keySet().iterator();
		while (iter.hasNext()) {
			pname = iter.next();
			// proceed based on request type. Be case-insensitive here
			// (lazy coding...)
			if (pname.equalsIgnoreCase("REQUEST")) {
				String val = request.getParameter(pname).toUpperCase();
				if ("GETCAPABILITIES".equals(val) || "CAPABILITIES".equals(val))
					getCapabilities(reqId, request, response);
				else if ("GETMAP".equals(val))
					getMap(reqId, request, response);
				else if ("GETFEATUREINFO".equals(val))
					handleError(reqId, request, response, 
					new WMSError(
							OGCErrorCode.OPERATION_NOT_SUPPORTED,
							"Unsupported service"));
				else
					handleError(reqId, request, response, new WMSError(
							OGCErrorCode.OPERATION_NOT_SUPPORTED,
							"unknown request " + val));
				break;
			}
		}
		if (pname == null || !pname.equalsIgnoreCase("REQUEST"))
			handleError(reqId, request, response, new WMSError(null,
					"no request type specified"));
	}

	/**
	 * Resets all servlet specific configuration values to the base state.
	 */
	protected void reinit() {
		defaultSRS = null;
		tileCoordinateOrder = tileCoordinateOrders[0];
	}

	/**
	 * Configures this servlet to the given parameters.
	 * 
	 * @param props
	 *            properties containing the configuration values
	 */
	protected void configure(Properties props) {
		if (props == null)
			return;

		defaultSRS = props.getProperty("defaultSRS");

		String strTileCoordinateOrder = props.getProperty("tileCoordinateOrder");
		tileCoordinateOrder = tileCoordinateOrders[0];
		if (strTileCoordinateOrder != null) {
			strTileCoordinateOrder = strTileCoordinateOrder.trim().toLowerCase();
			for (int i = 0; i < tileCoordinateOrders.length; i++) {
				if (strTileCoordinateOrder
						.equals(tileCoordinateOrders[i].scheme)) {
					tileCoordinateOrder = tileCoordinateOrders[i];
					break;
				}
			}
		}
	}

	/**
	 * Checks is a defaultSRS is set.
	 * 
	 * @return <code>true</code> if a defaultSRS is set,
	 *         <code>false otherwise</code>
	 */
	public boolean hasDefaultSRS() {
		return defaultSRS != null && defaultSRS.length() > 0;
	}

	/**
	 * Checks if there is a SRS or not and if the value of the version
	 * parameter is 1.1.1 (== VERSIONS[0]).
	 * 
	 * @param paramKeys
	 * @param version
	 * @return <code>false</code>, if the version is not 1.1.1 or there is one
	 *         or more SRS parameter set, <code>true</code> otherwise
	 */
	public boolean lacksSRS(Set<String> paramKeys, String version) {
		if (!version.equals(VERSIONS[0]))
			return false;

		for (String paramName : paramKeys) {
			if (paramName.trim().equalsIgnoreCase("SRS"))
				return false;
		}
		return true;
	}

	/**
	 * Parse the given string as a boolean.
	 * 
	 * @param booleanStr
	 *            string to as a boolean
	 * @param bDefault
	 *            default return value
	 * @return <code>bDefault</code> if <code>booleanStr</code> is not present
	 */
	protected boolean parseBoolean(String booleanStr, boolean bDefault) {
		String[] val = new String[] { "1", "0", "true", "false", "on", "off",
				"yes", "no" };
		for (int i = 0; booleanStr != null && i < val.length; i += 2) {
			if (booleanStr.compareToIgnoreCase(val[i]) == 0)
				return true;
			if (booleanStr.compareToIgnoreCase(val[i + 1]) == 0)
				return false;
		}
		return bDefault;
	}

	/**
	 * Reload configuration file, if needed, and configure the servlet and
	 * the layers.
	 * 
	 * @param force
	 *            Set to true to reinitialise the config no matter if the last
	 *            modification date was changed or not.
	 * @throws ServletException
	 */
	protected synchronized void reinit(boolean force) throws ServletException {
		if (configFile == null) {
			reinit();
			configure(null);
			LayerAccess.getInstance().reinit();
			LayerAccess.getInstance().configureLocalDefaults();
		} else if (force || configFile.lastModified() > lastConfModified) {
			logger.debug("loading wms settings.");

			Properties props = new Properties();
			try (FileInputStream in = new FileInputStream(configFile)) {
				props.load(in);
			} catch (IOException ioe) {
				logger.error("configuration exception: " + ioe.getMessage(), ioe);
				throw new ServletException("configuration problem");
			}

			try {
				reinit();
				configure(props);

				LayerAccess.getInstance().reinit();
				LayerAccess.getInstance().configure(configFolder, props);

				lastConfModified = configFile.lastModified();
			} catch (ConfigurationException ce) {
				logger.error("configuration exception: "
						+ ce.getMessage(), ce);
				throw new ServletException("configuration problem");
			}
		}
	}
	
	/**
	 * Negotiates the right version.
	 * 
	 * If no correct version is given in the requestedVersions String the last item in the 
	 * VERSIONS array is the highest version.
	 * 
	 * @param requestedVersions the requested versions
	 * @return the highest supported version
	 */
	private String negotiateVersion(String requestedVersions) {
		String[] reqVersions = requestedVersions.split(",");
		List<String> versionList = Arrays.asList(VERSIONS);
		List<String> containedVersions = new ArrayList<String>();

		for (int i = 0; i < reqVersions.length; i++) {
			if (reqVersions[i].trim().length() == 5
					&& versionList.contains(reqVersions[i].trim()))
				containedVersions.add(reqVersions[i].trim());
		}

		String highest = null;
		
		// get highest versionnumber from the correct versions
		if (!containedVersions.isEmpty()) {
			for (String version : containedVersions) {
				// write the highest item in the containedVersions List in
				// highest
				if (highest == null)
					highest = version;
				else {
					// do only compare versions of the same length
					if (version.length() != highest.length())
						continue;
					
					highest = findHighestVersion(highest, version);
				}
			}
		// no correct version
		} else if (reqVersions.length == 1) {
			highest = findHighestVersion(VERSIONS[0], reqVersions[0]);
			if (!highest.equals(VERSIONS[0]))
				highest = VERSIONS[VERSIONS.length - 1];
		} else {
			highest = VERSIONS[0];
			for (int i = 0; i < reqVersions.length; i++) {
				highest = findHighestVersion(highest, reqVersions[i]);
			}
			if (!highest.equals(VERSIONS[0]))
				highest = VERSIONS[VERSIONS.length - 1];
		}
		
		return highest;
	}
	
	/**
	 * Finds the higher version.
	 * 
	 * @param highest a version number
	 * @param version a version number
	 * @return the higher version number; a version that is no number counts as lower, missing
	 *         parts as 0
	 * @throws NumberFormatException
	 */
	private String findHighestVersion(String highest, String version)
			throws NumberFormatException {
		version = version.trim();
		if (!version.matches("\\d{1,9}(\\.\\d{1,9})*"))
			return highest;
		String[] versionSplit = (version + ".0.0").split("\\.");
		String[] highestSplit = (highest + ".0.0").split("\\.");
		if (Integer.parseInt(versionSplit[0]) > Integer.parseInt(highestSplit[0]))
			highest = version;
		else if (Integer.parseInt(versionSplit[0]) == Integer
				.parseInt(highestSplit[0])
				&& Integer.parseInt(versionSplit[1]) > Integer
						.parseInt(highestSplit[1]))
			highest = version;
		else if (Integer.parseInt(versionSplit[0]) == Integer
				.parseInt(highestSplit[0])
				&& Integer.parseInt(versionSplit[1]) == Integer
						.parseInt(highestSplit[1])
				&& Integer.parseInt(versionSplit[2]) > Integer
						.parseInt(highestSplit[2]))
			highest = version;
		
		return highest;
	}

	@Override
	protected String getConfigFileName() {
		return "wms.properties";
	}
}
