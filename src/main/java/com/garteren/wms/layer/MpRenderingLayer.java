package com.garteren.wms.layer;

import com.garteren.wms.ConfigurationException;
import com.garteren.wms.RequestData;
import com.garteren.wms.image.ImageFormat;
import com.garteren.wms.image.RectD;
import com.garteren.wms.image.Size;
import com.garteren.wms.image.WMSImage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Map Publisher Rendering Layer.
 * 
 * This layer renders maps using XMap.
 * 
 * MapLayer Properties:
 *   URL          Map Publisher XMap Request URL
 *   TEMPLATE     xmap request template
 *   USERNAME     authorization username to be used for xmap request
 *   PASSWORD     authorization password to be used for xmap request
 *   AUTHHEADER   authorization header to be used for xmap request
 */
public final class MpRenderingLayer extends AbstractMapLayer implements
        MapLayer
{
    private String url = null;
    private String template = null;
    private String username = null;
    private String password = null;
    private String authheader = null;

    @Override
    public WMSImage buildImage(RequestData req, Map<String, String> params,
            Size size, RectD rect, ImageFormat format, boolean transparent, 
            int bgColor, String srs) throws LayerException
    {
        // format template
        String request = getTemplate();
        // The bounding box goes into the template as integers scaled by 100000, with the fraction
        // cut off, e.g. 8.412345 becomes 841234.
        int ileft = (int) (rect.left * 100000);
        int itop = (int) (rect.top * 100000);
        int iright = (int) (rect.right * 100000);
        int ibottom = (int) (rect.bottom * 100000);

        // A null format falls back to PNG so that ${format} is always replaced.
        if(format == null)
        {
            format = ImageFormat.PNG;
        }
        
        // replaceAll treats its second argument as a regex replacement, where '$' and '\' have
        // special meaning. Only the srs value below is quoted. Every occurrence of each
        // placeholder is replaced.
        request = request.replaceAll("\\$\\{width\\}", "" + size.cx);
        request = request.replaceAll("\\$\\{height\\}", "" + size.cy);
        request = request.replaceAll("\\$\\{centerX\\}", ""
                + rect.getCenter().x);
        request = request.replaceAll("\\$\\{centerY\\}", ""
                + rect.getCenter().y);
        request = request.replaceAll("\\$\\{left\\}", "" + ileft);
        request = request.replaceAll("\\$\\{top\\}", "" + itop);
        request = request.replaceAll("\\$\\{right\\}", "" + iright);
        request = request.replaceAll("\\$\\{bottom\\}", "" + ibottom);
        request = request
                .replaceAll("\\$\\{format\\}", "" + format.toString(true));
        request = request.replaceAll("\\$\\{imageId\\}", "" + req.getId());
        // ""+srs turns a null srs into the text "null". The value is XML-escaped before it goes
        // into the request body.
        request = request.replaceAll("\\$\\{srs\\}",
                Matcher.quoteReplacement(escapeXml("" + srs)));

        // run request
        String response = runHttpRequest(request, getUrl(), getUsername(),
                getPassword());

        // parse response for image="..."
        int imageStart = response.indexOf("image=") + 7;
        // indexOf gives -1 when "image=" is missing, so imageStart is 6. Any value below 10 is
        // rejected. The +7 skips the opening quote after "image=".
        if (imageStart < 10)
        {
            throw new LayerException("no image in xmap response");
        }
        int imageEnd = response.indexOf('"', imageStart);
        String b64image = response.substring(imageStart, imageEnd);

        try
        {
            byte[] mpImage = Base64.getMimeDecoder()
                    .decode(b64image);
            WMSImage image = new WMSImage(mpImage, size);
            // for transparent requests, turn the background color into transparency
            if(transparent)
            {
                // The most frequent color is taken as the background that becomes transparent.
                image.makeMostFrequentColorTransparent(false); //  no background gradient ... just an uniform background color
            }
            
            return image;
        }
        catch (IllegalArgumentException ioe)
        {
            throw new LayerException(
                    "error decoding image response from xmap", ioe);
        }
    }

    /**
     * @return Map Publisher XMap Request URL
     */
    public final String getUrl()
    {
        return this.url;
    }

    public final void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * @return xmap request template
     */
    public final String getTemplate()
    {
        return template;
    }

    public final void setTemplate(String template)
    {
        this.template = template;
    }

    /**
     * @return authorization username to be used for xmap request
     */
    public final String getUsername()
    {
        return username;
    }

    public final void setUsername(String username)
    {
        this.username = username;
    }

    /**
     * @return authorization password to be used for xmap request
     */
    public final String getPassword()
    {
        return password;
    }

    public final void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * @return authorization header to be used for xmap request
     */
    public final String getAuthheader()
    {
        return authheader;
    }

    public final void setAuthheader(String authheader)
    {
        this.authheader = authheader;
    }

    @Override
    public void validateConfiguration() throws ConfigurationException
    {
        super.validateConfiguration();
        // Only url and template are required. Username, password and authheader may stay null, and
        // then their headers are not sent.
        if (getUrl() == null)
        {
            throw new ConfigurationException(
                    "XMap Rendering Layer must at have a url set");
        }
        if (getTemplate() == null)
        {
            throw new ConfigurationException(
                    "XMap Rendering Layer must at have a request template");
        }
    }
    
    /**
     * Escapes the five XML predefined characters, so the value can sit inside element text or a
     * quoted attribute, e.g. a&b becomes a&amp;b.
     */
    private static String escapeXml(String value)
    {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Lines are joined with '\n', so CR/LF endings become LF and a final newline is always added.
     * An empty stream gives "". Decoding uses UTF-8.
     */
    private String readResponse(InputStream content) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        LineNumberReader lnr = new LineNumberReader(new InputStreamReader(
                content, "UTF-8"));
        String line = lnr.readLine();
        
        while (line != null)
        {
            sb.append(line);
            sb.append('\n');
            line = lnr.readLine();
        }
        
        lnr.close();
        
        return sb.toString();
    }
    
    /**
     * Run an HTTP XMap Request
     * 
     * @param request
     *            MPE Template
     * @param url
     *            HTTP URL
     * @param username
     *            authorization username
     * @param password
     *            authorization password
     * @return Response Document
     * @throws LayerException
     */
    private String runHttpRequest(String request, String url, String username,
            String password) throws LayerException
    {
        // Returns null without any network call when request is null.
        String res = null;
        if (request != null)
        {
            HttpURLConnection conn = null;
            try
            {
                URL serverUrl = new URL(url);
                conn = (HttpURLConnection) serverUrl.openConnection();
                // write xmap property authentication header?
                if(authheader != null)
                {
                    // The configured value is sent unchanged as the Authorization header.
                    conn.addRequestProperty("Authorization", authheader);            
                }
                conn.setDoInput(true);
                // Enabling output makes HttpURLConnection send the request as a POST with the
                // template as its body.
                conn.setDoOutput(true);
                // write username/password authentication headers?
                if (username != null)
                {
                    // Credentials go out as custom "username" and "password" headers, not as Basic
                    // authentication.
                    conn.addRequestProperty("username", username);
                }
                if (password != null)
                {
                    conn.addRequestProperty("password", password);
                }
                conn.addRequestProperty("Content-Type",
                        "text/xml;charset=utf-8");
 
                try
                {
                    OutputStream outputStream = conn.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
                    writer.write(request);
                    writer.flush();
                    // The body is read before the status is checked. For error statuses, reading
                    // throws an IOException, which ends up as a LayerException.
                    res = readResponse((InputStream)conn.getContent());
                    if (conn.getResponseCode() != 200)
                    {
                        throw new LayerException(
                                "mp returned response code "+conn.getResponseCode()+" "+conn.getResponseMessage());
                    }
                }
                catch (ConnectException ce)
                {
                    throw new LayerException(ce);
                }
                catch (IOException ioe)
                {
                    throw new LayerException(ioe);                    
                }
                finally
                {
                    try
                    {
                        // Exceptions from disconnect are swallowed so they cannot hide the
                        // exception already in flight.
                        conn.disconnect();
                    }
                    catch (Exception e) { }
                }        
            }
            catch (Exception e)
            {
                // This also wraps the LayerExceptions thrown above, so callers get them as the
                // cause.
                throw new LayerException(e);
            }
        }
        return res;
    }
}
