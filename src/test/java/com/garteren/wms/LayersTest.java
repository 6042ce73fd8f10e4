/*
 * Starts one WebApp for the whole class, with the shipped layers and extra layers defined by key
 * and value pairs, and calls every layer through its GetMap or GetTile URLs. Each test then checks
 * pixels of the returned image and the lines that BackendStandIn.requests logged for the backend
 * calls those requests caused. The log is cleared before each test, and inside a test before a
 * second phase, so index 0 is always the first backend call of that phase. All tests share one
 * server and its state, such as the tile cache that tileLayerAssemblesSeveralTiles relies on.
 */
package com.garteren.wms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import backend.BackendStandIn;

/**
 * Every layer type renders through its backend, the stand-in, as WMSServlet joins them.
 */
public class LayersTest {

	/**
	 * Read by the GetMap tests as 5 to 15 degrees east and 45 to 55 north.
	 */
	private static final String EUROPE = "5,45,15,55";

	/** One tile of zoom 4 in EPSG:3857, covered by four tiles of zoom 5 at 512 pixels. */
	private static final String TILE_4_8_5 = "0,5009377.085697312,2504688.542848656,7514065.628545966";

	/**
	 * Started once in start and stopped in stop, so every test hits the same server and the same
	 * configured layers.
	 */
	private static WebApp app;

	@BeforeClass
	public static void start() throws Exception {
		// The extra xMap layers reuse the shipped xmap layer's request template, so they send the
		// same SOAP body and differ only in the keys set below.
		String template = WebApp.config().getProperty("xmap.template");
		// The layers key lists the layers to serve. Those not defined here come from the shipped
		// file with localhost:8090 replaced by the backend's port. busy puts "busy" in its URL
		// query, which makes the backend answer 503 to every other such request. down points at
		// port 1, where connecting fails. broken sends "<nothing/>" as its template, which the
		// backend cannot parse. missing asks for a tile path the backend does not match.
		app = new WebApp(WebApp.config("layers", "xmap,xmap-commons,xmap-clipped,mp,remote-wms,tiles,combined,busy,busy-commons,opaque,down,broken,wms-pass,wms-none,small,tiny,tiles-tokens,combined-jpg,auth-commons,missing,proxied",
				"busy.type", "com.garteren.wms.layer.XMapRenderingLayerCore", "busy.description", "busy", "busy.url", "http://${backend}/xmap/ws/XMap?busy",
				"busy.template", template,
				"busy-commons.type", "com.garteren.wms.layer.XMapRenderingLayerCore", "busy-commons.description", "busy",
				"busy-commons.url", "http://${backend}/xmap/ws/XMap?busy", "busy-commons.httpClient", "org.apache.commons.httpclient",
				"busy-commons.template", template,
				"opaque.type", "com.garteren.wms.layer.XMapRenderingLayerCore", "opaque.description", "opaque", "opaque.url", "http://${backend}/xmap/ws/XMap",
				"opaque.allowTransparency", "false", "opaque.template", template,
				"down.type", "com.garteren.wms.layer.XMapRenderingLayerCore", "down.description", "down", "down.url", "http://localhost:1/xmap/ws/XMap",
				"down.template", template,
				"broken.type", "com.garteren.wms.layer.XMapRenderingLayerCore", "broken.description", "broken", "broken.url", "http://${backend}/xmap/ws/XMap",
				"broken.template", "<nothing/>",
				"wms-pass.type", "com.garteren.wms.layer.RemoteWMSRenderer", "wms-pass.description", "pass", "wms-pass.backendSrs", "EPSG:3857",
				"wms-pass.url", "http://${backend}/wms?BBOX=${bbox}&WIDTH=${width}&HEIGHT=${height}&FORMAT=${format}&TRANSPARENT=${transparent}",
				"wms-pass.allowTransparency", "2",
				"wms-none.type", "com.garteren.wms.layer.RemoteWMSRenderer", "wms-none.description", "none", "wms-none.backendSrs", "EPSG:3857",
				"wms-none.url", "http://${backend}/wms?BBOX=${bbox}&WIDTH=${width}&HEIGHT=${height}&FORMAT=${format}",
				"wms-none.allowTransparency", "0",
				"small.type", "com.garteren.wms.layer.XMapRenderingLayerCore", "small.description", "small", "small.url", "http://${backend}/xmap/ws/XMap",
				"small.maxImageSize", "128 x 128", "small.sharpenTransformedImages", "true", "small.template", template,
				"tiny.type", "com.garteren.wms.layer.XMapRenderingLayerCore", "tiny.description", "tiny", "tiny.url", "http://${backend}/xmap/ws/XMap",
				"tiny.maxImageSize", "20x20", "tiny.template", template,
				"tiles-tokens.type", "com.garteren.wms.layer.TileLayer", "tiles-tokens.description", "tokens",
				"tiles-tokens.urlTemplate", "http://{subdomain}:{port}/tiles/{z}/{x}/{y}.{format}", "tiles-tokens.subDomains", "localhost",
				"tiles-tokens.variables", "port=" + WebApp.backendPort(), "tiles-tokens.zoomCorrection", "1",
				"tiles-tokens.requestQueueSize", "2", "tiles-tokens.parallelRequests", "cores",
				"combined-jpg.type", "com.garteren.wms.layer.CombinedLayer", "combined-jpg.description", "jpg", "combined-jpg.layers", "xmap,mp",
				"combined-jpg.overwriteImageFormat", "jpg", "combined-jpg.allowTransparency", "false",
				"auth-commons.type", "com.garteren.wms.layer.XMapRenderingLayerCore", "auth-commons.description", "login",
				"auth-commons.url", "http://${backend}/xmap/ws/XMap", "auth-commons.httpClient", "org.apache.commons.httpclient",
				"auth-commons.username", "user", "auth-commons.password", "pw", "auth-commons.template", template,
				"missing.type", "com.garteren.wms.layer.TileLayer", "missing.description", "missing", "missing.urlTemplate", "http://${backend}/tiles/none/{z}/{x}/{y}.png",
				"proxied.type", "com.garteren.wms.layer.TileLayer", "proxied.description", "proxied", "proxied.urlTemplate", "http://${backend}/tiles/{z}/{x}/{y}.png",
				"proxied.proxy", "${backend}"));
	}

	@AfterClass
	public static void stop() throws Exception {
		// Stops only the servlet container; the backend server started through WebApp.backendPort
		// keeps running.
		app.stop();
	}

	@Before
	public void clearBackendLog() {
		// The request log is a static list shared by every backend call, so without clearing it,
		// get(0) would see calls left over from earlier tests.
		BackendStandIn.requests.clear();
	}

	private static List<String> backendLog() {
		// Copying a synchronized list iterates over it, which needs the list's own lock while
		// backend threads may still be adding lines.
		synchronized (BackendStandIn.requests) {
			return new ArrayList<String>(BackendStandIn.requests);
		}
	}

	private static BufferedImage map(String layers, String srs, String bbox, String more) throws Exception {
		// The size is always 256 x 256 pixels from getMap; more is appended after the format, e.g.
		// "&TRANSPARENT=TRUE".
		WebApp.Response r = app.getMap("1.1.1", layers, srs, bbox, "&FORMAT=image/png" + more);
		// On failure, the body text shows the service exception in place of the image.
		assertEquals(r.text(), "image/png", r.contentType);
		return r.image();
	}

	/**
	 * Compares the first backend request with the expected one, the box to half a unit.
	 */
	private static void assertBackendRequest(String expected) {
		// With expected "xmap 256x400 PNG [a, b, c, d]", the part before '[' must match exactly,
		// including the size and format.
		String actual = backendLog().get(0);
		assertEquals(actual, expected.substring(0, expected.indexOf('[')), actual.substring(0, actual.indexOf('[')));
		// Removing everything up to '[' and from ']' on drops the prefix and any trailing
		// authorization, leaving four numbers in the order left, top, right, bottom.
		String[] e = expected.replaceAll(".*\\[|\\].*", "").split(", "), a = actual.replaceAll(".*\\[|\\].*", "").split(", ");
		// Each coordinate may differ by up to 0.5 units, which absorbs rounding in the reprojected
		// boxes.
		for (int i = 0; i < 4; i++)
			assertEquals(actual, Double.parseDouble(e[i]), Double.parseDouble(a[i]), 0.5);
	}

	private static int alpha(BufferedImage image, int x, int y) {
		// The unsigned shift leaves the alpha byte alone: 0 is fully transparent and 0xFF is
		// opaque.
		return image.getRGB(x, y) >>> 24;
	}

	@Test
	public void xmapRendersInItsMercatorAndHandsOnTheRequestId() throws Exception {
		// Version 1.3.0 makes getMap send CRS= rather than SRS=.
		WebApp.Response r = app.getMap("1.3.0", "xmap", "EPSG:4326", EUROPE, "&FORMAT=image/png");
		assertEquals(256, r.image().getWidth());
		assertNotNull(r.requestId);
		// The id comes from the backend's xserver-request-id header, "standin-" plus its call
		// count, passed on to the client.
		assertTrue(r.requestId.startsWith("standin-"));
		// 5 to 15 degrees east on the 6371 km sphere, enlarged by 1 % on each side
		assertBackendRequest("xmap 256x400 PNG [544855.14, 7371012.31, 1679043.39, 5597847.15]");

		// Popular Mercator boxes are scaled to the backend's sphere and need no reprojection
		clearBackendLog();
		// The tile's top, 7514065.63, times 6371000 / 6378137 gives the 7505657.55 expected below,
		// and its right edge gives 2501885.85 the same way.
		map("xmap", "EPSG:3857", TILE_4_8_5, "");
		assertBackendRequest("xmap 256x256 PNG [0, 7505657.55, 2501885.85, 5003771.70]");
	}

	@Test
	public void commonsClientRendersWithBleedingAndForcedTransparency() throws Exception {
		// The box is 1,000,000 units over 256 pixels, 3906.25 units each, so the 16 pixels of
		// bleeding are 62,500 units: 500,000 - 62,500 = 437,500.
		BufferedImage image = map("xmap-commons", "EPSG:76131", "500000,5600000,1500000,6600000", "");
		// bleeding 16: 16 more pixels on each side and the box grown by as much
		assertBackendRequest("xmap 288x288 PNG [437500, 6662500, 1562500, 5537500]");
		assertEquals(256, image.getWidth());
		// Pixel 40 lies between grid lines. The line at 700,000 falls on (700,000 - 500,000) /
		// 3906.25 = 51.2, so pixel 51 is drawn and stays opaque.
		assertEquals(0, alpha(image, 40, 40));
		assertEquals(0xFF, alpha(image, 51, 40)); // the grid line at 700000
	}

	@Test
	public void transparencyFollowsAllowTransparency() throws Exception {
		String ptv = "500000,5600000,1500000,6600000";
		// Without TRANSPARENT the background stays opaque; with it the background turns
		// transparent, unless allowTransparency is false as on the opaque layer.
		assertEquals(0xFF, alpha(map("xmap", "EPSG:76131", ptv, ""), 50, 50));
		assertEquals(0, alpha(map("xmap", "EPSG:76131", ptv, "&TRANSPARENT=TRUE"), 50, 50));
		assertEquals(0xFF, alpha(map("opaque", "EPSG:76131", ptv, "&TRANSPARENT=TRUE"), 50, 50));
	}

	@Test
	public void bothClientsHandTheClientsAuthorizationToTheBackend() throws Exception {
		for (String layer : new String[] { "xmap", "xmap-commons" }) {
			clearBackendLog();
			String query = "?SERVICE=WMS&REQUEST=GetMap&VERSION=1.1.1&LAYERS=" + layer + "&SRS=EPSG:4326&BBOX=5,45,15,55&WIDTH=64&HEIGHT=64&FORMAT=image/png";
			// The Authorization header goes straight to the servlet through WebApp.get, bypassing
			// getMap, which sends no headers.
			assertEquals("image/png", app.get(query, "Authorization", "Basic dXNlcjpwdw==").contentType);
			// The backend appends the Authorization header it received after the box, so the line
			// ends with the same value the client sent.
			assertTrue(backendLog().toString(), backendLog().get(0).endsWith("] Basic dXNlcjpwdw=="));
		}
		// the commons client's own login of user and pw
		clearBackendLog();
		map("auth-commons", "EPSG:4326", EUROPE, "");
		// auth-commons gets no header from the client, so the same value here must come from its
		// configured username and password.
		assertTrue(backendLog().toString(), backendLog().get(0).endsWith("] Basic dXNlcjpwdw=="));
	}

	@Test
	public void bothClientsRetryAfterA503() throws Exception {
		// busyCounter is shared by both layers. Calls 1 and 3 get 503 and calls 2 and 4 succeed,
		// so each layer's first call fails and one retry gives exactly two log lines.
		for (String layer : new String[] { "busy", "busy-commons" }) {
			clearBackendLog();
			assertEquals(256, map(layer, "EPSG:4326", EUROPE, "").getWidth());
			assertEquals("xmap 503", backendLog().get(0));
			assertEquals(2, backendLog().size());
		}
	}

	@Test
	public void clippedLayerLeavesTheBackgroundOutsideItsClipRect() throws Exception {
		// clipRect 4.5 to 18 degrees east, 45 to 55 north
		BufferedImage image = map("xmap-clipped", "EPSG:4326", "0,40,25,60", "&BGCOLOR=0x00FF00");
		// At 256 pixels over 25 degrees, x 10 is about 0.98 degrees east and y 10 about 59.2
		// degrees north, both outside the clip rect, so both show the green BGCOLOR.
		assertEquals(0xFF00FF00, image.getRGB(10, 128));
		assertEquals(0xFF00FF00, image.getRGB(128, 10));
		// Pixel 100 / 120 is about 9.8 east and 50.6 north, inside the clip rect, so the backend's
		// drawing covers it.
		assertTrue(image.getRGB(100, 120) != 0xFF00FF00);
		// Outside the clip rect, TRANSPARENT=TRUE leaves transparency rather than the background
		// colour.
		assertEquals(0, alpha(map("xmap-clipped", "EPSG:4326", "0,40,25,60", "&TRANSPARENT=TRUE"), 10, 128));
		// the backend is asked for the visible part alone
		assertBackendRequest("xmap 138x161 PNG [485000, 7367500, 2015000, 5582500]");
	}

	@Test
	public void mapPublisherRendersTheRequestedBox() throws Exception {
		BufferedImage image = map("mp", "EPSG:4326", EUROPE, "");
		// The Map Publisher request carries coordinates in 1/100000 units; the backend divides
		// them back, so the log shows plain degrees.
		assertBackendRequest("mp 256x256 PNG [5, 55, 15, 45]");
		// 0xE0F0E0 is the backend's Map Publisher background, opaque unless transparency is
		// requested.
		assertEquals(0xFFE0F0E0, image.getRGB(200, 200));
		assertEquals(0, alpha(map("mp", "EPSG:4326", EUROPE, "&TRANSPARENT=TRUE"), 200, 200));
	}

	@Test
	public void remoteWmsIsReprojectedFromItsBackendSrs() throws Exception {
		BufferedImage image = map("remote-wms", "EPSG:4326", "-10,-10,10,10", "");
		// EPSG:3857 box of 10 degrees around the origin, enlarged by 1 % on each side
		assertBackendRequest("wms 255x256 PNG [-1135458.81, 1141267.77, 1135458.81, -1141267.77]");
		// the backend's axes cross in the middle of the reprojected image
		assertEquals(0xFFFF0000, image.getRGB(128, 60));
		assertEquals(0xFFFF0000, image.getRGB(60, 128));
		assertEquals(0xFF, alpha(image, 60, 60));
		// the most frequent colour becomes transparent on request
		assertEquals(0, alpha(map("remote-wms", "EPSG:4326", "-10,-10,10,10", "&TRANSPARENT=TRUE"), 60, 60));
	}

	@Test
	public void remoteWmsTransparencyModes() throws Exception {
		// passThrough: the backend draws transparently itself
		BufferedImage pass = map("wms-pass", "EPSG:3857", TILE_4_8_5, "&TRANSPARENT=TRUE");
		assertTrue(backendLog().toString(), backendLog().get(0).endsWith(" transparent"));
		assertEquals(0, alpha(pass, 60, 60));
		// noTransparency: opaque whatever is asked
		assertEquals(0xFF, alpha(map("wms-none", "EPSG:3857", TILE_4_8_5, "&TRANSPARENT=TRUE"), 60, 60));
	}

	@Test
	public void tileLayerAssemblesSeveralTiles() throws Exception {
		// 512 pixels over one tile of zoom 4 need zoom 5, i.e. the four tiles 16 and 17 by 10 and
		// 11, each 256 pixels.
		String request = "?SERVICE=WMS&REQUEST=GetMap&VERSION=1.1.1&LAYERS=tiles&STYLES=&SRS=EPSG:3857&BBOX=" + TILE_4_8_5
				+ "&WIDTH=512&HEIGHT=512&FORMAT=image/png";
		BufferedImage image = app.get(request).image();
		assertTrue(backendLog().toString(), backendLog().containsAll(Arrays.asList("tile 5/16/10", "tile 5/17/10", "tile 5/16/11", "tile 5/17/11")));
		// The backend colours a tile 0xF0E0D0 when x + y is even: 16 + 10 is even, so the top left
		// is that colour, while 17 / 10 and 16 / 11 are 0xD0E0F0.
		assertEquals(0xFFF0E0D0, image.getRGB(100, 100));
		assertEquals(0xFFD0E0F0, image.getRGB(300, 100));
		assertEquals(0xFFD0E0F0, image.getRGB(100, 300));

		// now cached
		clearBackendLog();
		assertEquals(0xFFF0E0D0, app.get(request).image().getRGB(100, 100));
		// The repeated request is served from the layer's tile cache, so the backend sees no call.
		assertEquals(0, backendLog().size());
	}

	@Test
	public void failingTilesGiveBackTheirConnections() throws Exception {
		// more failing tiles than the shared client has connections
		for (int i = 0; i < 70; i++)
			assertEquals(500, app.get("/GetTile/missing/" + i + "/1/7.png").status);
		// This tile succeeds only if the 70 failed requests released their connections.
		assertEquals(256, app.get("/GetTile/tiles/1/1/7.png").image().getWidth());
	}

	@Test
	public void aLayersProxyServesThatLayerAlone() throws Exception {
		// GetTile paths are layer / x / y / zoom, so 9/9/6 is logged as "tile 6/9/9".
		app.get("/GetTile/proxied/9/9/6.png");
		app.get("/GetTile/tiles/9/10/6.png");
		// Only the proxied layer sends an absolute URI, which the backend marks "via proxy"; the
		// tiles layer after it goes direct.
		assertEquals(Arrays.asList("tile 6/9/9 via proxy", "tile 6/9/10"), backendLog());
	}

	@Test
	public void backendImageSizeIsCapped() throws Exception {
		map("small", "EPSG:4326", EUROPE, "");
		// The 256 x 400 backend image is scaled to fit 128 x 128: 256 x 128 / 400 = 81.92, i.e. 82
		// x 128.
		assertEquals("xmap 82x128 PNG", backendLog().get(0).substring(0, 15));
		// below 32 pixels the backend is not asked at all
		clearBackendLog();
		// With a 20 x 20 limit the layer returns plain white without a backend call.
		assertEquals(0xFFFFFFFF, map("tiny", "EPSG:4326", EUROPE, "").getRGB(100, 100));
		assertEquals(0, backendLog().size());
	}

	@Test
	public void tileTokensVariablesAndZoomCorrection() throws Exception {
		map("tiles-tokens", "EPSG:3857", TILE_4_8_5, "");
		// 256 pixels over one tile of zoom 4, corrected by one level
		assertTrue(backendLog().toString(), backendLog().containsAll(Arrays.asList("tile 5/16/10", "tile 5/17/11")));
		assertEquals(4, backendLog().size());
	}

	@Test
	public void combinedLayerOverwritesTheFormatAboveItsBase() throws Exception {
		BufferedImage image = map("combined-jpg", "EPSG:4326", EUROPE, "&TRANSPARENT=TRUE");
		// The children render concurrently, so either order is accepted; only mp is switched to
		// JPG by overwriteImageFormat, while the base xmap keeps PNG.
		assertTrue(backendLog().toString(), backendLog().get(0).startsWith("xmap 256x400 PNG") && backendLog().get(1).startsWith("mp 256x256 JPG")
				|| backendLog().get(1).startsWith("xmap 256x400 PNG") && backendLog().get(0).startsWith("mp 256x256 JPG"));
		// allowTransparency false keeps the base opaque
		assertEquals(0xFF, alpha(image, 100, 100));
	}

	@Test
	public void combinedLayerDrawsItsChildrenInOrder() throws Exception {
		BufferedImage combined = map("combined", "EPSG:4326", EUROPE, "");
		BufferedImage layers = map("tiles,xmap", "EPSG:4326", EUROPE, "");
		// Every third pixel in both directions of the combined layer must equal the same layers
		// requested as a list in the same order.
		for (int y = 0; y < 256; y += 3)
			for (int x = 0; x < 256; x += 3)
				assertEquals(layers.getRGB(x, y), combined.getRGB(x, y));
	}

	@Test
	public void failingBackendsAreReportedWithTheLayerName() throws Exception {
		// down fails to connect, and the error names the layer even though xmap in the same
		// request succeeded.
		String down = app.getMap("1.1.1", "xmap,down", "EPSG:4326", EUROPE, "&FORMAT=image/png").text();
		assertTrue(down, down.contains("<ServiceException>error rendering layer down: Connection refused</ServiceException>"));
		String broken = app.getMap("1.1.1", "broken", "EPSG:4326", EUROPE, "&FORMAT=image/png").text();
		// The broken template lacks the elements the backend looks for, so the backend answers
		// 400.
		assertTrue(broken, broken.contains("<ServiceException>error rendering layer broken: server returned response code 400"));
		String both = app.getMap("1.1.1", "down,broken", "EPSG:4326", EUROPE, "&FORMAT=image/png").text();
		// With two failures, the message combines both layers' errors.
		assertTrue(both, both.contains("multiple rendering errors have occurred") && both.contains("error rendering layer down: ")
				&& both.contains("error rendering layer broken: "));
	}

	@Test
	public void getTileServesTilesAndRendersOtherLayers() throws Exception {
		WebApp.Response r = app.get("/GetTile/tiles/33/21/6.png");
		assertEquals("image/png", r.contentType);
		assertEquals(0xFFF0E0D0, r.image().getRGB(100, 100));
		// The tile goes to the backend unchanged as zoom 6, x 33, y 21, with no reprojection.
		assertEquals("[tile 6/33/21]", backendLog().toString());

		// quad key 21323 is tile 13/23 of zoom 5
		clearBackendLog();
		assertEquals(256, app.get("/GetTile/tiles/21323.png").image().getWidth());
		assertEquals("[tile 5/13/23]", backendLog().toString());

		// a layer without tiles renders the tile's box, here tile 8/5 of zoom 4 in its Mercator
		clearBackendLog();
		r = app.get("/GetTile/xmap/8/5/4.jpg");
		assertEquals("image/jpeg", r.contentType);
		assertEquals(256, r.image().getWidth());
		// Same box as the EPSG:3857 tile in the first test, now requested as JPG because of the
		// .jpg extension.
		assertBackendRequest("xmap 256x256 JPG [0, 7505657.55, 2501885.85, 5003771.70]");

		r = app.get("/GetTile/tiles/x/y.png");
		assertEquals(400, r.status);
		// Non-numeric coordinates give 400, as do an unsupported extension and an unknown layer
		// below.
		assertTrue(r.text(), r.text().contains("<ServiceException>invalid tile coordinate a/o zoom</ServiceException>"));
		assertEquals(400, app.get("/GetTile/tiles/1/1/1.bmp").status);
		assertEquals(400, app.get("/GetTile/nope/1/1/1.png").status);
		r = app.get("/GetTile/tiles/1/1/22.png");
		// Zoom 22 passes parsing but fails in the layer, so the status is 500 rather than 400.
		assertEquals(500, r.status);
		assertTrue(r.text(), r.text().contains("invalid zoom level"));
		// A comma-separated list of layers in a GetTile path gives 500.
		assertEquals(500, app.get("/GetTile/tiles,xmap/1/1/2.png").status);
	}
}
