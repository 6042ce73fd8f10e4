package com.garteren.wms.layer.http;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Creates http clients that serve both http and https urls over a pool of connections.
 */
public class HttpsEnabler {

	/**
	 * maxConnections in total and per host, no timeouts.
	 */
	public static DefaultHttpClient getDefaultHttpClient(int maxConnections) {
		return getDefaultHttpClient(maxConnections, maxConnections, 0, 0, 0);
	}

	/**
	 * Timeouts are in ms, 0 meaning none: connectionTimeout to connect, connectionManagerTimeout to
	 * get a connection from the pool and soTimeout to wait for data.
	 */
	public static DefaultHttpClient getDefaultHttpClient(int maxTotal, int maxPerHost, int connectionTimeout,
			int connectionManagerTimeout, int soTimeout) {
		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		schemes.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));

		PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager(schemes);
		connectionManager.setMaxTotal(maxTotal);
		connectionManager.setDefaultMaxPerRoute(maxPerHost);

		DefaultHttpClient client = new DefaultHttpClient(connectionManager);
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, soTimeout);
		HttpClientParams.setConnectionManagerTimeout(params, connectionManagerTimeout);
		return client;
	}
}
