/*
 * Sends the same XML POST as the commons-based client but through Apache HttpComponents, using a
 * DefaultHttpClient obtained from HttpsEnabler. The four-argument runHttpRequest retries by
 * recursion on LayerExceptions coded 500 or 503, and the three-argument one makes a single
 * attempt. That attempt sets credentials and proxy on the shared client, posts the UTF-8 body and
 * maps non-200 replies to LayerException. It then fills the optional header map and returns the
 * body as normalized by readResponse.
 */
package com.garteren.wms.layer.http;

import com.garteren.wms.layer.LayerException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

public class HttpComponentsBasedClient implements HttpClient {

	private static final Logger logger = Logger.getLogger(HttpComponentsBasedClient.class);

	String url = null;
	String userName = null;
	String password = null;
	String proxyHost = null;
	int proxyPort = 0;
	DefaultHttpClient httpclient = null;

	/**
	 * Same defaults as the other client's short constructor: maxConnections for both pool limits
	 * and 0 for the three timeouts.
	 */
	public HttpComponentsBasedClient(String url, String proxyHost, int proxyPort, String userName, String password, int maxConnections) {
		this(url, proxyHost, proxyPort, userName, password, maxConnections, maxConnections, 0, 0, 0);
	}
	public HttpComponentsBasedClient(String url, String proxyHost, int proxyPort, String userName, String password, int maxTotalConnections, int maxConnectionsPerHost, int connectionTimeout, int connectionManagerTimeout, int soTimeout) {
		this.url = url;
		this.userName = userName;
		this.password = password;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;


		// Pool limits and timeouts all go to HttpsEnabler; proxy and credentials are applied per
		// request instead.
		httpclient = HttpsEnabler.getDefaultHttpClient(maxTotalConnections, maxConnectionsPerHost, connectionTimeout, connectionManagerTimeout, soTimeout);
	}

	/**
	 * Decodes as UTF-8 and ends every line with '\n', including the last,
	 * so "a\r\nb" becomes "a\nb\n".
	 */
	private String readResponse(InputStream content) throws IOException {
		StringBuffer sb = new StringBuffer();
		LineNumberReader lnr = new LineNumberReader(new InputStreamReader(content, StandardCharsets.UTF_8));
		for (String line = lnr.readLine(); line != null; line = lnr.readLine()) {
			sb.append(line); sb.append('\n');
		}
		lnr.close();
		return sb.toString();
	}

	public String runHttpRequest(String request,
	                             String backendAuthorizationHeader,
	                             Map<String, Header> responseHeaders,
	                             int retries) throws LayerException
	{
		try {
			return runHttpRequest(request, backendAuthorizationHeader,responseHeaders);
		} catch(LayerException e) {
			// Only a LayerException with code 500 or 503 is retried, and one without a code is
			// rethrown at once; retries 2 allows at most three attempts, each recursion lowering
			// the count by one.
			if(e.getCode() != null && retries > 0) {
				if(e.getCode() == 500 || e.getCode() == 503) {
					System.out.println("retry");
					return runHttpRequest(request, backendAuthorizationHeader,responseHeaders, retries-1);
				} else
					throw e;
			}
			else
				throw e;
		}
	}

	public String runHttpRequest(String request,
		                                String backendAuthorizationHeader,
		                                Map<String, Header> responseHeaders) throws LayerException {

		// Sent with an exact Content-Length taken from the UTF-8 bytes instead of chunked.
		byte[] b = request.getBytes(StandardCharsets.UTF_8);
		InputStream bais = new ByteArrayInputStream(b);
		InputStreamEntity ise = new InputStreamEntity(bais, b.length);
		ise.setChunked(false);
		ise.setContentType("text/xml; charset=utf-8");
		ise.setContentEncoding("utf-8");


		HttpPost post = new HttpPost(url);

		post.setEntity(ise);

		if (userName != null) {
			// Registered on the shared client for the URL's host and port on every call, as is the
			// proxy below, so these settings persist across requests.
			httpclient.getCredentialsProvider().setCredentials(new AuthScope(post.getURI().getHost(), post.getURI().getPort()), new UsernamePasswordCredentials(userName, password));
		}
		if (proxyHost != null) {
			HttpHost proxy = new HttpHost(proxyHost, proxyPort, "http");
			httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}

		if (backendAuthorizationHeader != null) {
            // Set directly on this post, independent of the credentials provider above.
            post.setHeader("Authorization", backendAuthorizationHeader);
		}

		try {
		HttpResponse httpResponse = httpclient.execute(post);

		HttpEntity entity = httpResponse.getEntity();
		StatusLine stat = httpResponse.getStatusLine();
		// did the service request succeed?
		if (stat.getStatusCode() != 200) {
			logger.error("WMS ERROR: " + stat.getStatusCode() + ", " + stat.getReasonPhrase());
			// read the stream of the error message
			String faultstring = null;
			// If the entity is null or reading fails, the empty catch leaves faultstring null and
			// only the reason phrase is reported.
			try {
				String res = readResponse(entity.getContent());
				entity.consumeContent();
				Pattern p = Pattern.compile("<faultstring>(.*?)</faultstring>");
				Matcher m = p.matcher(res);
				faultstring = m.find() ? m.group(1) : null;
				logger.error("WMS ERROR: " + (faultstring == null ? res : faultstring));
			} catch (Exception e) {}
			// throw http error result
			if (faultstring != null)
				faultstring = stat.getReasonPhrase() + ", " + faultstring;
			else
				faultstring = stat.getReasonPhrase();
			// Example: status 503 with reason "Service Unavailable" and faultstring "Busy" gives
			// code 503 and message "Service Unavailable, Busy".
			throw new LayerException(stat.getStatusCode(), faultstring);
		}

		// check response headers
        if (responseHeaders != null) {
        	// The first header per lowercase name wins, and the library header object is stored
        	// without conversion.
        	responseHeaders.clear();
            Header[] headers = httpResponse.getAllHeaders();
            for (int i = 0; headers != null && i < headers.length; i++) {
            	String key = headers[i] != null ? headers[i].getName() : null;
            	if(key != null) {
            		key = key.toLowerCase();
            		if(!responseHeaders.containsKey(key)) {
                		responseHeaders.put(key, headers[i]);
                	}
            	}
            }
        }

		if (entity != null) {
			InputStream content = entity.getContent();
			String res = readResponse(content);
			// Finishes the entity after it has been fully read, so the connection can be reused.
			entity.consumeContent();
			return res;
		}
		} catch (ConnectException ce) {
			throw new LayerException(ce);
		} catch (IOException ioe) {
			throw new LayerException(ioe);
		}


		// Reached only when the status is 200 and the response has no entity.
		throw new LayerException("illegal xmap access state");
    }

}
