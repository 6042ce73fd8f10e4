/*
 * Checks GetMap against one shared web app: the image in each output format, the order and
 * transparency of composed layers, the background left around a clipped area, and the service
 * exception report for each bad parameter. getMap builds a request from version, layers, CRS,
 * bounding box and extra parameters. assertReport accepts any response whose text holds a report
 * with the expected exception text.
 */
package com.garteren.wms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GetMapTest {

	/**
	 * Bounding box as minx,miny,maxx,maxy in degrees: longitude 5 to 15 and latitude 45 to 55.
	 */
	private static final String EUROPE = "5,45,15,55";

	private static WebApp app;

	@BeforeClass
	public static void start() throws Exception {
		app = new WebApp(WebApp.config());
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	private static void assertReport(WebApp.Response r, String exception) {
		// The response text is the assertion message, so a failure shows what the server sent.
		assertTrue(r.text(), r.text().contains("<ServiceExceptionReport") && r.text().contains(exception));
	}

	@Test
	public void getMapAnswersTheImageInEachFormat() throws Exception {
		WebApp.Response r = app.getMap("1.3.0", "xmap", "EPSG:4326", EUROPE, "&FORMAT=image/png");
		assertEquals("image/png", r.contentType);
		BufferedImage png = r.image();
		assertEquals(256, png.getWidth());
		assertEquals(256, png.getHeight());

		r = app.getMap("1.1.1", "xmap", "EPSG:4326", EUROPE, "&FORMAT=image/jpeg");
		assertEquals("image/jpeg", r.contentType);
		assertEquals(256, r.image().getWidth());

		// the reprojected grid has more colours than a GIF holds, so it is quantized first
		r = app.getMap("1.1.1", "xmap,tiles", "EPSG:4326", EUROPE, "&FORMAT=image/gif");
		assertEquals("image/gif", r.contentType);
		assertTrue(r.text().startsWith("GIF89a"));
		assertEquals(256, r.image().getHeight());
	}

	@Test
	public void layersAreComposedInOrderWithTransparencyAndBackground() throws Exception {
		// the tiles are opaque; xmap's background is keyed out where it lies above them
		BufferedImage tiles = app.getMap("1.1.1", "tiles", "EPSG:4326", EUROPE, "&FORMAT=image/png").image();
		BufferedImage xmap = app.getMap("1.1.1", "xmap", "EPSG:4326", EUROPE, "&FORMAT=image/png").image();
		BufferedImage both = app.getMap("1.1.1", "tiles,xmap", "EPSG:4326", EUROPE, "&FORMAT=image/png").image();
		BufferedImage reverse = app.getMap("1.1.1", "xmap,tiles", "EPSG:4326", EUROPE, "&FORMAT=image/png").image();
		int background = 0, lines = 0;
		for (int y = 0; y < 256; y++)
			for (int x = 0; x < 256; x++) {
				// Layers listed later are drawn on top, and the tiles are opaque, so xmap,tiles
				// must equal tiles pixel for pixel.
				assertEquals(tiles.getRGB(x, y), reverse.getRGB(x, y));
				// Where xmap alone shows 0xFFF2EFE9, tiles,xmap must show the tiles unchanged. The
				// ++ inside the condition only counts such pixels and is always true once reached.
				if (xmap.getRGB(x, y) == 0xFFF2EFE9 && ++background > 0)
					assertEquals(tiles.getRGB(x, y), both.getRGB(x, y));
				// blue well above red: a grid line
				if ((xmap.getRGB(x, y) & 0xFF) - (xmap.getRGB(x, y) >> 16 & 0xFF) > 48 && ++lines > 0)
					assertTrue(both.getRGB(x, y) != tiles.getRGB(x, y));
			}
		// The counts make sure both checks ran on enough pixels instead of passing on none.
		assertTrue(background > 10000 && lines > 100);

		BufferedImage transparent = app.getMap("1.1.1", "xmap", "EPSG:4326", EUROPE, "&FORMAT=image/png&TRANSPARENT=TRUE").image();
		// The same pixel must be fully transparent with TRANSPARENT=TRUE and opaque without it.
		assertEquals(0, transparent.getRGB(150, 230) >>> 24);
		assertEquals(0xFF, app.getMap("1.1.1", "xmap", "EPSG:4326", EUROPE, "&FORMAT=image/png").image().getRGB(150, 230) >>> 24);

		// north of 85 degrees the world clip leaves the background
		BufferedImage polar = app.getMap("1.1.1", "mp", "EPSG:4326", "0,80,10,90", "&FORMAT=image/png&BGCOLOR=0x00FF00").image();
		// The box covers latitude 80 to 90 over 256 rows, about 0.039 degrees per row. Row 120
		// lies near 85.3 degrees, above the clip, and shows BGCOLOR green made opaque. Row 136
		// lies near 84.7 degrees and shows the layer.
		assertEquals(0xFF00FF00, polar.getRGB(100, 120));
		assertEquals(0xFFE0F0E0, polar.getRGB(100, 136));
	}

	@Test
	public void badParametersAnswerAnExceptionReport() throws Exception {
		WebApp.Response r = app.get("?SERVICE=WMS&REQUEST=GetMap&VERSION=1.3.0&LAYERS=xmap&CRS=EPSG:4326&BBOX=5,45,15,55&WIDTH=256&FORMAT=image/png");
		// STYLES and HEIGHT are both left out and are reported together, in that order.
		assertReport(r, "Following Parameter(s) is/are missing: [STYLES, HEIGHT]");
		// Spaces and case are removed before comparing, so any spelling of the charset passes.
		assertEquals("text/xml;charset=utf-8", r.contentType.replace(" ", "").toLowerCase());
		assertReport(app.getMap("1.3.0", "nope", "EPSG:4326", EUROPE, "&FORMAT=image/png"), "<ServiceException code=\"LayerNotDefined\">unknown layer nope<");
		// EXCEPTIONS chooses the report's content type, asserted two lines below.
		r = app.getMap("1.1.1", "xmap", "EPSG:4326", EUROPE, "&FORMAT=image/bmp&EXCEPTIONS=application/vnd.ogc.se_xml");
		assertReport(r, "<ServiceException code=\"InvalidFormat\">unsupported image format bmp<");
		assertTrue(r.contentType.startsWith("application/vnd.ogc.se_xml"));
		// A code without the EPSG: prefix is rejected; as OGCErrorCode.getCode maps it, 1.1.1
		// reports InvalidSRS and 1.3.0 reports InvalidCRS.
		assertReport(app.getMap("1.1.1", "xmap", "4326", EUROPE, "&FORMAT=image/png"), "code=\"InvalidSRS\"");
		assertReport(app.getMap("1.3.0", "xmap", "4326", EUROPE, "&FORMAT=image/png"), "code=\"InvalidCRS\"");
		// minx 15 lies above maxx 5.
		assertReport(app.getMap("1.1.1", "xmap", "EPSG:4326", "15,45,5,55", "&FORMAT=image/png"), "bbox was not specified correctly");
		assertReport(app.getMap("1.1.1", "xmap", "EPSG:4326", EUROPE, "&FORMAT=image/jpeg&TRANSPARENT=TRUE"), "jpg does not support transparency");
		assertReport(app.getMap("1.1.1", "xmap", "EPSG:4326", EUROPE, "&FORMAT=image/png&BGCOLOR=red"), "error parsing bgcolor");
		assertReport(app.getMap("1.2.0", "xmap", "EPSG:4326", EUROPE, "&FORMAT=image/png"), "unsupported version 1.2.0");
		// STYLES=,, does not match the two layers and is reported as StyleNotDefined.
		assertReport(app.get("?SERVICE=WMS&REQUEST=GetMap&VERSION=1.1.1&LAYERS=xmap,tiles&STYLES=,,&SRS=EPSG:4326&BBOX=5,45,15,55&WIDTH=256&HEIGHT=256&FORMAT=image/png"),
				"code=\"StyleNotDefined\"");
		// Nine layers exceed the limit; the report names the count and not the unknown names, so
		// the count is checked first.
		assertReport(app.getMap("1.1.1", "a,b,c,d,e,f,g,h,i", "EPSG:4326", EUROPE, "&FORMAT=image/png"), "Too many layers");
		// an unknown code of the right form fails in the world clip
		assertReport(app.getMap("1.1.1", "xmap", "EPSG:12345", EUROPE, "&FORMAT=image/png"), "failed to transform clip rectangle");
	}

	@Test
	public void defaultSrsStandsInForAMissingSrs() throws Exception {
		// The request has no SRS parameter at all and still renders.
		WebApp.Response r = app.get("?SERVICE=WMS&REQUEST=GetMap&VERSION=1.1.1&LAYERS=mp&BBOX=5,45,15,55&WIDTH=256&HEIGHT=256&FORMAT=image/png");
		assertEquals("image/png", r.contentType);
	}

	@Test
	public void getFeatureInfoAndMissingRequestAnswerErrors() throws Exception {
		// GetFeatureInfo is answered with OperationNotSupported; a missing REQUEST gets a report
		// entry without a code.
		assertReport(app.get("?SERVICE=WMS&REQUEST=GetFeatureInfo&VERSION=1.3.0"), "<ServiceException code=\"OperationNotSupported\">Unsupported service<");
		assertReport(app.get("?SERVICE=WMS&VERSION=1.3.0"), "<ServiceException>no request type specified<");
	}
}
