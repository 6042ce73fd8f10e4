/*
 * Stand-in for the map backends the WMS layers call (the xMap SOAP renderer, the Map Publisher, a
 * remote WMS and a tile server), which cannot be had here. It renders every image from the request
 * it got: a grid over the requested box with the axes x=0 and y=0 in red and the box, the size or
 * the tile numbers written in. Start it with: java stubs/backend/BackendStandIn.java <port>
 *
 *   POST /xmap/ws/XMap   the xMap SOAP request of LayerAccess' template; answers rawImage and the
 *                        leftTop/rightBottom points; with "busy" in the query the first of every two
 *                        such requests answers 503
 *   POST /mp             attributes width, height, format, left, top, right, bottom (1/100000
 *                        units); answers image="..."
 *   GET  /wms            WIDTH, HEIGHT, FORMAT, BBOX, TRANSPARENT
 *   GET  /tiles/z/x/y.f  256 x 256 tiles, coloured like a chess board; a request sent to the
 *                        stand-in as a proxy is logged "via proxy"
 */
package backend;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers each request by parsing the box, size and format it names, adding a line to requests and
 * returning a grid image drawn by render. serve wraps every handler, so any exception, such as a
 * missing attribute or a bad number, becomes a 400 reply carrying the exception text, and the
 * exchange is closed in every case. The requests list and the two counters are static, so they are
 * shared by every server started in the same JVM.
 */
public class BackendStandIn {

	/**
	 * One line per request served, also printed, e.g. "xmap 256x256 PNG [-10.0, 10.0, 10.0, -10.0]".
	 */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private static final AtomicInteger counter = new AtomicInteger();
	private static final AtomicInteger busyCounter = new AtomicInteger();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		start(port);
		System.out.println("backend stand-in listening on http://localhost:" + port + "/");
	}

	/**
	 * Starts the server on the given port, 0 for any free one.
	 */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 50);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/xmap/ws/XMap", exchange -> serve(exchange, BackendStandIn::xmap));
		server.createContext("/mp", exchange -> serve(exchange, BackendStandIn::mapPublisher));
		server.createContext("/wms", exchange -> serve(exchange, BackendStandIn::wms));
		server.createContext("/tiles/", exchange -> serve(exchange, BackendStandIn::tile));
		server.start();
		return server;
	}

	private interface Handler {
		void handle(HttpExchange exchange) throws IOException;
	}

	private static void serve(HttpExchange exchange, Handler handler) {
		try {
			handler.handle(exchange);
		} catch (Exception e) {
			try {
				reply(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
			}
		} finally {
			exchange.close();
		}
	}

	private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void xmap(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int n = counter.incrementAndGet();
		String query = exchange.getRequestURI().getQuery();
		if (query != null && query.contains("busy") && busyCounter.incrementAndGet() % 2 == 1) {
			log("xmap 503");
			reply(exchange, 503, "text/xml", "<soap:Fault><faultstring>busy</faultstring></soap:Fault>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Matcher lt = find(body, "leftTop[^>]*>\\s*<point x=\"([^\"]+)\" y=\"([^\"]+)\"");
		Matcher rb = find(body, "rightBottom[^>]*>\\s*<point x=\"([^\"]+)\" y=\"([^\"]+)\"");
		double left = Double.parseDouble(lt.group(1)), top = Double.parseDouble(lt.group(2));
		double right = Double.parseDouble(rb.group(1)), bottom = Double.parseDouble(rb.group(2));
		int width = Integer.parseInt(attribute(body, "width")), height = Integer.parseInt(attribute(body, "height"));
		String format = attribute(body, "format");
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		log("xmap " + width + "x" + height + " " + format + " " + box(left, top, right, bottom) + (authorization != null ? " " + authorization : ""));

		byte[] image = encode(render(width, height, left, top, right, bottom, new Color(0xF2EFE9), false, null), format);
		String point = "<point x=\"%s\" y=\"%s\"/>";
		String response = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><renderMapBoundingBoxResponse><result><visibleSection><boundingBox>"
				+ "<leftTop>" + String.format(Locale.ROOT, point, left, top) + "</leftTop>"
				+ "<rightBottom>" + String.format(Locale.ROOT, point, right, bottom) + "</rightBottom>"
				+ "</boundingBox></visibleSection><image rawImage=\"" + Base64.getEncoder().encodeToString(image) + "\"/>"
				+ "</result></renderMapBoundingBoxResponse></soap:Body></soap:Envelope>";
		exchange.getResponseHeaders().set("xserver-request-id", "standin-" + n);
		reply(exchange, 200, "text/xml; charset=utf-8", response.getBytes(StandardCharsets.UTF_8));
	}

	private static void mapPublisher(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		double left = Double.parseDouble(attribute(body, "left")) / 100000, top = Double.parseDouble(attribute(body, "top")) / 100000;
		double right = Double.parseDouble(attribute(body, "right")) / 100000, bottom = Double.parseDouble(attribute(body, "bottom")) / 100000;
		int width = Integer.parseInt(attribute(body, "width")), height = Integer.parseInt(attribute(body, "height"));
		String format = attribute(body, "format");
		log("mp " + width + "x" + height + " " + format + " " + box(left, top, right, bottom));

		byte[] image = encode(render(width, height, left, top, right, bottom, new Color(0xE0F0E0), false, null), format);
		String response = "<?xml version=\"1.0\" encoding=\"utf-8\"?><MapResponse image=\"" + Base64.getEncoder().encodeToString(image) + "\"/>";
		reply(exchange, 200, "text/xml", response.getBytes(StandardCharsets.UTF_8));
	}

	private static void wms(HttpExchange exchange) throws IOException {
		TreeMap<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				params.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		// LAYERS, STYLES, VERSION and CRS or SRS are ignored here, and BBOX is always read as
		// left, bottom, right, top. A real WMS draws the named layers in the named CRS, and in
		// version 1.3.0 with EPSG:4326 it reads BBOX with latitude first.
		String[] bbox = params.get("BBOX").split(",");
		double left = Double.parseDouble(bbox[0]), bottom = Double.parseDouble(bbox[1]);
		double right = Double.parseDouble(bbox[2]), top = Double.parseDouble(bbox[3]);
		int width = Integer.parseInt(params.get("WIDTH")), height = Integer.parseInt(params.get("HEIGHT"));
		String format = params.get("FORMAT").replaceAll("^.*/", "");
		boolean transparent = "true".equalsIgnoreCase(params.get("TRANSPARENT"));
		log("wms " + width + "x" + height + " " + format + " " + box(left, top, right, bottom) + (transparent ? " transparent" : ""));

		BufferedImage image = render(width, height, left, top, right, bottom, new Color(0xE0E8F8), transparent, null);
		reply(exchange, 200, "image/" + format.toLowerCase(Locale.ROOT), encode(image, format));
	}

	private static void tile(HttpExchange exchange) throws IOException {
		Matcher m = Pattern.compile("/tiles/(\\d+)/(\\d+)/(\\d+)\\.(\\w+)").matcher(exchange.getRequestURI().getPath());
		if (!m.matches()) {
			reply(exchange, 404, "text/plain", "no such tile".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int z = Integer.parseInt(m.group(1)), x = Integer.parseInt(m.group(2)), y = Integer.parseInt(m.group(3));
		log("tile " + z + "/" + x + "/" + y + (exchange.getRequestURI().isAbsolute() ? " via proxy" : ""));

		// the tile's box in tile units, so the grid marks the tile's edges
		Color color = new Color((x + y) % 2 == 0 ? 0xF0E0D0 : 0xD0E0F0);
		BufferedImage image = render(256, 256, x, -y, x + 1, -y - 1, color, false, z + "/" + x + "/" + y);
		reply(exchange, 200, "image/" + m.group(4).toLowerCase(Locale.ROOT), encode(image, m.group(4)));
	}

	private static void log(String request) {
		requests.add(request);
		System.out.println(request);
	}

	private static Matcher find(String text, String regex) {
		Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
		if (!m.find())
			throw new IllegalArgumentException("missing " + regex);
		return m;
	}

	private static String attribute(String text, String name) {
		return find(text, "\\b" + name + "=\"([^\"]*)\"").group(1);
	}

	private static String box(double left, double top, double right, double bottom) {
		return "[" + left + ", " + top + ", " + right + ", " + bottom + "]";
	}

	/**
	 * Draws the box: grid lines at a round spacing, the axes in red, and a label.
	 */
	static BufferedImage render(int width, int height, double left, double top, double right, double bottom, Color background,
			boolean transparent, String label) {
		BufferedImage image = new BufferedImage(width, height, transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		if (!transparent) {
			g.setColor(background);
			g.fillRect(0, 0, width, height);
		}
		double sx = width / (right - left), sy = height / (top - bottom);
		double step = Math.pow(10, Math.floor(Math.log10(Math.abs(right - left) / 2)));
		g.setColor(new Color(0x4060A0));
		for (double v = Math.ceil(Math.min(left, right) / step) * step; v <= Math.max(left, right); v += step)
			g.drawLine((int) Math.round((v - left) * sx), 0, (int) Math.round((v - left) * sx), height);
		for (double v = Math.ceil(Math.min(top, bottom) / step) * step; v <= Math.max(top, bottom); v += step)
			g.drawLine(0, (int) Math.round((top - v) * sy), width, (int) Math.round((top - v) * sy));
		g.setColor(Color.RED);
		g.setStroke(new BasicStroke(3));
		g.drawLine((int) Math.round(-left * sx), 0, (int) Math.round(-left * sx), height);
		g.drawLine(0, (int) Math.round(top * sy), width, (int) Math.round(top * sy));
		g.setColor(Color.BLACK);
		g.drawString(label != null ? label : String.format(Locale.ROOT, "%.2f, %.2f", left, top), 4, 14);
		g.drawString(label != null ? width + "x" + height : String.format(Locale.ROOT, "%.2f, %.2f", right, bottom), 4, 28);
		g.dispose();
		return image;
	}

	private static byte[] encode(BufferedImage image, String format) throws IOException {
		format = format.toLowerCase(Locale.ROOT).equals("jpg") ? "jpeg" : format.toLowerCase(Locale.ROOT);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(image, format, out))
			throw new IOException("unsupported format " + format);
		return out.toByteArray();
	}
}
