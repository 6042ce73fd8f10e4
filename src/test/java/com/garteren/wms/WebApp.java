package com.garteren.wms;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import backend.BackendStandIn;

/**
 * The web application in an embedded Jetty under /wms, as the container deploys it, with a
 * catalina.home of its own; its layers render through the backend stand-in.
 */
public class WebApp {

	private static int backendPort = -1;

	public final File home;
	public final String url;
	private final Server server;
	private long modified = 0;

	public static synchronized int backendPort() throws IOException {
		if (backendPort < 0)
			backendPort = BackendStandIn.start(0).getAddress().getPort();
		return backendPort;
	}

	/**
	 * The shipped conf/wms.properties pointed at the running stand-in, with the given keys and
	 * values set; "${backend}" in a value stands for the stand-in's host and port.
	 */
	public static Properties config(String... keysAndValues) throws IOException {
		Properties config = new Properties();
		try (InputStream in = new FileInputStream("server/conf/wms.properties")) {
			config.load(in);
		}
		for (String key : config.stringPropertyNames())
			config.setProperty(key, config.getProperty(key).replace("localhost:8090", "${backend}"));
		for (int i = 0; i < keysAndValues.length; i += 2)
			config.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		for (String key : config.stringPropertyNames())
			config.setProperty(key, config.getProperty(key).replace("${backend}", "localhost:" + backendPort()));
		return config;
	}

	/**
	 * @param config
	 *            the content of conf/wms.properties, null for none
	 */
	public WebApp(Properties config) throws Exception {
		home = Files.createTempDirectory("wms").toFile();
		new File(home, "conf").mkdir();
		new File(home, "logs").mkdir();
		if (config != null)
			writeConfig(config);
		System.setProperty("catalina.home", home.getPath());

		server = new Server(0);
		WebAppContext context = new WebAppContext("src/main/webapp", "/wms");
		context.setAllowNullPathInfo(true);
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/wms";
	}

	public void writeConfig(Properties config) throws IOException {
		File file = new File(home, "conf/wms.properties");
		try (OutputStream out = new FileOutputStream(file)) {
			config.store(out, null);
		}
		// a later modification time than any the servlet has seen
		modified = Math.max(System.currentTimeMillis(), modified + 1000);
		file.setLastModified(modified);
	}

	public void stop() throws Exception {
		server.stop();
	}

	public Response get(String pathAndQuery, String... headersAndValues) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url + pathAndQuery).openConnection();
		for (int i = 0; i < headersAndValues.length; i += 2)
			c.setRequestProperty(headersAndValues[i], headersAndValues[i + 1]);
		Response r = new Response();
		r.status = c.getResponseCode();
		r.contentType = c.getContentType();
		r.requestId = c.getHeaderField("xserver-request-id");
		try (InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream()) {
			r.body = in.readAllBytes();
		}
		return r;
	}

	/**
	 * A GetMap of the given layers and box at 256 x 256 pixels; more parameters may follow.
	 */
	public Response getMap(String version, String layers, String srs, String bbox, String more) throws IOException {
		return get("?SERVICE=WMS&REQUEST=GetMap&VERSION=" + version + "&LAYERS=" + layers + "&STYLES="
				+ ("1.1.1".equals(version) ? "&SRS=" : "&CRS=") + srs + "&BBOX=" + bbox + "&WIDTH=256&HEIGHT=256" + more);
	}

	public static class Response {
		public int status;
		public String contentType;
		public String requestId;
		public byte[] body;

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		public BufferedImage image() throws IOException {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(body));
			if (image == null)
				throw new AssertionError("no image: " + text());
			return image;
		}
	}
}
