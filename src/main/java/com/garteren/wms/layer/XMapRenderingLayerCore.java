/*
 * Renders one layer image by filling a request template with the backend size, bounding box,
 * format and CRS, sending it through a shared HTTP client and pulling the base64 raw image and the
 * returned corner coordinates out of the text response. A request goes from buildImage through
 * optional bleeding enlargement and the mercator rescaling to PTV mercator, then into an
 * ImageTransformer that sizes the backend image; buildImageCore then fetches, decodes, optionally
 * keys out a transparent color and transforms the result to the requested size. Configuration
 * arrives as strings through setters, several of which fall back to defaults on bad input, and
 * validateConfiguration requires a url and a template. The HTTP client is built once, from the
 * settings present at the first backend request.
 */
package com.garteren.wms.layer;

import com.garteren.wms.ConfigurationException;
import com.garteren.wms.KnownCrs;
import com.garteren.wms.RequestData;
import com.garteren.wms.image.ImageFormat;
import com.garteren.wms.image.ImageTransformer;
import com.garteren.wms.image.RectD;
import com.garteren.wms.image.Size;
import com.garteren.wms.image.WMSImage;
import com.garteren.wms.image.WMSImageUtil;
import com.garteren.wms.layer.http.CommonsBasedHttpClient;
import com.garteren.wms.layer.http.HttpClient;
import com.garteren.wms.layer.http.HttpComponentsBasedClient;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.log4j.Logger;

public class XMapRenderingLayerCore extends AbstractMapLayer {

    private static final Logger logger = Logger.getLogger(XMapRenderingLayerCore.class);

    /**
     * Timeouts in milliseconds, handed unchanged to whichever HTTP client constructor
     * getHttpClient uses.
     */
    private static final int DEFAULT_CONNECTION_MANAGER_TIMEOUT = 8000; // in ms
    private static final int DEFAULT_CONNECTION_TIMEOUT = 8000; // in ms
    private static final int DEFAULT_SOCKET_TIMEOUT = 4000; // in ms
    private static final int DEFAULT_MAX_CONNECTIONS = 10;
    /**
     * Upper bound on the backend image, passed to ImageTransformer; setMaxImageSize replaces it
     * from a "WxH" string.
     */
    private static final Size DEFAULT_MAX_IMAGE_SIZE = new Size(3840, 2400);
    private static final double DEFAULT_MAX_ENLARGEMENT = 2.0;

    /**
     * Response header copied from the backend reply onto the client response when that response
     * exists.
     */
    private static final String XSERVER_REQUEST_ID = "xserver-request-id";

    private String url = null;
    private String template = null;
    private String username = null;
    private String password = null;
    private boolean allowTransparency = true;
    private boolean forceTransparency = false;
    private String proxyHost = null;
    private int proxyPort = -1;
    private boolean debugFrame = false;
    /**
     * Inserted verbatim at ${additionalLayers}; the empty default simply removes the placeholder.
     */
    private String additionalLayers = "";
    /**
     * When non-null, each decoded backend image is written to prefix + request id + "." + format.
     */
    private String dumpImagePrefix = null;
    private boolean sharpenTransformedImages = false;
    private Size maxImageSize = DEFAULT_MAX_IMAGE_SIZE;
    private double maxEnlargement = DEFAULT_MAX_ENLARGEMENT;
    /**
     * Null or a size below one pixel in both directions disables bleeding.
     */
    private Size bleeding = null;

    /**
     * Shared by all requests of this layer, so once enabled a color detected on one image is
     * reused for every later image.
     */
    private TransparentColorCache transparentColorCache = new TransparentColorCache();

    /**
     * Volatile so the double-checked creation in getHttpClient publishes the fully built client to
     * other threads.
     */
    private volatile HttpClient httpClient = null;
    private int maxHttpConnections = DEFAULT_MAX_CONNECTIONS;

    private boolean useCommonsHttpClient = false;
    private int connectionManagerTimeout = DEFAULT_CONNECTION_MANAGER_TIMEOUT;
    private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    private int socketTimeout = DEFAULT_SOCKET_TIMEOUT;

    /**
     * Holds at most one detected color; cacheColor(null) also marks it valid, so hasCachedColor
     * becomes true and getColor returns null, meaning a "no key color" result is remembered as
     * well and detection is not repeated.
     */
    private static class TransparentColorCache {
        private Integer color = null;
        private boolean valid = false;
        private boolean enabled = false;

        public boolean hasCachedColor() {
            return enabled && valid;
        }

        public void setEnabled(boolean enable) {
            enabled = enable;
            if (!enable) {
                // Dropping validity means that enabling again starts a fresh detection instead of
                // reusing the old color.
                valid = false;
            }
        }

        public boolean isEnabled() {
            return enabled;
        }

        public Integer getColor() {
            return hasCachedColor() ? color : null;
        }

        public void cacheColor(Integer color) {
            // Only the first value after enabling is stored; later calls are ignored until the
            // cache is disabled.
            if (isEnabled() && !hasCachedColor()) {
                logger.debug("caching transparent color");
                this.color = color;
                valid = true;
            }
        }
    }


    @Override
    public WMSImage
            buildImage(RequestData req, Map<String, String> params, Size size, RectD rect, ImageFormat format, boolean transparent, int bgColor, String srs)
                    throws LayerException {
        // In force mode every request is treated as transparent, even when the client asked for an
        // opaque image.
        transparent |= forceTransparency;
        return buildImage_handleBleeding(req, params, size, rect, bleeding, format, transparent, bgColor, srs);
    }

    private WMSImage
            buildImage_handleBleeding(RequestData req, Map<String, String> params, Size size, RectD rect, Size bleeding, ImageFormat format, boolean transparent,
                    int bgColor, String srs) throws LayerException {

        if ((bleeding != null) && ((bleeding.cx >= 1) || (bleeding.cy >= 1))) {

            logger.debug("applying bleeding - cx=" + bleeding.cx + ", cy=" + bleeding.cy);
            // Example: 256x256 with bleeding 16 becomes 288x288.
            Size newSize = new Size(size.cx + 2 * bleeding.cx, size.cy + 2 * bleeding.cy);
            // The box grows by the same fraction as the pixel size (256 to 288 adds width *
            // 0.125), so map units per pixel stay unchanged.
            RectD newRect = rect.resize(rect.getWidth() * ((double) newSize.cx / size.cx - 1.0), rect.getHeight() * ((double) newSize.cy / size.cy - 1.0), true);
            WMSImage tmpImage = buildImage_handleMercator(req, params, newSize, newRect, format, transparent, bgColor, srs);

            WMSImage resultImage = new WMSImage(size, null);
            // Drawing at (-16, -16) into an image of the original size crops the margin off again
            // and keeps only the centre.
            resultImage.draw(tmpImage, -bleeding.cx, -bleeding.cy, true);
            return resultImage;
        } else {
            return buildImage_handleMercator(req, params, size, rect, format, transparent, bgColor, srs);
        }
    }


    private WMSImage buildImage_handleMercator(RequestData req, Map<String, String> params, Size size, RectD rect, ImageFormat format, boolean transparent,
            int bgColor, String srs) throws LayerException {

        KnownCrs crs = KnownCrs.lookup(srs);
        // Both web mercator variants are scaled into PTV mercator units, so the backend is always
        // asked in PTV mercator and the ${srs} placeholder later receives that code.
        if ((crs == KnownCrs.GOOGLE_MERCATOR) || (crs == KnownCrs.POPULAR_MERCATOR)) {
            rect =
                    new RectD(rect.left * TileLayer.GOOGLE_TO_PTV, rect.top * TileLayer.GOOGLE_TO_PTV, rect.right * TileLayer.GOOGLE_TO_PTV,
                            rect.bottom * TileLayer.GOOGLE_TO_PTV, true);
            crs = KnownCrs.PTV_MERCATOR;
        }

        ImageTransformer imgTransf = null;
        try {
            // Derives the backend size and box for PTV mercator, bounded by maxImageSize and
            // maxEnlargement.
            imgTransf = new ImageTransformer(crs, KnownCrs.PTV_MERCATOR, rect, size, maxImageSize, maxEnlargement);
        } catch (RuntimeException e) {

            // Any RuntimeException from the transformer yields a blank image without a backend
            // call: transparent, or filled with bgColor.
            WMSImage image = new WMSImage(size, transparent ? null : Integer.valueOf(bgColor));

            // optionally draw debug frame:
            if (debugFrame) {
                drawDebugFrame(image, rect);
            }

            return image;
        }

        return buildImageCore(req, imgTransf, params, size, format, transparent, bgColor, crs);
    }

    private WMSImage buildImageCore(RequestData req, ImageTransformer imgTransf, Map<String, String> params, Size size, ImageFormat format,
            boolean transparent, Integer bgColor, KnownCrs crs) throws LayerException {
        // The template carries ${name} placeholders that are replaced below; every occurrence of
        // each is substituted.
        String request = getTemplate();

        // backend images smaller than 32 pixels in either direction are not requested
        if ((imgTransf.getBackendSize().cx < 32)
                || (imgTransf.getBackendSize().cy < 32)) {
            // Example: a backend size of 31x400 returns a blank image of the requested size and no
            // request is sent.
            return new WMSImage(size, transparent ? null : bgColor);
        }

        Size szBackend = imgTransf.getBackendSize();
        RectD rcBackend = imgTransf.getBackendBBox();
        request = request.replaceAll("\\$\\{" + "width" + "\\}", "" + szBackend.cx);
        request = request.replaceAll("\\$\\{" + "height" + "\\}", "" + szBackend.cy);
        request = request.replaceAll("\\$\\{" + "centerX" + "\\}", "" + rcBackend.getCenter().x);
        request = request.replaceAll("\\$\\{" + "centerY" + "\\}", "" + rcBackend.getCenter().y);
        request = request.replaceAll("\\$\\{" + "left" + "\\}", "" + rcBackend.left);
        request = request.replaceAll("\\$\\{" + "top" + "\\}", "" + rcBackend.top);
        request = request.replaceAll("\\$\\{" + "right" + "\\}", "" + rcBackend.right);
        request = request.replaceAll("\\$\\{" + "bottom" + "\\}", "" + rcBackend.bottom);
        request = request.replaceAll("\\$\\{" + "format" + "\\}", "" + format.toString(true));
        request = request.replaceAll("\\$\\{" + "imageId" + "\\}", "" + req.getId());

        // at this point, crs is the effective srs (and not the requested srs)
        request = request.replaceAll("\\$\\{" + "srs" + "\\}", "" + crs.getEpsgCode());

        // Literal replace rather than replaceAll, so '$' or '\' inside additionalLayers is
        // inserted as-is instead of being read as group references.
        request = request.replace("${additionalLayers}", "" + additionalLayers);

        if (logger.isDebugEnabled()) {
            logger.debug("req #" + req.getId() + " xMap request: " + request);
        }

        // Headers are collected only when a client response exists to copy into; the TreeMap uses
        // case-sensitive ordering, so the lookup below matches only a key stored in this exact
        // lowercase form.
        Map<String, Header> responseHeaders = (req.getResponse() == null) ? null : new TreeMap<String, Header>();
        String response = runHttpRequest(request, req.getBackendAuthorizationHeader(), responseHeaders);
        if (responseHeaders != null && responseHeaders.containsKey(XSERVER_REQUEST_ID)) {
            // guard concurrent access to the shared response
            synchronized (req) {
                req.getResponse().addHeader(XSERVER_REQUEST_ID, responseHeaders.get(XSERVER_REQUEST_ID).getValue());
            }
        }
        if (logger.isDebugEnabled()) {
            // The base64 payload is replaced by a marker so the debug log stays short.
            logger.debug("req #" + req.getId() + " xMap response: "
                    + response.replaceAll(" rawImage=\\\".*?\\\"", " rawImage=\"<image data>\""));
        }

        // The offset 10 skips rawImage=" (nine characters plus the quote); when the attribute is
        // absent indexOf gives -1, so imageStart is 9 and fails the check below.
        int imageStart = response.indexOf("rawImage=") + 10;
        if (imageStart < 10) {
            throw new LayerException("no image in xmap response");
        }
        // The base64 text ends at the next double quote.
        int imageEnd = response.indexOf('\"', imageStart);
        String b64image = response.substring(imageStart, imageEnd);

        // adapt request rect according to the response rect:
        int ltStart = response.indexOf("leftTop");
        String ltStr = response.substring(ltStart + 8, response.indexOf("leftTop", ltStart + 8));
        // Removes everything up to the quote that opens the value after the last "x=", then
        // everything from the closing quote; for ' x="100.5" y="200.25"/></' this leaves "100.5".
        double ltx = Double.parseDouble(ltStr.replaceAll("^.*x=[^\"]*\"", "").replaceAll("\".*$", ""));
        double lty = Double.parseDouble(ltStr.replaceAll("^.*y=[^\"]*\"", "").replaceAll("\".*$", ""));

        int rbStart = response.indexOf("rightBottom");
        // The offset 12 skips "rightBottom" (11 characters) and one more.
        String rbStr = response.substring(rbStart + 12, response.indexOf("rightBottom", rbStart + 12));
        double rbx = Double.parseDouble(rbStr.replaceAll("^.*x=[^\"]*\"", "").replaceAll("\".*$", ""));
        double rby = Double.parseDouble(rbStr.replaceAll("^.*y=[^\"]*\"", "").replaceAll("\".*$", ""));

        // The box the backend actually rendered can differ from the one requested, so the
        // transformer aligns to the returned corners.
        imgTransf.adaptBackendBboxToBackendResponse(new RectD(ltx, lty, rbx, rby, true));

        try {
            // The MIME decoder accepts line breaks inside the base64 text.
            byte[] xmapImage = Base64.getMimeDecoder().decode(b64image);
            WMSImage image = new WMSImage(xmapImage, imgTransf.getBackendSize());

            // With transparency disallowed no color is keyed out even if the client asked; force
            // mode always leaves allowTransparency true.
            if (!allowTransparency) {
                transparent = false;
            }

            if (dumpImagePrefix != null) {
                FileOutputStream fos = new FileOutputStream(dumpImagePrefix + req.getId() + "." + format);
                try {
                    fos.write(xmapImage);
                } finally {
                    fos.close();
                }
            }

            // The most frequent color, possibly taken from the cache, becomes the key color; null
            // means nothing to key.
            Integer transparentColor = transparent ? getTransparentColor(image) : null;
            if ((transparentColor != null) && !imgTransf.willPerformRasterTransform()) {
                // Without a raster transform the color is keyed directly in the backend image; on
                // success nothing is left for the transformer to key or fill, so both values are
                // cleared.
                if (image.makeTransparent(transparentColor, false)) {
                    transparentColor = null;
                    bgColor = null;
                }
            }

            // Maps the backend image to the requested size, keying transparentColor and filling
            // bgColor when they are still set.
            image = imgTransf.transformBackendImage(image, transparentColor, bgColor, sharpenTransformedImages);

            // optionally draw debug frame:
            if (debugFrame) {
                drawDebugFrame(image, imgTransf.getRequestedBBox());
            }

            return image;
        } catch (IOException ioe) {
            throw new LayerException("error decoding image response from xmap", ioe);
        }
    }

    /**
     * Only images narrower than 768 pixels get the frame: a one-pixel red border and the requested
     * box as text, drawn white at nine offsets around (4, 20) for a halo and then black on top.
     */
    private void drawDebugFrame(WMSImage image, RectD requestedBBox) {
        if (image.getSize().cx < 768) {
            BufferedImage transformedImage = image.getBufferedImage();
            for (int x = 0; x < transformedImage.getWidth(); x++) {
                transformedImage.setRGB(x, 0, 0xFFFF0000);
                transformedImage.setRGB(x, transformedImage.getHeight() - 1, 0xFFFF0000);
            }
            for (int y = 1; y < transformedImage.getHeight() - 1; y++) {
                transformedImage.setRGB(0, y, 0xFFFF0000);
                transformedImage.setRGB(transformedImage.getWidth() - 1, y, 0xFFFF0000);
            }
            DecimalFormat f = new DecimalFormat("0.00");
            String str =
                    f.format(requestedBBox.left) + "/" + f.format(requestedBBox.top) + "/" + f.format(requestedBBox.right) + "/"
                            + f.format(requestedBBox.bottom);
            Graphics g = transformedImage.getGraphics();
            g.setColor(new Color(0xFFFFFFFF));
            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    g.drawString(str, 4 + x, 20 + y);
                }
            }
            g.setColor(new Color(0xFF000000));
            g.drawString(str, 4, 20);
        }
    }

    /**
     * The color is searched only when the cache holds none; with caching disabled every image is
     * scanned.
     */
    private Integer getTransparentColor(WMSImage image) throws IOException {
        if (transparentColorCache.hasCachedColor()) {
            return transparentColorCache.getColor();
        } else {
            Integer transparentColor = WMSImageUtil.findMostFrequentColor(image, true);
            logger.debug("most frequent color is "
                    + ((transparentColor == null) ? "<null - image has transparency>" : transparentColor.toString()));
            // Opaque white is never used as the key color and is turned into null, which is then
            // cached like any other result.
            if ((transparentColor != null) && (transparentColor == 0xFFFFFFFF)) {
                transparentColor = null;
            }
            transparentColorCache.cacheColor(transparentColor);
            return transparentColor;
        }
    }

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getTemplate() {
        return template;
    }

    public final void setTemplate(String template) {
        this.template = template;
    }

    public final String getUsername() {
        return username;
    }

    public final void setUsername(String username) {
        this.username = username;
    }

    public final String getPassword() {
        return password;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    /**
     * Always reports "false"; the matching setter ignores its argument.
     */
    public String getFilterBorderLabels() {
        return "false";
    }

    public void setFilterBorderLabels(String filterBorderLabels) {
    }

    public String getAllowTransparency() {
        // Three states: "force", "true" or "false".
        return allowTransparency ? (forceTransparency ? "force" : "true") : "false";
    }

    public void setAllowTransparency(String allowTransparency) {
        // Example: " Force " becomes "force", setting both flags; null or any other word clears
        // both.
        allowTransparency = (allowTransparency == null) ? "" : allowTransparency.trim().toLowerCase();
        forceTransparency = "force".equals(allowTransparency);
        this.allowTransparency = forceTransparency ? true : "true".equals(allowTransparency);
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyPort() {
        // Reports -1 when no proxy port was set.
        return "" + proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        // A non-numeric value throws NumberFormatException from parseInt.
        this.proxyPort = Integer.parseInt(proxyPort);
    }

    public void setCacheTransparentColor(String cache) {
        // Only "true", ignoring case and surrounding spaces, enables caching; the argument must
        // not be null.
        transparentColorCache.setEnabled("true".equals(cache.toLowerCase().trim()));
    }

    public void setSharpenTransformedImages(String sharpen) {
        sharpenTransformedImages = "true".equals(sharpen.toLowerCase().trim());
    }

    public boolean getCacheTransparentColor() {
        return transparentColorCache.isEnabled();
    }

    @Override
    public void validateConfiguration() throws ConfigurationException {
        super.validateConfiguration();

        if (getUrl() == null) {
            throw new ConfigurationException("XMap Rendering Layer must at have a url set");
        }
        if (getTemplate() == null) {
            throw new ConfigurationException("XMap Rendering Layer must at have a request template");
        }
    }

    /**
     * Double-checked locking on HttpClient.class, so creation is serialized across all layer
     * instances; url, proxy, credentials, timeouts and client choice are read only here, and later
     * setter calls do not reach an existing client.
     */
    private HttpClient getHttpClient() throws LayerException {
        if (httpClient == null) {
            synchronized (HttpClient.class) {
                if (httpClient == null) {
                    final Class<?> clazz;
                    if (!useCommonsHttpClient) {
                        clazz = HttpComponentsBasedClient.class;
                        httpClient =
                                new HttpComponentsBasedClient(url,
                                        proxyHost,
                                        proxyPort,
                                        username,
                                        password,
                                        maxHttpConnections,
                                        maxHttpConnections,
                                        connectionTimeout,
                                        connectionManagerTimeout,
                                        socketTimeout);
                    } else {
                        // The commons-based client accepts only http: URLs; otherwise the field
                        // stays null and every request throws this LayerException.
                        if (!url.toLowerCase().startsWith("http://")) {
                            throw new LayerException("selected http client does only support 'http:' protocol "
                                    + "- please use default client instead");
                        }

                        clazz = CommonsBasedHttpClient.class;
                        httpClient =
                                new CommonsBasedHttpClient(url,
                                        proxyHost,
                                        proxyPort,
                                        username,
                                        password,
                                        maxHttpConnections,
                                        maxHttpConnections,
                                        connectionTimeout,
                                        connectionManagerTimeout,
                                        socketTimeout,
                                        0);
                    }
                    System.out.println("using " + clazz.getName() + " for backend requests"
                            + " with maxHttpConnections set to " + maxHttpConnections
                            + " and timeouts set to " + connectionManagerTimeout + "ms, "
                            + connectionTimeout + "ms and " + socketTimeout + "ms.");
                }
            }
        }
        return httpClient;
    }

    private String runHttpRequest(String request, String backendAuthorizationHeader, Map<String, Header> responseHeaders) throws LayerException {
        // Passed through to the client's runHttpRequest as its retry count.
        final int MAX_RETRY_COUNT = 2;
        return getHttpClient().runHttpRequest(request, backendAuthorizationHeader, responseHeaders, MAX_RETRY_COUNT);
    }

    public void setMaxImageSize(String maxImageSize) {
        try {
            // Example: "1024x768" gives 1024 by 768; a missing 'x' makes ix -1 and substring
            // throws, so like any parse failure it reverts to 3840x2400.
            int ix = maxImageSize.toLowerCase().indexOf('x');
            this.maxImageSize = new Size(Integer.parseInt(maxImageSize.substring(0, ix).trim()), Integer.parseInt(maxImageSize.substring(ix + 1).trim()));
        } catch (Exception e) {
            this.maxImageSize = DEFAULT_MAX_IMAGE_SIZE;
        }
    }

    /**
     * Null or non-numeric input reverts to 2.0.
     */
    public void setMaxEnlargement(String maxEnlargement) {
        try {
            this.maxEnlargement = Double.parseDouble(maxEnlargement);
        } catch (Exception e) {
            this.maxEnlargement = DEFAULT_MAX_ENLARGEMENT;
        }
    }

    /**
     * The following values select the commons-httpclient based client:
     * <ul>
     * <li><code>"org.apache.commons"</code></li>
     * <li><code>"org.apache.commons.httpclient"</code></li>
     * <li><code>"org.apache.commons.httpclient.httpclient"</code></li>
     * </ul>
     * <p>
     * Any other value, or none, selects the httpcomponents-client based client.
     */
    public void setHttpClient(String client) {
        final String[] values = {"org.apache.commons", "org.apache.commons.httpclient", "org.apache.commons.httpclient.httpclient"};
        // Resetting first lets a later call with another value switch back to the default client.
        useCommonsHttpClient = false;
        if (client != null) {
            for (String val : values) {
                // Matches only after trimming and lowercasing, so "Org.Apache.Commons " selects
                // the commons client.
                useCommonsHttpClient |= client.trim().toLowerCase().equals(val);
            }
        }
    }

    /**
     * Null and non-numeric input both throw inside parseInt and yield defValue.
     */
    private int parse(String value, int defValue) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return defValue;
        }
    }

    public void setMaxHttpConnections(String maxConnections) {
        maxHttpConnections = parse(maxConnections, DEFAULT_MAX_CONNECTIONS);
    }

    public void setConnectionManagerTimeout(String connectionManagerTimeout) {
        this.connectionManagerTimeout = parse(connectionManagerTimeout, DEFAULT_CONNECTION_MANAGER_TIMEOUT);
    }

    public void setConnectionTimeout(String connectionTimeout) {
        this.connectionTimeout = parse(connectionTimeout, DEFAULT_CONNECTION_TIMEOUT);
    }

    public void setSocketTimeout(String socketTimeout) {
        this.socketTimeout = parse(socketTimeout, DEFAULT_SOCKET_TIMEOUT);
    }

    public void setDumpImagePrefix(String prefix) {
        dumpImagePrefix = prefix;
    }

    /**
     * Specifies, by what number of pixels the retrieved image should be increased in each direction (horizontal, vertical).
     */
    public void setBleeding(String bleeding) {
        // Example: "16" gives 16x16; non-numeric input sets null, and zero or negative values are
        // skipped by the check in buildImage_handleBleeding.
        try {
            int value = Integer.parseInt(bleeding);
            this.bleeding = new Size(value, value);
        } catch (Exception e) {
            this.bleeding = null;
        }
    }

}
