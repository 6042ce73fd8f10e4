/*
 * Sends a SOAP-style XML POST to one fixed URL through Apache Commons HttpClient and returns the
 * response body as a UTF-8 string. runHttpRequest builds the method with renewPostMethod and
 * authorize, and repeats it on 500 or 503 up to retries more times. Any non-200 status becomes a
 * LayerException carrying the status and any SOAP faultstring, and response headers are copied
 * into the caller's map through adapters for the org.apache.http Header interface. A nonzero
 * httpTimeout enables a single daemon watchdog thread, shared by every instance, that aborts
 * requests still running past their deadline; its task list is touched only under the
 * TimeoutThread class lock.
 */
package com.garteren.wms.layer.http;

import com.garteren.wms.layer.LayerException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.log4j.Logger;

/**
 * Interface for sending HTTP post requests to the underlying impl bean. This
 * implementation stems from Apache Commons Library.
 */
public class CommonsBasedHttpClient implements HttpClient {


	/**
	 * Wraps the library client so that, when its timeout is nonzero, each executeMethod call
	 * registers its method with the one watchdog shared by all instances and unregisters it once
	 * the call returns.
	 */
	private static class TimeoutHttpClient extends org.apache.commons.httpclient.HttpClient {


		/**
		 * Created lazily on the first timed call, guarded like its task list by the TimeoutThread
		 * class lock, and never replaced once set.
		 */
		private static TimeoutThread mmTimeoutThread = null;
		/**
		 * Milliseconds from registration until the watchdog aborts the request; 0 leaves the
		 * watchdog out for this client.
		 */
		private long mTimeout = 0;


		/**
		 * Nachschlagetabelle für alle offen Requests.
		 *
		 */
		private static class TimeoutThread implements Runnable {


			/**
			 * Raw list of HttpTask entries, read or changed only while the TimeoutThread class
			 * lock is held.
			 */
			private ArrayList mHttpTasks = new ArrayList();


			public void addHttpRequest(HttpMethod request, long timeout) {
				HttpTask task = new HttpTask(request, timeout);
				mHttpTasks.add(task);
			}


			/**
			 * Matches by identity and removes only the first matching entry; a method the watchdog
			 * already aborted and dropped is simply not found.
			 */
			public void removeHttpRequest(HttpMethod request) {
				int size = mHttpTasks.size();
				for (int i = 0; i < size; i++) {
					HttpTask task = (HttpTask) mHttpTasks.get(i);
					if (task.request == request) {
						mHttpTasks.remove(i);
						break;
					}
				}
			}


			public void run() {
				while (true) {
					try {
						// Checks about once a second, so a request can outlive its timeout by up
						// to about a second; an interrupt only shortens the wait.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					synchronized (TimeoutThread.class) {
						long now = System.currentTimeMillis();
						// The index advances only when nothing was removed, because removal shifts
						// the next entry into slot i.
						for (int i = 0; i < mHttpTasks.size(); ) {
							HttpTask task = (HttpTask) mHttpTasks.get(i);
							long timeDiff = now - task.startTime;
							// A negative difference means the wall clock went backwards, and that
							// request is aborted too. Example: timeout 5000, started at 10000, now
							// 15001 gives 5001, which aborts.
							if (timeDiff < 0 || timeDiff > task.timeout) {
								// Aborts the method while another thread may still be blocked
								// executing it.
								task.request.abort();
								mHttpTasks.remove(i);
							} else {
								i++;
							}
						}
					}
				}
			}
		}


		private static class HttpTask {


			public HttpMethod request;
			public long timeout;
			public long startTime;


			/**
			 * startTime is taken here, so the timeout counts from registration, just before the
			 * library runs the method.
			 */
			public HttpTask(HttpMethod request, long timeout) {
				this.request = request;
				this.timeout = timeout;
				startTime = System.currentTimeMillis();
			}
		}


		public TimeoutHttpClient(HttpConnectionManager connectionManager, int httpTimeout) {
			super(connectionManager);
			mTimeout = httpTimeout;
		}

		/**
		 * Abort with exception if {@link HttpMethod} didn't response in {@link #mTimeout} ms.
		 *
		 * @see org.apache.commons.httpclient.HttpClient#executeMethod(org.apache.commons.httpclient.HostConfiguration,
		 *      org.apache.commons.httpclient.HttpMethod, org.apache.commons.httpclient.HttpState)
		 */
		@Override
		public int executeMethod(HostConfiguration hostconfig, HttpMethod method, HttpState state) throws IOException, HttpException {
			if (mTimeout != 0) {
				synchronized (TimeoutThread.class) {
					if (mmTimeoutThread == null) {
						mmTimeoutThread = new TimeoutThread();
						Thread t = new Thread(mmTimeoutThread, "httpTimeoutCheck");
						t.setDaemon(true);
						t.start();
					}
					mmTimeoutThread.addHttpRequest(method, mTimeout);
				}
			}


			// If this throws, the entry is not removed here; the watchdog drops it once its
			// deadline passes.
			int result = super.executeMethod(hostconfig, method, state);


			if (mTimeout != 0) {
				synchronized (TimeoutThread.class) {
					mmTimeoutThread.removeHttpRequest(method);
				}
			}
			return result;
		}
	}

	private static final Logger logger = Logger.getLogger(CommonsBasedHttpClient.class);
	String url = null;
	org.apache.commons.httpclient.HttpClient httpclient = null;
	String userName = null;
	String password = null;

	/**
	 * Uses maxConnections as both the total and the per-host limit, and 0 for every timeout, which
	 * also keeps the watchdog off.
	 */
	public CommonsBasedHttpClient(String url, String proxyHost, int proxyPort, String userName, String password, int maxConnections) {
		this(url, proxyHost, proxyPort, userName, password, maxConnections, maxConnections, 0, 0, 0, 0);
	}

	public CommonsBasedHttpClient(String url, String proxyHost, int proxyPort, String userName, String password, int maxTotalConnections, int maxConnectionsPerHost, int connectionTimeout, int connectionManagerTimeout, int soTimeout, int httpTimeout) {
		// open a connection
		MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
		connectionManager.getParams().setMaxTotalConnections(maxTotalConnections);
		connectionManager.getParams().setDefaultMaxConnectionsPerHost(maxConnectionsPerHost);
		connectionManager.getParams().setConnectionTimeout(connectionTimeout);
		connectionManager.getParams().setSoTimeout(soTimeout);

		httpclient = new TimeoutHttpClient(connectionManager, httpTimeout);

		// Bounds the wait for a free pooled connection, separate from the connect and socket
		// timeouts set on the manager.
		httpclient.getParams().setConnectionManagerTimeout(connectionManagerTimeout);
		if (proxyHost != null) {
			httpclient.getHostConfiguration().setProxy(proxyHost, proxyPort);
		}
		this.url = url;
		this.userName = userName;
		this.password = password;
	}

	//Convenience function
	private String getContent(PostMethod postMethod, boolean releaseConnection) throws IOException {
		// Reads the whole body into memory and decodes it as UTF-8 whatever charset the response
		// declares; the connection is released only on request, so the error path can abort before
		// releasing.
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(10240);
		try {
			InputStream responseStream = postMethod.getResponseBodyAsStream();
			pipe(responseStream, byteBuffer);
			responseStream.close();
		} finally {
			if (releaseConnection)
				postMethod.releaseConnection();
		}
		return byteBuffer.toString("UTF-8");
	}

	/**
	 * Copies until end of stream in 10 KiB chunks and neither flushes nor closes either stream.
	 */
	private static void pipe(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024 * 10];
		int len;
		while ((len = in.read(buffer)) != -1)
			out.write(buffer, 0, len);
	}

	/**
	 * authorize http method;
	 *
	 * @param method                     {@link org.apache.commons.httpclient.HttpMethod}
	 * @param backendAuthorizationHeader {@link org.apache.commons.httpclient.Header} explicitly set by client request
	 * @throws com.garteren.wms.layer.LayerException
	 *
	 */
	private void authorize(PostMethod method, String backendAuthorizationHeader) throws LayerException {
		String cred = null;
		if (userName != null) {
			// A null password becomes empty, so user "u" without a password encodes "u:"; getBytes
			// uses the platform default charset.
			cred = userName + ':' + (password != null ? password : "");
			cred = "Basic " + Base64.getEncoder().encodeToString(cred.getBytes());
		}
		// A caller-supplied header is used as is when no user is configured; when both exist they
		// must match exactly, otherwise the request is refused rather than sent with two
		// credentials.
		if (backendAuthorizationHeader != null) {
			if (cred == null)
				cred = backendAuthorizationHeader;
			else if (!cred.equals(backendAuthorizationHeader)) {
				throw new LayerException("authorization overload error");
			}
		}
		if (cred != null) method.addRequestHeader("Authorization", cred);
	}

	private PostMethod makePostMethod(PostMethod method, String request, String backendAuthorizationHeader) throws UnsupportedEncodingException, LayerException {
		// Passes null, so a fresh method is built with nothing to abort first.
		return renewPostMethod(null, request, backendAuthorizationHeader);
	}

	private PostMethod renewPostMethod(PostMethod method, String request, String backendAuthorizationHeader) throws UnsupportedEncodingException, LayerException {
		// The previous attempt is aborted and its connection released before it is replaced, so a
		// retry does not keep a pooled connection occupied.
		if (method != null) {
			method.abort();
			method.releaseConnection();
		}
		method = new PostMethod(url);
		method.addRequestHeader("SOAPAction", "");
		method.addRequestHeader("Content-type", "text/xml; charset=UTF-8");
		method.setRequestEntity(new StringRequestEntity(request, "text/xml", "UTF-8"));
		method.getParams().setVersion(HttpVersion.HTTP_1_1);
		// Runs on every renewal, so each retry carries the same Authorization header.
		authorize(method, backendAuthorizationHeader);
		return method;
	}

	public String runHttpRequest(String request, String backendAuthorizationHeader, Map<String, Header> responseHeaders, int retries) throws LayerException {
		// post a service request to the service url (e.g. HTTPS:// ...)
		try {
			// set http method object
			PostMethod postMethod = makePostMethod(null, request, backendAuthorizationHeader);
			// execute http request
			try {
				// Only logged on retries, by which point it holds the previous attempt's real
				// status.
				int statusCode = 500;
				// run request retries +1 times
				for (int i = 0; i <= retries; i++) {
					// Example: retries 2 gives at most three executions; a 500 followed by a 200
					// stops after the second.
					if (i > 0) {
						logger.error("WMS ERROR: failed with status code " + statusCode + "', retrying ...");
						postMethod = renewPostMethod(postMethod, request, backendAuthorizationHeader);
					}
					statusCode = httpclient.executeMethod(postMethod);
					// Any status except 500 and 503, other errors included, ends the loop at once;
					// after the last try the status stands even if it still failed.
					if (statusCode != HttpStatus.SC_INTERNAL_SERVER_ERROR && statusCode != HttpStatus.SC_SERVICE_UNAVAILABLE) {
						break;
					}
				}
				// did the service request succeed?
				if (statusCode != HttpStatus.SC_OK) {
					logger.error("WMS ERROR: failed with status code " + statusCode);
					// read the stream of the error message
					String faultstring = null;
					try {
						// Read without releasing, because the method is aborted and released just
						// below either way; any failure here only loses the fault text.
						String res = getContent(postMethod, false);
						// Non-greedy and without DOTALL, so only the first faultstring lying on
						// one line is found; e.g. "<faultstring>Bad input</faultstring>" with
						// status 500 yields "failed with status code 500, Bad input".
						Pattern p = Pattern.compile("<faultstring>(.*?)</faultstring>");
						Matcher m = p.matcher(res);
						faultstring = m.find() ? m.group(1) : null;
						logger.error("WMS ERROR: " + (faultstring == null ? res : faultstring));
					} catch (Exception e) {
					}

					// abort at this moment to interrupt waiting for http stream
					postMethod.abort();
					postMethod.releaseConnection();

                    // throw http error result
					if (faultstring != null)
						faultstring = "failed with status code " + statusCode + ", " + faultstring;
					else
						faultstring = "failed with status code " + statusCode;
					throw new LayerException(statusCode, faultstring);
				}
                // check response headers
                if (responseHeaders != null) {
                	// The map is emptied first, and for repeated names only the first header is
                	// kept under the lowercase key, so two Set-Cookie headers leave one entry
                	// under "set-cookie".
                	responseHeaders.clear();
	                org.apache.commons.httpclient.Header[] headers = postMethod.getResponseHeaders();
	                for (int i = 0; headers != null && i < headers.length; i++) {
	                	String key = headers[i] != null ? headers[i].getName() : null;
	                	if(key != null && !responseHeaders.containsKey(key.toLowerCase())) {
	                		responseHeaders.put(key.toLowerCase(), convert_HttpClientHeader_to_HttpHeader(headers[i]));
	                	}
	                }
                }
			} catch (ConnectException ce) {
				// ConnectException has to be caught before IOException, its superclass.
				throw new LayerException(ce);
			} catch (IOException ioe) {
				throw new LayerException(ioe);
			}

			// job done, return the stream
			return getContent(postMethod, true);
		} catch (ConnectException ce) {
			// These outer handlers cover building the method and reading the final body, which the
			// inner ones do not.
			throw new LayerException(ce);
		} catch (IOException ioe) {
			throw new LayerException(ioe);
		}
	}

	/**
	 * Returns a view that forwards to the library header on each call instead of copying its
	 * values; getElements converts every element the same way.
	 */
	private Header convert_HttpClientHeader_to_HttpHeader(final org.apache.commons.httpclient.Header header) {
		return new Header() {
			public HeaderElement[] getElements() throws ParseException {
				if (header.getElements() == null)
					return null;
				ArrayList<HeaderElement> target = new ArrayList<HeaderElement>();
				for (org.apache.commons.httpclient.HeaderElement elem : header.getElements()) {
					target.add(convert_HttpClientHeaderElement_to_HttpHeaderElement(elem));
				}
				return target.toArray(new HeaderElement[target.size()]);
			}

			public String getName() {
				return header.getName();
			}

			public String getValue() {
				return header.getValue();
			}
		};
	}

	private HeaderElement convert_HttpClientHeaderElement_to_HttpHeaderElement(final org.apache.commons.httpclient.HeaderElement elem) {
		return new HeaderElement() {

			public String getName() {
				return elem.getName();
			}

			// The parameter is looked up by index only when getName or getValue runs, so a bad
			// index fails then, not here.
			public NameValuePair getParameter(final int index) {
				return new NameValuePair() {
					public String getName() {
						return elem.getParameters()[index].getName();
					}

					public String getValue() {
						return elem.getParameters()[index].getValue();
					}
				};
			}

			// The name is resolved again on each getter call rather than once now.
			public NameValuePair getParameterByName(final String name) {
				return new NameValuePair() {
					public String getValue() {
						return elem.getParameterByName(name).getValue();
					}

					public String getName() {
						return elem.getParameterByName(name).getName();
					}
				};
			}

			// Treats a null parameter array as zero parameters, which getParameters relies on to
			// size its array.
			public int getParameterCount() {
				return elem.getParameters() != null ? elem.getParameters().length : 0;
			}

			public NameValuePair[] getParameters() {
				NameValuePair[] nvp = new NameValuePair[getParameterCount()];
				for (int i = 0; i < nvp.length; i++) {
					nvp[i] = getParameter(i);
				}
				return nvp;
			}

			public String getValue() {
				return elem.getValue();
			}
		};
	}
}
