/*
 * Serves map images by forwarding each request to a remote WMS backend, then resampling the result
 * to the caller's size and bounds. buildImage first maps the requested srs and rect onto an
 * effective crs and rect with EffectiveRequestParams, which rescales between mercator variants. An
 * ImageTransformer then derives the backend bbox and size, bounded by maxImageSize and
 * maxEnlargement, and those values fill the placeholders of the url template. runHttpRequest
 * fetches the filled url over HTTP, using credentials and a proxy if configured, and returns the
 * body bytes. backendCrs must be resolved, by setBackendSrs or validateConfiguration, before
 * buildImage runs, because both the inner class and the URL filling read it.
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
import com.garteren.wms.layer.http.HttpsEnabler;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

/**
 * renderer that services a wms request by forwarding the request to a remote wms
 * server (aka backend). The backend request is built from <code>url</code>. The string supports a variety
 * of parameter placeholders that are filled whenever a request for an image map is received:
 * ${width}, ${height}, ${centerX}, ${centerY}, ${left}, ${top}, ${right}, ${bottom}, ${bbox},
 * ${format}, ${imageId}, ${srs}, ${crs} and ${transparent}. The result is then resampled back to the
 * parameters of the original request.
 * <p>
 * A typical backendUrl is:
 * <p>
 * http://wms.example/map
 * ?width=${width}&height=${height}
 * &center=${centerX},${centerY}
 * &format=${format}
 * &transparent=${transparent}
 * <p>
 * It is possible to specify an upper limit to the size of backend images by setting <code>maxImageSize</code>,
 * where the width and height are separated by an 'x' like <code>1024x768</code>. Defaults to no
 * maximum.
 * <p>
 * Upscaling of backend images can be limited by setting <code>maxEnlargement</code>. Defaults to 2
 * <p>
 * Configuration example:
 * <pre>
 * plugins {
 *      RemoteWMSRenderer {
 *          url = "http://wms.example/map"
 *                  + "?width=${width}&height=${height}"
 *                  + "&center=${centerX},${centerY}"
 *                  + "&format=${format}"
 *                  + "&transparent=${transparent}"
 *          proxy="127.0.0.1:8888"
 *          layers { "aerial" {} }
 *      }
 * }
 * </pre>
 */
public class RemoteWMSRenderer
    extends AbstractMapLayer
    implements MapLayer
{

    /**
     * Chosen through setAllowTransparency; the index is what getAllowTransparency reports and what
     * numeric configuration values select.
     */
    private enum TransparencyMode {
        noTransparency(0),
        mostFrequentColor(1),
        passThrough(2),
        placeHolder(3);

        private int index;

        TransparencyMode(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Maps null to "false", and "true"/"false" (trimmed, any case) to indices 1 and 0; other
         * values are parsed as an int and clamped to the largest index, so "7" gives placeHolder
         * and "-2" gives noTransparency, while an unparseable value such as "yes" gives
         * mostFrequentColor.
         */
        static TransparencyMode parse(String value) throws ConfigurationException {
            int v;
            int vmax = 0;

            // normalize
            value = (value != null ? value : "false").trim().toLowerCase();

            if(value.equals("true")) {
                v = mostFrequentColor.index;
            }
            else if(value.equals("false")) {
                v = noTransparency.index;
            }
            else {
                try {
                    // largest acceptable index
                    for(TransparencyMode m : TransparencyMode.values()) {
                        vmax = Math.max(m.index, vmax);
                    }

                    // Clamping keeps v inside 0..vmax, and the indices run 0 to 3 without gaps, so
                    // the lookup loop below always finds a mode.
                    v = Math.min(Math.max(0, Integer.parseInt(value)), vmax);
                }
                catch(Exception e) {
                    // unparseable
                    v = mostFrequentColor.index;
                }
            }

            for(TransparencyMode m : TransparencyMode.values()) {
                if(m.index == v) return m;
            }

            // should never get here
            throw new ConfigurationException("failed to parse tranparency mode \"" + value + "\"");
        }
    }

    



    
    private static final Logger logger = Logger.getLogger(RemoteWMSRenderer.class);

    /**
     * A non-static inner class because it reads the enclosing renderer's backendCrs, which must
     * already be set when it is constructed.
     */
    private class EffectiveRequestParams {
        KnownCrs effectiveCrs;
        RectD effectiveRect;

        /**
         * If the srs is unknown to KnownCrs.lookup and yields null, neither mercator test matches
         * and the rect passes through unscaled with a null crs.
         */
        EffectiveRequestParams(String srs, RectD rect) {
            KnownCrs crs = KnownCrs.lookup(srs);

            /*
             * if requested and backend crs are different mercator variants, request the
             * backend's variant with a scaled rect; otherwise use the rect directly
             */
            if (isPTVMercator(crs) && isWebMercator(backendCrs)) {
                // convert from PTV to web mercator bbox, which is larger
                set(KnownCrs.POPULAR_MERCATOR, rect, 1.0011202323026211);
            }
            else if(isWebMercator(crs) && isPTVMercator(backendCrs)) {
                // convert web mercator to PTV - just the other way around
                set(KnownCrs.PTV_MERCATOR, rect, TileLayer.GOOGLE_TO_PTV);
            }
            else {
                // normal: use requested bbox as is
                set(crs, rect, 1);
            }
        }

        private boolean isWebMercator(KnownCrs crs) {
            return crs == KnownCrs.GOOGLE_MERCATOR
                || crs == KnownCrs.POPULAR_MERCATOR;
        }

        private boolean isPTVMercator(KnownCrs crs) {
            return crs == KnownCrs.PTV_MERCATOR;
        }

        /**
         * Scales all four coordinates about the origin, so with f = 2 a rect from left -1000 to
         * right 1000 becomes -2000 to 2000.
         */
        private void set(KnownCrs requestCrs, RectD requestRect, double f) {
            effectiveCrs = requestCrs;

            // A factor within 0.0001 of 1 counts as identity and reuses the caller's RectD instead
            // of building a new one.
            if(Math.abs(f - 1) <= 0.0001) {
                effectiveRect = requestRect;
            }
            else {
                effectiveRect = new RectD(requestRect.left * f, requestRect.top * f,
                    requestRect.right * f, requestRect.bottom * f, true);
            }
        }

        KnownCrs getCrs() {
            return effectiveCrs;
        }

        RectD getRect() {
            return effectiveRect;
        }
    }

    /**
     * Null means no upper limit on the backend image size; it is passed unchanged to
     * ImageTransformer.
     */
    private static final Size DEFAULT_MAX_IMAGE_SIZE = null;
    private static final double DEFAULT_MAX_ENLARGEMENT = 2;
    
    private String url = null;
    private String username = null;
    private String password = null;
    private String proxyHost = null;
    /**
     * Used when setProxy receives a host without a ":port" suffix.
     */
    private int proxyPort = 8080;
    private String backendSrs = null;
    /**
     * Resolved from backendSrs; EffectiveRequestParams compares against it, and buildImage reads
     * its EPSG code for ${srs} and ${crs}.
     */
    private KnownCrs backendCrs;
    /**
     * When non-null, each raw backend response is also written to a file named prefix + request id
     * + "wms-orig." + format.
     */
    private String dumpImagePrefix = null;

    private Size maxImageSize = DEFAULT_MAX_IMAGE_SIZE;
    private double maxEnlargement = DEFAULT_MAX_ENLARGEMENT;
    
    /**
     * Same mode that parse gives for "true".
     */
    private TransparencyMode transparencyMode = TransparencyMode.mostFrequentColor;

    
    
    /**
     * Result is the backend image resampled by the same ImageTransformer that sized the backend
     * request, so request geometry and resampling stay consistent.
     */
    @Override
    public WMSImage buildImage(RequestData req,
                                 Map<String,String> params,
                                 Size size,
                                 RectD rect,
                                 ImageFormat format,
                                 boolean transparent,
                                 int bgColor,
                                 String srs) throws LayerException
    {
        // The effective crs and rect, not the caller's, feed the transformer, so mercator
        // rescaling applies to both the backend bbox and the later resampling.
        EffectiveRequestParams erp = new EffectiveRequestParams(srs, rect);
        ImageTransformer imgTransf = new ImageTransformer(erp.getCrs(), backendCrs,
            erp.getRect(), size, maxImageSize, maxEnlargement);

        logger.debug(getClass().getName() + ".transparencyMode is set to " + transparencyMode);

        // if we're not even supposed to have transparent images, stay away from it
        if(transparencyMode == TransparencyMode.noTransparency) {
            // Forcing the flag off here affects both the ${transparent} substitution and the color
            // keying after the fetch.
            transparent = false;
        }

        // bounds and size of the image requested from the backend
        RectD rcBackend = imgTransf.getBackendBBox();
        // Backend size may differ from the requested size, within the limits of maxImageSize and
        // maxEnlargement.
        Size szBackend = imgTransf.getBackendSize();
        // The template is copied into a local, so each request fills placeholders without changing
        // the configured url.
        String wmsUrl = getUrl();

        // bbox in order 'min_x,min_y,max_x,max_y'
        String bbox = "" +
            Math.min(rcBackend.left, rcBackend.right) + "," +
            Math.min(rcBackend.top, rcBackend.bottom) + "," +
            Math.max(rcBackend.left, rcBackend.right) + "," +
            Math.max(rcBackend.top, rcBackend.bottom);

        // Placeholders absent from the template leave it unchanged; the bbox built above sorts
        // each axis, so left 10, right 5, top 20, bottom 30 yields "5.0,20.0,10.0,30.0".
        wmsUrl = wmsUrl.replaceAll("\\$\\{width\\}", "" + szBackend.cx);
        wmsUrl = wmsUrl.replaceAll("\\$\\{height\\}", "" + szBackend.cy);
        wmsUrl = wmsUrl.replaceAll("\\$\\{centerX\\}", "" + rcBackend.getCenter().x);
        wmsUrl = wmsUrl.replaceAll("\\$\\{centerY\\}", "" + rcBackend.getCenter().y);
        wmsUrl = wmsUrl.replaceAll("\\$\\{left\\}", "" + rcBackend.left);
        wmsUrl = wmsUrl.replaceAll("\\$\\{top\\}", "" + rcBackend.top);
        wmsUrl = wmsUrl.replaceAll("\\$\\{right\\}", "" + rcBackend.right);
        wmsUrl = wmsUrl.replaceAll("\\$\\{bottom\\}", "" + rcBackend.bottom);
        wmsUrl = wmsUrl.replaceAll("\\$\\{format\\}", "" + format);
        wmsUrl = wmsUrl.replaceAll("\\$\\{imageId\\}", "" + req.getId());
        // Both ${srs} and ${crs} get the backend's EPSG code, not the srs of the incoming request.
        wmsUrl = wmsUrl.replaceAll("\\$\\{srs\\}", "" + backendCrs.getEpsgCode());
        wmsUrl = wmsUrl.replaceAll("\\$\\{crs\\}", "" + backendCrs.getEpsgCode());
        wmsUrl = wmsUrl.replaceAll("\\$\\{transparent\\}", "" + transparent);
        wmsUrl = wmsUrl.replaceAll("\\$\\{bbox\\}", "" + bbox);

        // In pass-through mode every transparent parameter already in the url is dropped and a
        // single one carrying the effective flag is appended.
        if(transparencyMode == TransparencyMode.passThrough) {
            // get rid of existing occurrences of "transparent" parameter

            wmsUrl += "&"; // so there's a & at the end - easy matching

            Matcher m;

            // A new matcher is built on each pass because the string shrinks after every removal.
            while((m = transparencyParameter.matcher(wmsUrl)).find()) {
                logger.debug(getClass().getName() + "removing existing \"transparent\" parameter from [" + m.start() + ", " + m.end() + "]");
                
                // Keeps the leading ? or & and drops the trailing &, so
                // "?a=1&transparent=true&b=2&" becomes "?a=1&b=2&".
                wmsUrl = wmsUrl.substring(0, m.start() + 1) + wmsUrl.substring(m.end());
            }
            
            logger.debug("appending \"&transparent="+transparent+"\" to url");
            // The & appended before the loop survives at the end, so the new parameter follows it
            // directly.
            wmsUrl += "TRANSPARENT=" + transparent;
        }
	    
            try {
                // Throws LayerException itself on HTTP failures; the IOException caught below
                // comes from the steps after it.
                byte[] backendImage = runHttpRequest(wmsUrl);

                if (dumpImagePrefix != null) {
                    FileOutputStream fos = new FileOutputStream(dumpImagePrefix
                        + req.getId() + "wms-orig." + format);
                    try {
                        fos.write(backendImage);
                    } finally {
                        fos.close();
                    }
                    }

                // The image is labelled with the size the transformer requested from the backend.
                WMSImage image = new WMSImage(backendImage, imgTransf.getBackendSize());
                Integer transparentColor = null;

                // transparentColor stays null unless color keying applies, which tells the
                // transformer not to key out any color.
                if(transparent && transparencyMode == TransparencyMode.mostFrequentColor) {
                    // only compute this if we actually expect it being used
                    transparentColor = WMSImageUtil.findMostFrequentColor(image);
                    logger.debug("setting transparentColor to most frequest color " + transparentColor);
                }

                // Maps the backend image back onto the caller's size and rect, applying bgColor.
                return imgTransf.transformBackendImage(image, transparentColor, bgColor, true);
            }
            catch (IOException ioe) {
                throw new LayerException("error decoding image response from xmap", ioe);
            }
    }

    public final String getUrl()
    {
        return url;
    }

    public final void setUrl(String url)
    {
        this.url = url;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    /**
     * A non-numeric port throws NumberFormatException to the caller.
     */
    public void setProxyPort(String proxyPort) {
        this.proxyPort = Integer.parseInt(proxyPort);
    }

    public void setProxy(String proxy)
    {
        int idx = proxy.indexOf(":");
        if(idx<0) {
            setProxyHost(proxy);
        }
        else {
            setProxyHost(proxy.substring(0, idx));
            setProxyPort(proxy.substring(idx+1));
        }
    }

    public final String getBackendSrs() {
        return backendSrs;
    }

    /**
     * Resolves backendCrs at once so it always follows the configured srs.
     */
    public final void setBackendSrs(String backendSrs) {
        this.backendSrs = backendSrs;
        
        backendCrs = KnownCrs.lookup(backendSrs);
    }

    /**
     * Alias so configuration can use either the crs or the srs key.
     */
    public final void setBackendCrs(String backendCrs) {
        setBackendSrs(backendCrs);
    }

    public String getDumpImagePrefix() {
        return dumpImagePrefix;
    }

    public void setDumpImagePrefix(String dumpImagePrefix) {
        this.dumpImagePrefix = dumpImagePrefix;
    }
    
    /**
     * Checks url first, then backend srs, then that the srs is known to KnownCrs.
     */
    @Override
    public void validateConfiguration()
            throws ConfigurationException {
        super.validateConfiguration();

        if(getUrl() == null) {
            throw new ConfigurationException("WMS Rendering Layer must at have a url set");
        }

        if(getBackendSrs() == null) {
            throw new ConfigurationException("WMS Rendering Layer must at have a backend srs set");
        }

        // Re-resolved here so an unsupported srs fails at configuration time instead of during
        // rendering.
        backendCrs = KnownCrs.lookup(getBackendSrs());
        if(backendCrs == null) {
            throw new ConfigurationException("WMS Rendering Layer: unsupported backend srs: "
                    + backendSrs);
        }
    }
    
    /**
     * Returns null for a null url or a response without an entity; each call builds and shuts down
     * its own client.
     */
    private byte[] runHttpRequest(String wmsUrl) throws LayerException {
        byte[] res = null;

        if (wmsUrl == null) {
            return res;
        }

        try {

            if (logger.isDebugEnabled()) {
                logger.debug("WMS request url: " + wmsUrl);
            }

            URL parsedUrl = new URL(wmsUrl);
            // URL.getPort gives -1 when the url has no explicit port, in which case HttpHost falls
            // back to the scheme's default port.
            HttpHost target = new HttpHost(parsedUrl.getHost(), parsedUrl.getPort(), parsedUrl.getProtocol());
            DefaultHttpClient httpclient = HttpsEnabler.getDefaultHttpClient(50);

            // Credentials are scoped to the backend's host and port only, so they are not offered
            // to the proxy.
            if(username!=null) {
                httpclient.getCredentialsProvider().setCredentials(
                        new AuthScope(parsedUrl.getHost(), parsedUrl.getPort()),
                        new UsernamePasswordCredentials(username, password));
            }

            if(proxyHost!=null) {
                // The proxy is always addressed with the plain http scheme.
                HttpHost proxy = new HttpHost(proxyHost, proxyPort, "http");
                httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            }

            HttpGet httpRequest = new HttpGet(wmsUrl);

            logger.debug("executing request to " + target);

            try {
                HttpResponse httpResponse = httpclient.execute(target, httpRequest);
                HttpEntity entity = httpResponse.getEntity();

                logger.debug("http status: " + httpResponse.getStatusLine());

                // Any status other than exactly 200, including other 2xx codes, fails the request.
                if (httpResponse.getStatusLine().getStatusCode() != 200) {
                    throw new LayerException("WMS Server returned error code " + httpResponse.getStatusLine());
                }

                if (entity != null) {
                    InputStream imageIn = entity.getContent();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    int b;
                    // Reads the whole body into memory one byte at a time.
                    while ((b = imageIn.read()) > -1) {
                        bos.write(b);
                    }
                    imageIn.close();
                    entity.consumeContent();

                    res = bos.toByteArray();
                    logger.debug("received " + res.length + " bytes from wms server");
                }

                // shutdown also closes any opened connection
                httpclient.getConnectionManager().shutdown();
            } catch (ConnectException ce) {
                throw new LayerException(ce);
            } catch (IOException ioe) {
                throw new LayerException(ioe);
            } finally {
                // Exceptions during shutdown are ignored so they cannot replace the exception that
                // ended the request.
                try {
                    httpclient.getConnectionManager().shutdown();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            // Wraps anything else, such as a malformed url rejected by new URL, as a
            // LayerException.
            throw new LayerException(e);
        }

        return res;
    }

    /**
     * "1024x768" or "1024 X 768" gives 1024 by 768; input without an x makes substring(0, -1)
     * throw, so it and any non-numeric or null input fall back to no limit.
     */
    public void setMaxImageSize(String maxImageSize) {
        try{
            int ix = maxImageSize.toLowerCase().indexOf('x');

            this.maxImageSize = new Size(
                    Integer.parseInt(maxImageSize.substring(0, ix).trim()),
                    Integer.parseInt(maxImageSize.substring(ix+1).trim()));
        }
        catch(Exception e) {
            this.maxImageSize = DEFAULT_MAX_IMAGE_SIZE;
        }
    }

    /**
     * Unparseable or null input falls back to 2.
     */
    public void setMaxEnlargement(String maxEnlargement) {
        try{
            this.maxEnlargement = Double.parseDouble(maxEnlargement);
        }
        catch(Exception e) {
            this.maxEnlargement = DEFAULT_MAX_ENLARGEMENT;
        }
    }

    /**
     * Reports the numeric index, so a mode configured as "true" reads back as "1".
     */
    public String getAllowTransparency() {
        return "" + transparencyMode.getIndex();
    }

    /**
     * Throws ConfigurationException only when no mode has the parsed index.
     */
    public void setAllowTransparency(String allowTransparency) throws ConfigurationException {
        this.transparencyMode = TransparencyMode.parse(allowTransparency);
    }

    // matches a "transparent" parameter up to and including the following "&"
    static Pattern transparencyParameter = Pattern.compile("[?&]transparent=[^&]*&", Pattern.CASE_INSENSITIVE);
}
